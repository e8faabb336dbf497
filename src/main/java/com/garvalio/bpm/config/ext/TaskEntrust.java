/*
 * JPA entity mapped to table t_task_entrust, with its id and base mapping inherited from Domain.
 * Each field maps to one column, and its length caps what the database accepts, for example 32
 * characters for each user id.
 */
package com.garvalio.bpm.config.ext;

import com.garvalio.framework.persistent.entity.Domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 任务委托：流程定义中某任务由委托人(entruster)交给受托人(assignee)办理
 */
@Entity(name = "TaskEntrust")
@Table(name = "t_task_entrust")
public class TaskEntrust extends Domain {

	private static final long serialVersionUID = -2754390845321470618L;

	/**
	 * Holds at most 100 characters; a longer engine definition id would not fit the column.
	 */
	@Column(name = "definition_id", length = 100)
	private String definitionId;

	@Column(name = "task_key", length = 255)
	private String taskKey;

	/**
	 * User id of the person handing the task over, capped at 32 characters like assignee.
	 */
	@Column(name = "entruster", length = 32)
	private String entruster;

	@Column(name = "assignee", length = 32)
	private String assignee;

	/**
	 * Nothing in this class fills the time, so whoever saves a delegation must set it.
	 */
	@Column(name = "create_time")
	private Date createTime;

	public String getDefinitionId() {
		return definitionId;
	}

	public void setDefinitionId(String definitionId) {
		this.definitionId = definitionId;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getEntruster() {
		return entruster;
	}

	public void setEntruster(String entruster) {
		this.entruster = entruster;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
