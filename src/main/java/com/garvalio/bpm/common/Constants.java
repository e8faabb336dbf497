/*
 * Shared string constants for variable names, task event names, message types and process status
 * values. It also holds a map of task event types, which is filled once from configuration when
 * the class initialises. Plain String constants are inlined at compile time, so reading them does
 * not run the static block. Touching eventTypes does run it, and any failure there stops the class
 * from initialising.
 */
package com.garvalio.bpm.common;

import com.garvalio.framework.configure.ConfigHelper;

import java.util.Map;
import java.util.TreeMap;

public class Constants {

	/**
	 * The TreeMap keeps event types sorted by key. If a key repeats in the configuration, only its
	 * last value is kept.
	 */
	public static final Map<String,String> eventTypes = new TreeMap<String, String>();
	public static final String BPM_TITLE="title";					//流程标题	
	/**
	 * BpmConfigManager compares PROCESS.MSG.TYPE against type 2 to load message settings for the
	 * whole definition; any other value loads them per task.
	 */
	public static final String MESSAGE_TYPE_1="1";				//消息类型
	public static final String MESSAGE_TYPE_2="2";
	public static final String PROCESS_TASK_EVENT_OVER="over";
	public static final String PROCESS_TASK_EVENT_FINISHED="finished";
	public static final String PROCESS_TASK_EVENT_CREATE="create";
	public static final String PROCESS_TASK_EVENT_BACK="back";
	public static final String PORCESS_STATUS_VARIABLE="PROCESS_STATUS";
	public static final String PROCESS_STATUS_DRAFT="PROCESS.STATUS.DRAFT";
	public static final String PROCESS_STATUS_RUNTIME="PROCESS.STATUS.RUNTIME";
	public static final String PROCESS_STATUS_FINISHED="PROCESS.STATUS.FINISHED";
	public static final String PROCESS_STATUS_SUSPEND="PROCESS.STATUS.SUSPEND";
	public static final String PROCESS_STATUS_BACK="PROCESS.STATUS.BACK";
	public static final String END_EVENT = "endEvent";
	public static final String TASK_ASSIGNEES = "assignees";		//任务执行人
	public static final String PROCESS_DEFINITION_KEY = "processKey";
	public static final String PROCESS_INSTANCE_ID = "processInstanceId";
	public static final String PROCESS_DEFINITION_ID = "processDefinitionId";
	public static final String PROCESS_EXECUTION_ID = "processExecutionId";
	public static final String TASK_KEY = "taskKey";
	public static final String TASK_ID = "taskId";
	public static final String TASK_NAME = "taskName";
	public static final String TASK_ASSIGNEE_TYPE_ROLE = "1";
	public static final String TASK_ASSIGNEE_TYPE_USER = "0";
	public static final String CLAIM_USER_ID = "claimUserId";
	public static final String NEXT_ACTIVITY = "nextActivity";
	public static final String ASSIGNEE = "nextReceivers";
	public static final String PROCESSINSTANCE_NAME = "name";
	public static final String BUSINESS_KEY = "businessKey";
	public static final String BUSINESS_TABLE = "businessTable";
	public static final String TODO_URL = "todoUrl";
	public static final String TASK_REASON = "reason";//任务执行原因
	public static final String TIME_LIMIT = "timeLimit";
	
	// 任务事件类型配置，格式为 key:value,key:value
	static{
		String[] eventTs = ConfigHelper.getConfig("TASK.EVENT.TYPES").split(",");
		for(int i=0;i<eventTs.length;i++){
			// Each comma-separated entry must contain a colon. For example, " a : b " gives key a
			// and value b after trimming. An entry without a colon, including the single empty
			// entry an empty setting yields, throws ArrayIndexOutOfBoundsException. Text after a
			// second colon is dropped.
			String[] eventType = eventTs[i].split(":");
			eventTypes.put(eventType[0].trim(), eventType[1].trim());
		}
	}
		
}
