/*
 * Wraps a process runtime facade and adds business side effects around it. Starting a process or
 * completing a task writes the resulting status into a business table through a named SQL
 * statement. Completing a task also closes the finished task's to-do entry and creates to-do
 * entries for the next receivers. taskMessage turns a status change into an event name and sends
 * configured messages to recipients, de-duplicated through a per-thread list that it must reset
 * before message, sendMessage or send run. Most other public methods pass straight through to the
 * runtime or history facade, which, like the DAO and message config service, are set through the
 * setters.
 */
package com.garvalio.bpm.runtime.service.impl;

import static com.garvalio.bpm.common.Constants.MESSAGE_TYPE_2;
import static com.garvalio.bpm.common.Constants.TASK_ASSIGNEE_TYPE_ROLE;
import static com.garvalio.bpm.common.Constants.TASK_ASSIGNEE_TYPE_USER;

import com.garvalio.bpm.config.BpmConfigManager;
import com.garvalio.bpm.config.cache.BpmCache;
import com.garvalio.bpm.config.definition.ProcessDefinitionConfig;
import com.garvalio.bpm.config.ext.DefaultUser;
import com.garvalio.bpm.config.ext.MessageConfig;
import com.garvalio.bpm.config.ext.TaskConfigVO;
import com.garvalio.bpm.config.ext.TaskEntrustVO;
import com.garvalio.bpm.config.service.IMessageConfigService;
import com.garvalio.bpm.core.BpmConfigFacade;
import com.garvalio.bpm.core.BpmHistoryFacade;
import com.garvalio.bpm.core.BpmRuntimeFacade;
import com.garvalio.bpm.runtime.BpmnModelVO;
import com.garvalio.bpm.runtime.ProcessStatus;
import com.garvalio.bpm.runtime.ext.TaskVO;
import com.garvalio.bpm.runtime.ext.UserInfo;
import com.garvalio.bpm.runtime.service.IRuntimeService;
import com.garvalio.framework.configure.ConfigHelper;
import com.garvalio.framework.container.AppContainer;
import com.garvalio.framework.message.MessageHelper2;
import com.garvalio.framework.message.domain.Message;
import com.garvalio.framework.persistent.DAO;
import com.garvalio.framework.template.TemplateHelper;
import com.garvalio.framework.todo.TodoTaskHelper;
import com.garvalio.framework.todo.domain.TodoTask;
import com.garvalio.framework.util.BeanTools;
import com.garvalio.framework.util.DateTools;
import com.garvalio.framework.util.JsonUtils;
import com.garvalio.framework.util.VelocityTools;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskInfo;
import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class RuntimeServiceImpl implements IRuntimeService {

	BpmRuntimeFacade runtimeFacade;
	
	BpmHistoryFacade historyFacade;
	
	IMessageConfigService messageService;
	
	DAO dao;
	
	/**
	 * Per-thread list of user ids already messaged during the current taskMessage call.
	 * taskMessage replaces it with a fresh list, so de-duplication spans every matching message
	 * config of one call; send and sendMessage read it without creating it.
	 */
	ThreadLocal<List<String>> messageHasSend = new ThreadLocal<List<String>>();

	/**
	 * rollbackFor covers checked exceptions too, so a failure in updateBusinessData rolls back the
	 * transaction opened here.
	 */
	@Transactional(propagation = Propagation.REQUIRED,rollbackFor = Exception.class)
	public ProcessStatus startProcess(String definitionKey,Map<String, Object> variables) throws Exception {
		ProcessStatus processStatus = runtimeFacade.startProcess(definitionKey, variables);
		this.updateBusinessData(processStatus);
		return processStatus;
	}
	
	/**
	 * Builds the parameters for the business-table update from the definition's JSON description,
	 * which must hold tableName. With no current task, taskMan is empty and taskName is "完成" once
	 * an end time exists, otherwise empty. When the description is null, only id reaches the
	 * statement.
	 */
	private void updateBusinessData(ProcessStatus processStatus){
		if(processStatus==null){
			return;
		}
		ProcessDefinitionConfig process = BpmConfigManager.get(processStatus.getDefineId());
		String desc = process.getProcessDefinitionEntity().getDescription();
		Map<String,String> params = new HashMap<String,String>();
		if(desc!=null){
			Map<String,String> descMap = (Map) JsonUtils.toObject(desc, TreeMap.class);
			String tableName = descMap.get("tableName");
			params.put("tableName", tableName);
			// Only the first current task feeds taskMan and taskName, even when several tasks are
			// active.
			if(processStatus.getCurrentTasks()!=null && processStatus.getCurrentTasks().size()>0){
				params.put("taskMan", processStatus.getCurrentTasks().get(0).getAssignee());
				params.put("taskName", processStatus.getCurrentTasks().get(0).getName());
			}else{
				params.put("taskMan", "");
				if(processStatus.getEndTime()==null){
					params.put("taskName", "");
				}else{
					params.put("taskName", "完成");
				}
			}
			params.put("processInstanceId", processStatus.getInstanceId());
			params.put("processStatus", processStatus.getStatus());
			params.put("tableName", tableName);
		}
		
		// The business key is the row id the statement updates.
		params.put("id", processStatus.getBusinessKey());
		dao.executeSql("bpm.sql.updateBusinessTable", params);
	}

	/**
	 * noRollbackFor = Exception.class lets the transaction commit even when an exception escapes,
	 * so the completion stands if the to-do or business-table steps fail.
	 */
	@Transactional(propagation = Propagation.REQUIRED,noRollbackFor = Exception.class)
	public String completeTask(String processInstanceId, Map<String, Object> variables) throws Exception {
		// The variables are copied before the facade call, so the later steps read the caller's
		// taskId and nextReceivers even if the facade changes the map; a null map fails here.
		Map<String, Object> params = new HashMap<String, Object>();
		params.putAll(variables);
		String taskId = runtimeFacade.completeTask(processInstanceId, variables);
		// The completed task's id comes from the taskId entry of the variables, and its to-do is
		// closed only when one exists, which closeTodo(String, String) needs.
		if(TodoTaskHelper.getTodoTaskByTaskId((String)params.get("taskId"))!=null){
			closeTodo(processInstanceId,(String)params.get("taskId"));
		}
		// To-dos are created after the old one is closed; the business row is then refreshed from
		// the status after completion.
		createTodoTask(processInstanceId, params);
		updateBusinessData(runtimeFacade.getProcessStatus(processInstanceId));
		return taskId;
	}
	
	/**
	 * Marks the to-do of every active task of the instance as completed.
	 */
	public void closeTodo(String instanceId){
		List<Task> tasks = this.runtimeFacade.getTasks(instanceId);
		for(Task task : tasks){
			TodoTaskHelper.completedByTaskId(task.getId());
		}
	}
	
	/**
	 * Expects a to-do for taskId. A copy pointing at the business detailURL is saved before
	 * completion, so the finished entry links to the business record instead of the task form.
	 */
	public void closeTodo(String processInstanceId,String taskId){
		TodoTask todoTaskVO = TodoTaskHelper.getTodoTaskByTaskId(taskId);
		TodoTask todoTask = BeanTools.copyBean(todoTaskVO, TodoTask.class);
		Map<String, Object> businessInfo = runtimeFacade.getBusinessInfo(processInstanceId);
		if(businessInfo!=null){
			String detailURL = (String) businessInfo.get("detailURL");
			todoTask.setOperationUrl(detailURL);
			TodoTaskHelper.saveTodoTask(todoTask);
		}
		TodoTaskHelper.completedByTaskId(taskId);
	}
	
	/**
	 * Resets the thread's sent list, then picks the naming scheme from PROCESS.MSG.TYPE. Under
	 * MESSAGE_TYPE_2 the event is a flow string compared with the configs of the whole definition.
	 * Otherwise the current task's configs get "create", and the previous task's configs get
	 * "back", "over" or "finished" by status.
	 */
	public void taskMessage(String preTaskId, Map<String, Object> param,ProcessStatus processStatus){

		HistoricTaskInstance preTask = this.historyFacade.getTask(preTaskId);
		messageHasSend.set(new ArrayList<>());
		String messageType = ConfigHelper.getConfig("PROCESS.MSG.TYPE");
		if(MESSAGE_TYPE_2.equals(messageType)){
			List<TaskVO> tasks = processStatus.getCurrentTasks();
			List<MessageConfig> messageList = this.messageService.getMessageConfigList(processStatus.getDefineId());
			BpmConfigFacade configFacade = AppContainer.getBean(BpmConfigFacade.class);
			List<Map<String, Object>> list = null;
			String eventType = "";
			if(tasks!=null && tasks.size()>0){
				Task currentTask = this.runtimeFacade.getTask(tasks.get(0).getId());
				// Sequence flows are loaded only when a fallback needs them: there is no previous
				// task, or the current task has a blank definition key.
				if(preTask==null || StringUtils.isBlank(currentTask.getTaskDefinitionKey())){
					list = configFacade.getSequenceFlows(processStatus.getDefineId());
				}
				if(preTask!=null){
					if(StringUtils.isBlank(currentTask.getTaskDefinitionKey())){
						// A previous task exists but the current key is blank, so the last flow's
						// idFlowRef names the event.
						eventType = (String) list.get(list.size() - 1).get("idFlowRef");
					}else{
						// Both keys known: the event is e.g. "apply --> approve", which must match
						// a config's eventType exactly.
						eventType = preTask.getTaskDefinitionKey() + " --> " + currentTask.getTaskDefinitionKey();
					}
				}else{
					// No previous task, so the process has just started, and the first flow's
					// idFlowRef is used.
					eventType = (String) list.get(0).get("idFlowRef");
				}
				
				System.out.println("event type:" + eventType); 
				message(processStatus,preTask,messageList,param,eventType);
				
			}else{
				// No current task means the process has ended, so the event is the previous task
				// key joined to the first flow's endId. Without a finished task, the first
				// sequence flow's idFlowRef is used, as above.
				list = configFacade.getSequenceFlows(processStatus.getDefineId());
				eventType = preTask == null ? (String) list.get(0).get("idFlowRef")
						: preTask.getTaskDefinitionKey() + " --> " + list.get(0).get("endId");
				System.out.println("event type:" + eventType);
				message(processStatus,preTask,messageList,param,eventType);
			}
		}else{
			List<TaskVO> tasks = processStatus.getCurrentTasks();
			if(tasks!=null && tasks.size()>0){
				Task currentTask = this.runtimeFacade.getTask(tasks.get(0).getId());
				List<MessageConfig> messageList = this.messageService.getMessageList(currentTask.getTaskDefinitionKey(), processStatus.getDefineId());
				message(processStatus,currentTask,messageList,param,"create");	
			}
			
			// A just-started process has no previous task, so only the "create" messages apply.
			if(preTask==null){
				return;
			}
			List<MessageConfig> preTaskMessageList = this.messageService.getMessageList(preTask.getTaskDefinitionKey(),processStatus.getDefineId());
			
			String backStatus = ConfigHelper.getConfig("PROCESS.STATUS.BACK");
			String endStatus = ConfigHelper.getConfig("PROCESS.STATUS.FINISHED");
			
			// Both status configs must be present, since equals is called on them.
			if(backStatus.equals(processStatus.getStatus())){
				message(processStatus,preTask,preTaskMessageList,param,"back");
			}else if(endStatus.equals(processStatus.getStatus())){
				message(processStatus,preTask,preTaskMessageList,param,"over");
			}else{
				message(processStatus,preTask,preTaskMessageList,param,"finished");
			}
		}
		
	}
	
	/**
	 * Sends only for configs with a non-null scope whose eventType equals the given event. For
	 * businessCode "trip" and business key "1234", params becomes
	 * {"businessCode":"trip","businessDataId":"1234"}; businessInfo must hold a businessCode map
	 * with a code entry.
	 */
	private void message(ProcessStatus processStatus,TaskInfo preTask,List<MessageConfig> preTaskMessageList,Map<String, Object> param,String eventType){
		for(MessageConfig messageConfig : preTaskMessageList){
			if(messageConfig.getScope()!=null && eventType.equals(messageConfig.getEventType())){
				Message msg = new Message();
				msg.setMessageType(messageConfig.getType());
				msg.setSendTime(new Date());
				String messageContent = getMessageContent(processStatus,preTask,param,messageConfig.getMessageId());
				msg.setContent(messageContent);
				String sourceType = "message";
				msg.setSourceType(sourceType);
				// Placeholder text used when message.appCode is not configured.
				String appCode = "message.appCode 未配置";
				if(ConfigHelper.getConfig("message.appCode")!=null){
					appCode = ConfigHelper.getConfig("message.appCode");
				}
				msg.setTitle(getTitle(processStatus));
				msg.setAppCode(appCode);
				
				String params = "{\"businessCode\":\"%s\",\"businessDataId\":\"%s\"}";
				String businessCode = (String) ((Map) processStatus.getBusinessInfo().get("businessCode")).get("code");
				params = String.format(params, businessCode,processStatus.getBusinessKey());
				msg.setParams(params);

				sendMessage(processStatus,messageConfig, msg);
			}
		}
	}
	
	/**
	 * MESSAGE.TITLE is filled positionally with four arguments; task name and assignee name stay
	 * empty when no task is active. An empty or missing template yields the plain process name.
	 */
	private String getTitle(ProcessStatus processStatus){
		//流程名称 %s 业务名称%s 任务名称 %s 待办人%s
		String title = ConfigHelper.getConfig("MESSAGE.TITLE");
		if(title !=null && title.length()>0){
			String name = processStatus.getName();
			String desc = (String) ((Map) processStatus.getBusinessInfo().get("businessCode")).get("code");
			String taskName = "";
			String assigneeName = "";
			if(processStatus.getCurrentTasks()!=null && processStatus.getCurrentTasks().size()>0){
				taskName = processStatus.getCurrentTasks().get(0).getName();
				assigneeName = processStatus.getCurrentTasks().get(0).getAssigneeName();
			}
			
			title = String.format(title, name,desc,taskName,assigneeName);
			return title;
		}else{
			return processStatus.getName();
		}
		
		
	}
	
	/**
	 * Prints 1234, because the %2$s specifier picks the second format argument.
	 */
	public static void main(String[] args) {
		String params = "%2$s";
		params = String.format(params, "trip","1234");
		System.out.println(params);
	}
	
	/**
	 * Template variables start from the caller's param map, and the later puts override same-named
	 * entries. Each name field is set only when its user is found. On UnsupportedEncodingException
	 * the trace is printed and null is returned as the content.
	 */
	private String getMessageContent(ProcessStatus processStatus,TaskInfo preTask,Map<String, Object> param,String messageTemplateId) {
		String msgContent = null;
		try {
			String content = TemplateHelper.getTemplateContentById(messageTemplateId);
			Map<String, Object> variables = new HashMap<String, Object>();
			variables.putAll(param);
			
			ProcessDefinitionConfig definitionConfig = BpmConfigManager.get(processStatus.getDefineId());
			variables.put("processDefinitionName", definitionConfig.getProcessDefinitionEntity().getName());
			variables.put("status", processStatus.getStatus());
			
			// Names are filled only for users that are found; a task may have no assignee.
			if (preTask != null) {
				UserInfo user = BpmConfigManager.getUser(preTask.getAssignee());
				if (user != null) {
					variables.put("currentUser", user.getRealName());
				}
				variables.put("currentTaskName", preTask.getName());
			}
			// Only the first current task supplies taskName and assignee.
			if (processStatus.getCurrentTasks() != null
					&& processStatus.getCurrentTasks().size() > 0) {
				TaskVO currentTask = processStatus.getCurrentTasks().get(0);
				variables.put("taskName", currentTask.getName());
				UserInfo user = BpmConfigManager.getUser(currentTask.getAssignee());
				if (user != null) {
					variables.put("assignee", user.getRealName());
				}
			}
			

			variables.put("taskTime", DateTools.getYmdHmsStr());

			// The template is rendered through the Velocity helper.
			msgContent = VelocityTools.replaceTemplate(content, variables);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return msgContent;

	}
	
	/**
	 * The login user is marked first, then role members from scopeRoles, then the scope codes.
	 * Every delivery goes through send, so a user reached by several routes, or by several configs
	 * in one taskMessage call, gets one message pair.
	 */
	private void sendMessage(ProcessStatus processStatus,MessageConfig messageConfig, Message msg) {
		String loginUserId = BpmConfigManager.getCurrentUser().getId();
		// The login user counts as already sent, so no one gets a message about their own action.
		if (!messageHasSend.get().contains(loginUserId)) {
			messageHasSend.get().add(loginUserId);
		}
		
		//角色配置
		String scopeRoles = messageConfig.getScopeRoles();
		// Blank entries, such as the middle of "r1,,r2", are skipped.
		if(scopeRoles!=null && scopeRoles.length()>0){
			String[] roles = scopeRoles.split(",");
			for(int i=0;i<roles.length;i++){
				String roleId = roles[i];
				if(roleId.length()==0){
					continue;
				}
				List<String> userList = BpmCache.getRole(roleId).getUserList();
				for(int j=0;j<userList.size();j++){
					String userId = userList.get(j);
					send(messageConfig, msg, userId);
				}
			}
		}

		//人员配置
		String[] scopes = messageConfig.getScope().split(",");
		// Scope codes outside 0 to 3 match no branch and send nothing.
		for (int i = 0; i < scopes.length; i++) {
			if (scopes[i].length() == 0) {
				continue;
			}
			if(scopes[i].equals("0")){
				//流程发起人
				String userId = processStatus.getStarter();
				send(messageConfig, msg, userId);
			} else if (scopes[i].equals("1")) {
				//待办人
				List<TaskVO> currentTasks = processStatus.getCurrentTasks();
				if (currentTasks != null) {
					String sourceType = msg.getSourceType();
					msg.setSourceType("todo");
					for (int j = 0; j < currentTasks.size(); j++) {
						String userId = currentTasks.get(j).getAssignee();
						send(messageConfig, msg, userId);
					}
					msg.setSourceType(sourceType);
				}
			}	else if (scopes[i].equals("2")) {
				//已办人
				List<TaskVO> taskList = this.historyFacade.getTasks(processStatus.getInstanceId());
				// Historical tasks can repeat an assignee; send drops the repeats.
				for (int j = 0; j < taskList.size(); j++) {
					String userId = taskList.get(j).getAssignee();
					send(messageConfig, msg, userId);
				}
			}	else if (scopes[i].equals("3")) {
				//全部任务节点执行人
				ProcessDefinitionConfig processDefinitionConfig = BpmConfigManager.get(processStatus.getDefineId());
				// Scope 3 walks every task config of the definition and resolves its assignees by
				// assignee type.
				Map<String, TaskConfigVO> taskConfigMap = processDefinitionConfig.getTaskConfigs();
				for(Iterator<String> it=taskConfigMap.keySet().iterator();it.hasNext();){
					TaskConfigVO taskConfig = taskConfigMap.get(it.next());
					if(taskConfig==null){
						continue;
					}
					if(TASK_ASSIGNEE_TYPE_ROLE.equals(taskConfig.getAssigneeType())){
						// A role assignee of "0" stands for all users, taken from the
						// comma-separated id list; the continue skips role parsing for that
						// config.
						if("0".equals(taskConfig.getAssignees())){
							String[] userIds = BpmConfigManager.getAllUserIds().split(",");
							for(int k=0;k<userIds.length;k++){
								String userId = userIds[k];
								send(messageConfig, msg, userId);
							}
							continue;
						}
						String[] roles = taskConfig.getAssignees().split(",");
						for(int j=0;j<roles.length;j++){
							String role = roles[j];
							if(role.length()>0){
								List<String> userIds = BpmCache.getRole(role).getUserList();
								for(int k=0;k<userIds.size();k++){
									String userId = userIds.get(k);
									send(messageConfig, msg, userId);
								}
							}
						}
					}else if(TASK_ASSIGNEE_TYPE_USER.equals(taskConfig.getAssigneeType())){
						String[] userIds = taskConfig.getAssignees().split(",");
						for(int j=0;j<userIds.length;j++){
							String userId = userIds[j];
							send(messageConfig, msg, userId);
						}
					}
					
				}
			
			}
		}
	}
	
	/**
	 * Each new recipient gets the message and then a copy of type "2", so two messages go out per
	 * user. The id is then recorded so later calls skip it.
	 */
	private void send(MessageConfig messageConfig, Message msg,String userId) {
		if(messageHasSend.get().contains(userId)){
			return;
		}
		MessageHelper2.sendMessage(userId, msg);
		Message remindMsg = BeanTools.copyBean(msg, Message.class);
		remindMsg.setMessageType("2");
		MessageHelper2.sendMessage(userId, remindMsg);
		messageHasSend.get().add(userId);
	}
	
	/**
	 * Pass-through methods from here on leave all logic to the runtime facade.
	 */
	public String getProcessInstanceId(String businessDataId){
		return runtimeFacade.getProcessInstanceId(businessDataId);
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public ProcessStatus startProcessById(String definitionId,Map<String, Object> variables) throws Exception{
		return runtimeFacade.startProcessById(definitionId,variables);
	}
	
	public ProcessStatus updateProcess(Map<String, Object> variables){
		return runtimeFacade.updateProcess(variables);
	}
	
	public ProcessStatus getProcessStatusByBusinessKey(String businessDataId){
		return runtimeFacade.getProcessStatusByBusinessKey(businessDataId);
	}

	public ProcessStatus getProcessStatus(String processInstanceId) {
		return runtimeFacade.getProcessStatus(processInstanceId);
	}

	public ProcessStatus getTaskStatus(String taskId) {
		return runtimeFacade.getTaskStatus(taskId);
	}

	public ProcessStatus suspendProcess(String processInstanceId) {
		return runtimeFacade.suspendProcess(processInstanceId);
	}

	
	/**
	 * Fills assignee names for users that are found, then sorts the list in place by TaskVO's
	 * natural ordering.
	 */
	public List<TaskVO> getTasks(String processInstanceId) {
		List<TaskVO> tasks = this.historyFacade.getTasks(processInstanceId);
		for(TaskVO taskVO : tasks){
			UserInfo user = BpmConfigManager.getUser(taskVO.getAssignee());
			if(user!=null){
				taskVO.setAssigneeName(user.getRealName());
			}
		}
		Collections.sort(tasks);
		return tasks;
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void claimTask(String taskId, String userId) {
		runtimeFacade.claimTask(taskId, userId);
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void assigneeTask(String processInstanceId,String taskName,String userId){
		runtimeFacade.assigneeTask(processInstanceId,taskName,userId);
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void completeTaskByUserId(String assignee,String processInstanceId,String userId,Map<String, Object> variables) throws Exception{
		runtimeFacade.completeTaskByUserId(assignee, processInstanceId,userId, variables);
	}
	
	/**
	 * Does nothing when the current-task list is null. With no nextReceivers, a to-do is made only
	 * on the back status, for the first task's existing assignee. A String goes to the first
	 * current task. A List maps by index, e.g. ["u1","u2"] gives u1 task 0 and u2 task 1, so it
	 * needs at least as many entries as current tasks.
	 */
	private void createTodoTask(String processInstanceId,Map<String, Object> variables){
		ProcessStatus processStatus = this.runtimeFacade.getProcessStatus(processInstanceId);
		if(processStatus.getCurrentTasks()==null){
			return;
		}
		Object receivers = variables.get("nextReceivers");
		if(receivers==null){
			//驳回
			if(ConfigHelper.getConfig("PROCESS.STATUS.BACK").equals(processStatus.getStatus())){
				TaskVO currentTask = processStatus.getCurrentTasks().get(0);
				generateTodoTask(processStatus,currentTask,currentTask.getAssignee(),variables);	
			}
		}else if(receivers instanceof String){
			String assignee = (String) receivers;
			TaskVO taskVO = processStatus.getCurrentTasks().get(0);
			generateTodoTask(processStatus,taskVO,assignee,variables);
		}else if(receivers instanceof List){
			List<TaskVO> currentTasks = processStatus.getCurrentTasks();
			for(int i=0;i<currentTasks.size();i++){
				generateTodoTask(processStatus,currentTasks.get(i),(String)((List)receivers).get(i),variables);
			}
		}
	}

	
	private void generateTodoTask(ProcessStatus processStatus,TaskVO task,String userId,Map<String, Object> variables){
		ProcessDefinitionConfig definitionConfig = BpmConfigManager.get(processStatus.getDefineId());
		UserInfo userInfo = BpmConfigManager.getCurrentUser();
		
		// Entrusts are keyed by task definition key and user, e.g. "approve:u1"; a hit redirects
		// the to-do receiver to the entrusted assignee.
		TaskEntrustVO entrustVO = definitionConfig.getEntrusts().get(task.getTaskDefinitionKey()+":"+userId);
		
		
		TodoTask todo = new TodoTask();
		todo.setBusinessDataId(processStatus.getBusinessKey());
		todo.setTaskId(task.getId());
		
		String processName = definitionConfig.getProcessDefinitionEntity().getName();
		String taskName = null;
		String starter = BpmConfigManager.getUser(processStatus.getStarter()).getRealName();
		if(ConfigHelper.getConfig("PROCESS.STATUS.BACK").equals(processStatus.getStatus())){
			taskName = String.format(ConfigHelper.getConfig("TODO.TASK.BACK.NAME"),starter,DateTools.getYmdHmsStr(),processName,processStatus.getName(),task.getName(),userInfo.getRealName());
		}else{
			String todoName = ConfigHelper.getConfig("TODO.TASK.NAME");
			if(userInfo.getRealName().equals(starter)){
				todoName = ConfigHelper.getConfig("TODO.FIRST.NAME");
			}
			taskName = String.format(todoName,starter,DateTools.getYmdHmsStr(),processName,processStatus.getName(),task.getName(),userInfo.getRealName());
			
			String extraTitle = (String) variables.get("extraTitle");
			if(extraTitle!=null && extraTitle.length()>0){
				// extraTitle is a format with one %s, e.g. "[Urgent] %s", that wraps the built
				// name; it is applied only outside the back status.
				taskName = String.format(extraTitle, taskName);
			}
		}
		todo.setTaskName(taskName);
		// The task config for this definition key must exist and supply the form URL.
		String taskUrl = definitionConfig.getTaskConfigs().get(task.getTaskDefinitionKey()).getUrl();
		String todoUrl = addParams(taskUrl,task.getId(),variables);
		todo.setOperationUrl(todoUrl);
		todo.setSenderId(userInfo.getId());
		if(entrustVO!=null){
			todo.setReceiverId(entrustVO.getAssignee());
		}else{
			todo.setReceiverId(userId);
		}
		// The description is parsed as JSON; businessCode.code and businessCode.desc fill the
		// to-do's business code fields.
		if(processStatus.getDesc()!=null && processStatus.getDesc().length()>0){
			Map<String,Map<String,String>> businessCodeObj = (Map) JsonUtils.toObject(processStatus.getDesc(), HashMap.class);
			if(businessCodeObj!=null){
				Map<String, String> businessCode = businessCodeObj.get("businessCode");
				if(businessCode!=null){
					todo.setBusinessCode(businessCode.get("code"));
					todo.setBusinessCodeName(businessCode.get("desc"));
				}
			}
		}
		if(variables.get("timeLimit")!=null){
			// timeLimit must be a String holding a millisecond count.
			Timestamp timeLimit = new Timestamp(Long.parseLong((String) variables.get("timeLimit")));
			todo.setTimeLimit(timeLimit);
		}
		TodoTaskHelper.saveTodoTask(todo);
	}
	
	/**
	 * Appends taskId with "?" or "&" as the URL requires, then id from businessKey unless "&id="
	 * is present. For example, "/f" and task t1 become "/f?taskId=t1&id=" followed by the key,
	 * while "/f?x=1" becomes "/f?x=1&taskId=t1&id=" followed by the key.
	 */
	private static String addParams(String url,String taskId,Map<String, Object> variables){
		if(url.indexOf("?")>0){
			url = url +"&taskId=" + taskId;
		}else{
			url = url +"?taskId=" + taskId;
		}
		if(url.indexOf("&id=")==-1){
			url = url + "&id=" + variables.get("businessKey");
		}
		return url;
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public ProcessStatus retake(String processInstanceId) {
		return runtimeFacade.retake(processInstanceId);
	}

	public byte[] getImage(String processInstanceId) {
		return runtimeFacade.getImage(processInstanceId);
	}

	/**
	 * Every active task whose definition key equals owner is reassigned by its name, then a fresh
	 * status is read back.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ProcessStatus changeTask(String processInstanceId,String owner,String assignee) {
		for(Task task : runtimeFacade.getTasks(processInstanceId)){
			if(task.getTaskDefinitionKey().equals(owner)){
				runtimeFacade.assigneeTask(processInstanceId, task.getName(), assignee);
			}
		}
		return getProcessStatus(processInstanceId);
	}

	
	public BpmnModelVO getBpmnModel(String processInstanceId) {
		return runtimeFacade.getBpmnModel(processInstanceId);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void entrust(String owner, String assignee) {
		runtimeFacade.entrust(owner, assignee);
	}

	/**
	 * Only a String assignee is stored. The business code is the definition key plus the activity,
	 * e.g. define id "leave:2:55" with "approve" gives "leave:approve". Earlier rows for the
	 * current user and that code are deleted before the new one is saved, so each call replaces
	 * them.
	 */
	public void checkDefault(ProcessStatus processStatus,String nextActivity,Object assigneeObj) {
		if(assigneeObj instanceof String){
			String currentUser = BpmConfigManager.getCurrentUser().getId();
			String definitionKey = processStatus.getDefineId().split(":")[0];
			String businessCode = definitionKey + ":" + nextActivity;
			String jpql="from DefaultUser du where du.user=?1 and du.businessCode=?2";
			List<DefaultUser> duList = dao.find(jpql, new Object[]{currentUser,businessCode});
			if(duList.size()>0){
				String[] ids = new String[duList.size()];
				for(int i=0;i<ids.length;i++){
					ids[i] = duList.get(i).getId();
				}
				dao.delete(ids, DefaultUser.class);
			}
			DefaultUser du = new DefaultUser();
			du.setBusinessCode(businessCode);
			du.setDefaultUser((String) assigneeObj);
			du.setUser(currentUser);
			dao.save(du);
		}
	}
	
	public void setRuntimeFacade(BpmRuntimeFacade runtimeFacade) {
		this.runtimeFacade = runtimeFacade;
	}
	
	public void setHistoryFacade(BpmHistoryFacade historyFacade) {
		this.historyFacade = historyFacade;
	}

	/**
	 * Returns the operation URL of the last active task, in facade order, that has a to-do entry,
	 * or null when none has one.
	 */
	@Override
	public String getTodoUrl(String processInstanceId) {
		String todoUrl = null;
		for(Task task : runtimeFacade.getTasks(processInstanceId)){
			TodoTask todoTask = TodoTaskHelper.getTodoTaskByTaskId(task.getId());
			if(todoTask!=null){
				todoUrl = todoTask.getOperationUrl();
			}
		}
		return todoUrl;
	}

	@Override
	public List<String> getUserTask(String processKey) {
		String userId = BpmConfigManager.getCurrentUser().getId();
		return this.runtimeFacade.getUserTasks(userId, processKey);
	}

	/**
	 * The DAO backs both the business-table update and the default-user rows.
	 */
	public void setDao(DAO dao) {
		this.dao = dao;
	}

	public void setMessageService(IMessageConfigService messageService) {
		this.messageService = messageService;
	}
}
