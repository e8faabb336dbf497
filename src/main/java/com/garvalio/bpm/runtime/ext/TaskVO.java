/*
 * Holds one task for display, whether it is open or historic, with its form fields, outgoing
 * transitions, task settings and delegation attached. compareTo orders tasks by createTime, so
 * sorting a list puts earlier tasks first.
 */
package com.garvalio.bpm.runtime.ext;

import com.garvalio.bpm.config.ext.TaskConfigVO;
import com.garvalio.bpm.config.ext.TaskEntrustVO;

import java.util.Date;
import java.util.List;

import org.activiti.engine.form.FormProperty;

/**
 * 任务展示对象，属性取自引擎的Task或HistoricTaskInstance；按创建时间排序（审批记录）
 */
public class TaskVO implements Comparable<TaskVO> {

	private String id;

	private String name;

	//处理意见
	private String description;

	private String assignee;

	/**
	 * Filled separately from assignee; nothing here keeps the id and the display name in step.
	 */
	private String assigneeName;

	private String owner;

	/**
	 * Key of the task node in the process definition, such as deptApprove; tests use it to tell
	 * which step is current.
	 */
	private String taskDefinitionKey;

	private String processInstanceId;

	private String processDefinitionId;

	/**
	 * Must be set on every element before sorting, because compareTo reads it without a null
	 * check.
	 */
	private Date createTime;

	private Date endTime;

	private List<FormProperty> taskFormProperites;

	/**
	 * Outgoing routes the handler may choose; the tests read taskKey, back and taskConfig from
	 * each entry.
	 */
	private List<TransitionVO> leaveTransitions;

	private TaskConfigVO taskConfig;

	/**
	 * Delegation record when the task has been entrusted; it carries the entruster and the
	 * assignee.
	 */
	private TaskEntrustVO taskEntrust;

	@Override
	public int compareTo(TaskVO other) {
		// A null createTime on either side throws NullPointerException during a sort. Equal times
		// compare as 0, so a stable sort such as Collections.sort keeps their input order.
		return createTime.compareTo(other.createTime);
	}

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getAssigneeName() {
		return assigneeName;
	}

	public void setAssigneeName(String assigneeName) {
		this.assigneeName = assigneeName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getTaskDefinitionKey() {
		return taskDefinitionKey;
	}

	public void setTaskDefinitionKey(String taskDefinitionKey) {
		this.taskDefinitionKey = taskDefinitionKey;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public List<FormProperty> getTaskFormProperites() {
		return taskFormProperites;
	}

	public void setTaskFormProperites(List<FormProperty> taskFormProperites) {
		this.taskFormProperites = taskFormProperites;
	}

	public List<TransitionVO> getLeaveTransitions() {
		return leaveTransitions;
	}

	public void setLeaveTransitions(List<TransitionVO> leaveTransitions) {
		this.leaveTransitions = leaveTransitions;
	}

	public TaskConfigVO getTaskConfig() {
		return taskConfig;
	}

	public void setTaskConfig(TaskConfigVO taskConfig) {
		this.taskConfig = taskConfig;
	}

	public TaskEntrustVO getTaskEntrust() {
		return taskEntrust;
	}

	public void setTaskEntrust(TaskEntrustVO taskEntrust) {
		this.taskEntrust = taskEntrust;
	}
}
