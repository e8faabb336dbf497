/*
 * Describes one transition with getters and setters for its name, the task key that triggers it,
 * the destination task or gateway, an optional condition string, a back flag and an attached
 * TaskConfigVO. Each value is stored and returned unchanged, with no checks.
 */
package com.garvalio.bpm.runtime.ext;

import com.garvalio.bpm.config.ext.TaskConfigVO;

public class TransitionVO {

	private String name;
	
	//触发任务
	private String taskKey;
	
	//目标任务或者网关
	private String destination;
	
	private String condition;
	
	/**
	 * Starts false and stays false until setBack(true) is called.
	 */
	private boolean back=false;
	
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public boolean isBack() {
		return back;
	}

	public void setBack(boolean back) {
		this.back = back;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	private TaskConfigVO taskConfig;

	public TaskConfigVO getTaskConfig() {
		return taskConfig;
	}

	public void setTaskConfig(TaskConfigVO taskConfig) {
		this.taskConfig = taskConfig;
	}
	
}
