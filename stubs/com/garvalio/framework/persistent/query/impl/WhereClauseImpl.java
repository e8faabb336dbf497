/*
 * Stand-in for the platform framework's query condition, which cannot be had. Properties are entity
 * property names; values go in as parameters.
 */
package com.garvalio.framework.persistent.query.impl;

import com.garvalio.framework.persistent.query.IWhereClause;

import java.util.ArrayList;
import java.util.List;

public class WhereClauseImpl implements IWhereClause {

	private final List<String> conditions = new ArrayList<>();

	private final List<String> orders = new ArrayList<>();

	private final List<Object> params = new ArrayList<>();

	@Override
	public void addOrder(String property, String direction) {
		orders.add("e." + property + ("desc".equalsIgnoreCase(direction) ? " desc" : " asc"));
	}

	@Override
	public void andLike(String property, Object value) {
		params.add(value);
		conditions.add("e." + property + " like ?" + params.size());
	}

	@Override
	public String toJpql() {
		String jpql = conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
		return orders.isEmpty() ? jpql : jpql + " order by " + String.join(", ", orders);
	}

	@Override
	public List<Object> getParams() {
		return params;
	}
}
