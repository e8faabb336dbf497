/*
 * Stand-in for the platform framework's page of results, which cannot be had: the rows and the total.
 */
package com.garvalio.framework.persistent;

import java.util.List;

public class QueryResult<T> {

	private List<T> data;

	private long total;

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}
}
