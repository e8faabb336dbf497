/*
 * Stand-in for the platform framework's data access object, which cannot be had. It works through JPA
 * (Hibernate) on the application's database. Named SQL statements are read from sql.properties: a
 * ${name} is filled in with the value of that name, as a table or column name, and each :name is bound
 * as a parameter. A page is cut by the pageIndex (from 0) and pageSize parameters of the current HTTP
 * request, when there are both.
 */
package com.garvalio.framework.persistent;

import com.garvalio.framework.persistent.entity.Domain;
import com.garvalio.framework.persistent.query.IWhereClause;
import com.garvalio.framework.util.PlatformTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component("dao")
@Transactional
public class DAO<T> {

	private static final Pattern NAME = Pattern.compile("\\$\\{(\\w+)\\}");

	private static final Pattern PARAMETER = Pattern.compile("(?<!:):(\\w+)");

	private static final Properties statements = new Properties();

	static {
		try (InputStream in = DAO.class.getResourceAsStream("/sql.properties")) {
			statements.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("sql.properties cannot be read", e);
		}
	}

	@PersistenceContext
	private EntityManager entityManager;

	@SuppressWarnings("unchecked")
	public List<T> find(String jpql, Object... params) {
		Query query = entityManager.createQuery(jpql);
		for (int i = 0; i < params.length; i++) {
			query.setParameter(i + 1, params[i]);
		}
		return query.getResultList();
	}

	public void save(Object entity) {
		Domain domain = (Domain) entity;
		if (domain.getId() == null || domain.getId().isEmpty()) {
			domain.setId(PlatformTools.getID());
		}
		entityManager.merge(entity);
	}

	public void update(Object entity) {
		entityManager.merge(entity);
	}

	public void delete(String[] ids, Class<?> type) {
		for (String id : ids) {
			Object entity = entityManager.find(type, id);
			if (entity != null) {
				entityManager.remove(entity);
			}
		}
	}

	public <E> E findById(String id, Class<E> type) {
		return entityManager.find(type, id);
	}

	public <E> QueryResult<E> getPage(Class<E> type, IWhereClause where) {
		String entityName = entityManager.getMetamodel().entity(type).getName();
		TypedQuery<E> query = entityManager.createQuery("select e from " + entityName + " e" + where.toJpql(), type);
		TypedQuery<Long> count = entityManager.createQuery(
				"select count(e) from " + entityName + " e" + where.toJpql().replaceFirst(" order by .*$", ""), Long.class);
		for (int i = 0; i < where.getParams().size(); i++) {
			query.setParameter(i + 1, where.getParams().get(i));
			count.setParameter(i + 1, where.getParams().get(i));
		}
		if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes) {
			HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
			String pageIndex = request.getParameter("pageIndex");
			String pageSize = request.getParameter("pageSize");
			if (pageIndex != null && pageSize != null) {
				query.setFirstResult(Integer.parseInt(pageIndex) * Integer.parseInt(pageSize));
				query.setMaxResults(Integer.parseInt(pageSize));
			}
		}
		QueryResult<E> result = new QueryResult<E>();
		result.setData(query.getResultList());
		result.setTotal(count.getSingleResult());
		return result;
	}

	public int executeSql(String sqlName, Map<String, ?> params) {
		Matcher names = NAME.matcher(statements.getProperty(sqlName));
		StringBuffer sql = new StringBuffer();
		while (names.find()) {
			names.appendReplacement(sql, String.valueOf(params.get(names.group(1))));
		}
		names.appendTail(sql);
		Query query = entityManager.createNativeQuery(sql.toString());
		Matcher parameters = PARAMETER.matcher(sql);
		while (parameters.find()) {
			query.setParameter(parameters.group(1), params.get(parameters.group(1)));
		}
		return query.executeUpdate();
	}
}
