/*
 * Flat holder for one row of a process instance list, with getters and setters only and no logic
 * of its own.
 */
package com.garvalio.bpm.runtime.ext;

import java.util.Date;

/**
 * 流程实例列表的展示对象，属性取自HistoricProcessInstance
 */
public class ProcessInstanceVO {

	private String id;

	private String name;

	private String businessKey;

	/**
	 * Full engine definition id, which names one deployed version rather than just the process
	 * key.
	 */
	private String processDefinitionId;

	private String startUserId;

	private Date startTime;

	private Date endTime;

	/**
	 * Stays null unless a caller copies a reason in.
	 */
	private String deleteReason;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getStartUserId() {
		return startUserId;
	}

	public void setStartUserId(String startUserId) {
		this.startUserId = startUserId;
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

	public String getDeleteReason() {
		return deleteReason;
	}

	public void setDeleteReason(String deleteReason) {
		this.deleteReason = deleteReason;
	}
}
