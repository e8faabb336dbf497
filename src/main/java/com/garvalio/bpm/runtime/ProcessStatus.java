/*
 * Carries one process instance's state to callers. Apart from getBusinessInfo, every member is a
 * plain field with its getter and setter. getBusinessInfo is not stored: it is derived from desc
 * on each call, so setting desc changes what it returns.
 */
package com.garvalio.bpm.runtime;

import com.garvalio.bpm.runtime.ext.TaskVO;
import com.garvalio.framework.util.JsonUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 流程实例状态：实例信息、流程状态、当前任务及流程变量
 */
public class ProcessStatus {

	private String instanceId;

	private String defineId;

	private String name;

	private String businessKey;

	//流程定义描述（JSON格式的业务信息）
	private String desc;

	private String status;

	private String starter;

	private Date startTime;

	private Date endTime;

	/**
	 * Primitive, so an instance whose flag was never set reads as not suspended.
	 */
	private boolean suspend;

	/**
	 * Tasks open when the status was built; callers such as the tests read the first element's
	 * assignee and leaveTransitions.
	 */
	private List<TaskVO> currentTasks;

	/**
	 * Process variables by name; the values keep whatever types the engine stored.
	 */
	private Map<String, Object> variables;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getDefineId() {
		return defineId;
	}

	public void setDefineId(String defineId) {
		this.defineId = defineId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * 业务信息：流程定义描述desc的JSON内容，与BpmRuntimeFacade.getBusinessInfo读法相同
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getBusinessInfo() {
		// With no description the result is null, not an empty map, so callers must check for null
		// before reading keys.
		if (desc == null) {
			return null;
		}
		// Parsing into a TreeMap sorts the keys. For example, desc {"b":1,"a":2} yields keys in
		// the order a, b. The unchecked cast is needed because toObject is given the raw TreeMap
		// class.
		return (Map<String, Object>) JsonUtils.toObject(desc, TreeMap.class);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStarter() {
		return starter;
	}

	public void setStarter(String starter) {
		this.starter = starter;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public boolean isSuspend() {
		return suspend;
	}

	public void setSuspend(boolean suspend) {
		this.suspend = suspend;
	}

	public List<TaskVO> getCurrentTasks() {
		return currentTasks;
	}

	public void setCurrentTasks(List<TaskVO> currentTasks) {
		this.currentTasks = currentTasks;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
