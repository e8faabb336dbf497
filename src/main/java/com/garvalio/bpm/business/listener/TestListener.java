/*
 * Sample task listener that prints each of the four task events to standard output, together with
 * its data map.
 */
package com.garvalio.bpm.business.listener;

import java.util.Map;

public class TestListener extends BpmTaskListner {

	private static final long serialVersionUID = 4438797639774021625L;

	@Override
	public void create(Map<String, Object> dataMap) {
		// The map holds the task variables plus processDefinitionId and processInstanceId, as
		// assembled by the base class.
		System.out.println("create==" + dataMap.toString());
	}

	@Override
	public void assignment(Map<String, Object> dataMap) {
		System.out.println("assignment==" + dataMap.toString());
	}

	@Override
	public void complete(Map<String, Object> dataMap) {
		System.out.println("complete==" + dataMap.toString());
	}

	@Override
	public void delete(Map<String, Object> dataMap) {
		System.out.println("delete==" + dataMap.toString());
	}

}
