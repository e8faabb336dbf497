/*
 * Stand-in for the platform framework's code generator, which cannot be had. For the table that the
 * settings name (code.generation.table, .className, .package, .output, .jdbc.url) it reads the columns
 * from the database's JDBC metadata and writes the entity, service, service implementation and REST
 * controller from the Velocity templates in codegen/ (stubs/codegen), in the shapes of the businesstrip
 * demo.
 */
package com.garvalio.framework.code.generation;

import com.garvalio.framework.configure.ConfigHelper;
import com.garvalio.framework.util.VelocityTools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeGenerationMain {

	public static void executeCodeGeneration() {
		String tableName = ConfigHelper.getConfig("code.generation.table");
		String className = ConfigHelper.getConfig("code.generation.className");
		Map<String, Object> variables = new HashMap<>();
		variables.put("tableName", tableName);
		variables.put("className", className);
		variables.put("varName", Character.toLowerCase(className.charAt(0)) + className.substring(1));
		variables.put("package", ConfigHelper.getConfig("code.generation.package"));
		try {
			variables.put("columns", readColumns(tableName));
			Path folder = Paths.get(ConfigHelper.getConfig("code.generation.output"),
					ConfigHelper.getConfig("code.generation.package").split("\\."));
			write(folder.resolve("domain/" + className + ".java"), "entity", variables);
			write(folder.resolve("service/" + className + "Service.java"), "service", variables);
			write(folder.resolve("service/impl/" + className + "ServiceImpl.java"), "serviceImpl", variables);
			write(folder.resolve("controller/" + className + "Controller.java"), "controller", variables);
		} catch (SQLException | IOException e) {
			throw new IllegalStateException("code generation for " + tableName + " failed", e);
		}
	}

	private static List<Map<String, Object>> readColumns(String tableName) throws SQLException {
		List<Map<String, Object>> columns = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(ConfigHelper.getConfig("code.generation.jdbc.url"))) {
			DatabaseMetaData metaData = connection.getMetaData();
			try (ResultSet rs = metaData.getColumns(null, connection.getSchema(), tableName.toUpperCase(), null)) {
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME").toLowerCase();
					if ("id".equals(column)) {
						continue;
					}
					Map<String, Object> c = new HashMap<>();
					String field = toCamel(column);
					String comment = rs.getString("REMARKS");
					c.put("column", column);
					c.put("field", field);
					c.put("property", Character.toUpperCase(field.charAt(0)) + field.substring(1));
					c.put("type", javaType(rs.getInt("DATA_TYPE")));
					c.put("date", rs.getInt("DATA_TYPE") == Types.TIMESTAMP || rs.getInt("DATA_TYPE") == Types.DATE);
					c.put("nullable", rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
					c.put("length", rs.getInt("COLUMN_SIZE"));
					c.put("comment", comment == null || comment.isEmpty() ? column : comment);
					columns.add(c);
				}
			}
		}
		if (columns.isEmpty()) {
			throw new IllegalArgumentException("table " + tableName + " has no columns to generate");
		}
		return columns;
	}

	private static String toCamel(String column) {
		StringBuilder field = new StringBuilder();
		for (String part : column.split("_")) {
			field.append(field.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
		}
		return field.toString();
	}

	private static String javaType(int sqlType) {
		switch (sqlType) {
		case Types.TIMESTAMP:
			return "java.sql.Timestamp";
		case Types.DATE:
			return "java.util.Date";
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return "Double";
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return "Integer";
		case Types.BIGINT:
			return "Long";
		case Types.BOOLEAN:
		case Types.BIT:
			return "Boolean";
		default:
			return "String";
		}
	}

	private static void write(Path file, String template, Map<String, Object> variables) throws IOException {
		try (InputStream in = CodeGenerationMain.class.getResourceAsStream("/codegen/" + template + ".vm")) {
			String content = VelocityTools.replaceTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8), variables);
			Files.createDirectories(file.getParent());
			Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
