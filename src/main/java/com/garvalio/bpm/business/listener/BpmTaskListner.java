/*
 * Base class for Activiti task listeners that sends each task event to one of four subclass hooks.
 * notify first builds a map of the task's variables plus its definition and instance ids. It then
 * routes that map by event name to create, assignment, complete or delete.
 */
package com.garvalio.bpm.business.listener;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;

public abstract class BpmTaskListner implements TaskListener {
	
	private static final long serialVersionUID = -6222108046964237073L;

	@Override
	public void notify(DelegateTask delegateTask) {
		Map<String, Object> dataMap = getData(delegateTask);
		String eventName = delegateTask.getEventName();// 事件类型，分为create,complete,assignment,delete
		// Any other event name falls through, and no hook is called. A null event name makes the
		// string switch throw NullPointerException.
		switch (eventName) {
		case "create":
			this.create(dataMap);
			break;
		case "assignment":
			this.assignment(dataMap);
			break;
		case "complete":
			this.complete(dataMap);
			break;
		case "delete":
			this.delete(dataMap);
			break;
		}
	}

	private Map<String, Object> getData(DelegateTask delegateTask) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.putAll(delegateTask.getVariables());
		// The ids are put after the variables, so here the engine ids win over same-named
		// variables, the reverse of BpmListener's order.
		dataMap.put("processDefinitionId",delegateTask.getProcessDefinitionId());
		dataMap.put("processInstanceId",delegateTask.getProcessInstanceId());
		return dataMap;
	}

	/**
	 * 任务创建
	 * @param dataMap
	 */
	abstract public void create(Map<String, Object> dataMap);

	/**
	 * 任务指派
	 * @param dataMap
	 */
	abstract public void assignment(Map<String, Object> dataMap);

	/**
	 * 任务完成
	 * @param dataMap
	 */
	abstract public void complete(Map<String, Object> dataMap);

	/**
	 * 任务删除
	 * @param dataMap
	 */
	abstract public void delete(Map<String, Object> dataMap);
	
}
