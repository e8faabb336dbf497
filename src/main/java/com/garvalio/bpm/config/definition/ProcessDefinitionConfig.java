/*
 * Mutable bean that bundles an Activiti ProcessDefinitionEntity with its definition id and the
 * extension settings attached to it: task configurations (as both a map and a list), message and
 * reminder configurations grouped per String key, and entrust settings. Every setter stores the
 * passed reference as is and every getter returns it, so collections are shared with whoever set
 * them. All fields stay null until set.
 */
package com.garvalio.bpm.config.definition;

import com.garvalio.bpm.config.ext.MessageConfig;
import com.garvalio.bpm.config.ext.TaskConfigVO;
import com.garvalio.bpm.config.ext.TaskEntrustVO;

import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;

public class ProcessDefinitionConfig {
	private ProcessDefinitionEntity processDefinitionEntity;
	/**
	 * Holds the same element type as taskConfigList, but nothing here keeps the two in step, so
	 * whoever fills one must fill the other.
	 */
	private Map<String,TaskConfigVO> taskConfigs;
	/**
	 * Same shape as taskRemindConfigs but a separate map; each String key maps to a list of
	 * MessageConfig entries.
	 */
	private Map<String, List<MessageConfig>> taskMessageConfigs;
	private Map<String, List<MessageConfig>> taskRemindConfigs;
	private List<TaskConfigVO> taskConfigList;
	private Map<String,TaskEntrustVO> entrusts;
	private String defineId;
	
	public ProcessDefinitionEntity getProcessDefinitionEntity() {
		return processDefinitionEntity;
	}
	public void setProcessDefinitionEntity(
			ProcessDefinitionEntity processDefinitionEntity) {
		this.processDefinitionEntity = processDefinitionEntity;
	}
	public Map<String, TaskConfigVO> getTaskConfigs() {
		return taskConfigs;
	}
	public void setTaskConfigs(Map<String, TaskConfigVO> taskConfigs) {
		this.taskConfigs = taskConfigs;
	}
	public List<TaskConfigVO> getTaskConfigList() {
		return taskConfigList;
	}
	public void setTaskConfigList(List<TaskConfigVO> taskConfigList) {
		this.taskConfigList = taskConfigList;
	}
	public Map<String, TaskEntrustVO> getEntrusts() {
		return entrusts;
	}
	public void setEntrusts(Map<String, TaskEntrustVO> entrusts) {
		this.entrusts = entrusts;
	}
	/**
	 * @return the defineId
	 */
	public String getDefineId() {
		return defineId;
	}
	/**
	 * @param defineId the defineId to set
	 */
	public void setDefineId(String defineId) {
		this.defineId = defineId;
	}
	/**
	 * 任务提醒信息 getTaskRemindConfigs
	 * 
	 * @return the taskRemindConfigs
	 */
	public Map<String, List<MessageConfig>> getTaskRemindConfigs() {
		return taskRemindConfigs;
	}
	/**
	 * 任务提醒信息
	 * setTaskRemindConfigs
	 *
	 * @param taskRemindConfigs the taskRemindConfigs to set
	 */
	public void setTaskRemindConfigs(Map<String, List<MessageConfig>> taskRemindConfigs) {
		this.taskRemindConfigs = taskRemindConfigs;
	}
	/** 获取消息信息
	 * getTaskMessageConfigs
	 * 
	 * @return the taskMessageConfigs
	 */
	public Map<String, List<MessageConfig>> getTaskMessageConfigs() {
		return taskMessageConfigs;
	}
	/** 消息属性
	 * setTaskMessageConfigs
	 *
	 * @param taskMessageConfigs the taskMessageConfigs to set
	 */
	public void setTaskMessageConfigs(Map<String, List<MessageConfig>> taskMessageConfigs) {
		this.taskMessageConfigs = taskMessageConfigs;
	}
	
}
