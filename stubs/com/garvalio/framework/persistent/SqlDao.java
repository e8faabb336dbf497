/*
 * Stand-in for the platform framework's SQL access, which cannot be had: the tables of the application's
 * database, read from its JDBC metadata, each as a map of tableName and comment.
 */
package com.garvalio.framework.persistent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlDao {

	@Autowired
	DataSource dataSource;

	public List<Map<String, Object>> getAllTables() {
		List<Map<String, Object>> tables = new ArrayList<>();
		try (Connection connection = dataSource.getConnection();
				ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				Map<String, Object> table = new HashMap<>();
				table.put("tableName", rs.getString("TABLE_NAME"));
				table.put("comment", rs.getString("REMARKS"));
				tables.add(table);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return tables;
	}
}
