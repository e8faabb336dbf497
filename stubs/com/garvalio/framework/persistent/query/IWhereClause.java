/*
 * Stand-in for the platform framework's query condition, which cannot be had.
 */
package com.garvalio.framework.persistent.query;

import java.util.List;

public interface IWhereClause {

	void addOrder(String property, String direction);

	void andLike(String property, Object value);

	/**
	 * The JPQL text after the entity alias e: the where and order by parts.
	 */
	String toJpql();

	/**
	 * The values of the positional parameters of toJpql, in order.
	 */
	List<Object> getParams();
}
