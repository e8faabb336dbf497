/*
 * Holds an Activiti task together with its TaskConfig, so a running task and its configured
 * settings travel as one object between callers.
 */
package com.garvalio.bpm.runtime;

import com.garvalio.bpm.config.ext.TaskConfig;

import org.activiti.engine.task.Task;

public class TaskStatus {

	private Task task;
	
	private TaskConfig taskConfig;

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public TaskConfig getTaskConfig() {
		return taskConfig;
	}

	public void setTaskConfig(TaskConfig taskConfig) {
		this.taskConfig = taskConfig;
	}

}
