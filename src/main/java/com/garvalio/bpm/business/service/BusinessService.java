/*
 * Base class for Activiti service-task delegates. The engine calls execute with the execution,
 * which is turned into a map and handed to the subclass's execute(Map) overload.
 */
package com.garvalio.bpm.business.service;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;

/**
 * 任务节点业务代理实现
 */
public abstract class BusinessService implements JavaDelegate {

	public void execute(DelegateExecution execution) throws Exception {
		Map<String, Object> dataMap = getData(execution);
		execute(dataMap);
	}

	/**
	 * 业务执行逻辑处理
	 * 
	 * @param dataMap
	 */
	public abstract void execute(Map<String, Object> dataMap);

	/**
	 * 获取输入数据
	 * 
	 * @param execution
	 * @return
	 */
	private Map<String, Object> getData(DelegateExecution execution) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("processDefinitionId", execution.getProcessDefinitionId());
		dataMap.put("processInstanceId", execution.getProcessInstanceId());
		dataMap.put("processExecutionId", execution.getId());
		// Variables go in last, so a variable with one of the three id names replaces the engine
		// value. processExecutionId is the current execution's id, not the instance's.
		dataMap.putAll(execution.getVariables());
		return dataMap;
	}
}
