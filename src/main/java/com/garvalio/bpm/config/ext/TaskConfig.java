/*
 * JPA entity stored in t_task_config under single-table inheritance, holding one task's settings
 * within a process definition: definition id, task key and name, assignees with their type and
 * expression, url, extra status, sameTaskMan and a serial order. The fields assigneeList and
 * multiInstance are transient, so they are never persisted and must be filled after loading.
 * getUrl and getExtStatus turn null into an empty string, while the other accessors pass values
 * through unchanged.
 */
package com.garvalio.bpm.config.ext;

import com.garvalio.bpm.runtime.ext.UserInfo;
import com.garvalio.framework.persistent.entity.Domain;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 任务
 */
@Entity(name = "TaskConfig")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "t_task_config")
public class TaskConfig extends Domain {
	private static final long serialVersionUID = -915390252752894853L;
	@Column(name = "pro_def_id_", length=100)
	private String definitionId;
	@Column(name = "task_def_key_", length=255)
	private String key;
	@Column(name = "task_name", length=100)
	private String name;
	/**
	 * Stored as one string of up to 5000 characters; this class never derives assigneeList from
	 * it, so the two can differ.
	 */
	@Column(name = "assignees", length = 5000)
	private String assignees;
	@Transient
	private List<UserInfo> assigneeList;
	@Transient
	private boolean multiInstance;
	@Column(name = "url", length = 500)
	private String url;
	@Column(name = "ext_status", length = 500)
	private String extStatus;
	/**
	 * No length is given, so the JPA default of 255 applies.
	 */
	@Column(name = "assignee_type")
	private String assigneeType;
	@Column(name = "expression", length = 5000)
	private String expression;
	@Column(name = "same_task_man", length = 200)
	private String sameTaskMan;
	/**
	 * Primitive int, so a TaskConfig that is never given an order carries 0.
	 */
	@Column(name ="serial_number")
	private int order;
	public String getDefinitionId() {
		return definitionId;
	}
	public void setDefinitionId(String definitionId) {
		this.definitionId = definitionId;
	}
	public boolean isMultiInstance() {
		return multiInstance;
	}
	public void setMultiInstance(boolean multiInstance) {
		this.multiInstance = multiInstance;
	}
	public List<UserInfo> getAssigneeList() {
		return assigneeList;
	}
	public void setAssigneeList(List<UserInfo> assigneeList) {
		this.assigneeList = assigneeList;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAssignees() {
		return assignees;
	}
	public void setAssignees(String assignees) {
		this.assignees = assignees;
	}
	public String getAssigneeType() {
		return assigneeType;
	}
	public void setAssigneeType(String assigneeType) {
		this.assigneeType = assigneeType;
	}
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	/**
	 * The mapping sits on the fields, so a null url is still persisted as null; only readers going
	 * through this getter see an empty string.
	 */
	public String getUrl() {
		if(url == null){
			return "";
		}
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getExtStatus() {
		if(extStatus == null){
			return "";
		}
		return extStatus;
	}
	public void setExtStatus(String extStatus) {
		this.extStatus = extStatus;
	}
	
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public String getSameTaskMan() {
		return sameTaskMan;
	}
	public void setSameTaskMan(String sameTaskMan) {
		this.sameTaskMan = sameTaskMan;
	}
	
}
