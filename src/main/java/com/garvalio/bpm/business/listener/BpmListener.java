/*
 * Base class for Activiti execution listeners. On each notification it prints the event name to
 * standard output, then builds a new map holding the execution's instance and definition ids plus
 * every process variable. It passes that map to the subclass's takeTransition, which receives no
 * reference to the execution itself.
 */
package com.garvalio.bpm.business.listener;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;

public abstract class BpmListener implements ExecutionListener {

	private static final long serialVersionUID = -5741796692101162385L;

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		String eventName = execution.getEventName();
		System.out.println("eventName="+eventName);
		Map<String, Object> dataMap = getData(execution);
		takeTransition(dataMap);
	}
	
	/**
	 * 业务处理顺序流监听
	 * @param dataMap
	 */
	public abstract void takeTransition(Map<String, Object> dataMap);

	/**
	 * 获取输入数据
	 * 
	 * @param execution
	 * @return
	 */
	private Map<String, Object> getData(DelegateExecution execution) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("processInstanceId", execution.getProcessInstanceId());
		dataMap.put("processDefinitionId", execution.getProcessDefinitionId());
		// Variables are merged after the two ids, so a process variable named processInstanceId or
		// processDefinitionId replaces the engine's value.
		dataMap.putAll(execution.getVariables());
		return dataMap;
	}
	
}
