/*
 * Wraps the Activiti engine services to start process instances, report their status, complete and
 * route tasks, pull a just-sent task back, and draw the instance diagram. A start removes reserved
 * control keys from the caller's variable map, starts by key or id, gives the first open tasks to
 * the current user, and builds a ProcessStatus from the new execution. Status queries instead
 * start from the historic instance and add the live tasks, each enriched with its form, config and
 * possible next steps. Routing to a chosen next activity temporarily rewrites the shared
 * outgoing-transition lists of the cached definition while holding its monitor, and restores them
 * in finally. Services and facades are injected through setters.
 */
package com.garvalio.bpm.core;

import static com.garvalio.bpm.common.Constants.TASK_ASSIGNEE_TYPE_ROLE;

import com.garvalio.bpm.config.BpmConfigManager;
import com.garvalio.bpm.config.definition.ProcessDefinitionConfig;
import com.garvalio.bpm.config.ext.DefaultUser;
import com.garvalio.bpm.config.ext.TaskConfigVO;
import com.garvalio.bpm.config.ext.TaskEntrustVO;
import com.garvalio.bpm.runtime.BpmnModelVO;
import com.garvalio.bpm.runtime.ProcessStatus;
import com.garvalio.bpm.runtime.ext.TaskVO;
import com.garvalio.bpm.runtime.ext.TransitionVO;
import com.garvalio.bpm.runtime.ext.UserInfo;
import com.garvalio.framework.configure.ConfigHelper;
import com.garvalio.framework.persistent.DAO;
import com.garvalio.framework.util.BeanTools;
import com.garvalio.framework.util.DateTools;
import com.garvalio.framework.util.JsonUtils;
import com.garvalio.framework.util.PlatformTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.engine.FormService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.form.FormProperty;
import org.activiti.engine.form.TaskFormData;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.activiti.image.impl.DefaultProcessDiagramGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmRuntimeFacade {

	static Logger log = LoggerFactory.getLogger(BpmRuntimeFacade.class);

	/**
	 * Prefix for business keys made up when the caller gives none. deleteRedundancy compares
	 * business keys against the same prefix.
	 */
	private String defaultBusinessKey = "default:";
	ProcessEngine engine;
	RuntimeService runtimeService;
	TaskService taskService;
	FormService formService;
	IdentityService identityService;
	BpmConfigFacade configFacade;
	BpmHistoryFacade historyFacade;
	DAO dao;
	/**
	 * Activity type names treated as pass-through. When a task has a single outgoing transition
	 * into one of these, getLeaveTransitions, checkCondition and limitTransitionCompleteTask look
	 * at the gateway's outgoing transitions instead.
	 */
	List<String> gateways = Arrays.asList(new String[] { "parallelGateway", "exclusiveGateway", "inclusiveGateway",
			"eventGateway" });

	/**
	 * Looks up the running instance by business key and returns null when none is running.
	 * singleResult makes the engine throw when more than one running instance shares the key.
	 */
	public String getProcessInstanceId(String businessDataId) {

		ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
				.processInstanceBusinessKey(businessDataId).singleResult();
		String processInstanceId = null;
		if (processInstance != null) {
			processInstanceId = processInstance.getId();
		}
		return processInstanceId;
	}

	/**
	 * Reads name and businessKey from the map before delegating. A missing key is generated from
	 * the prefix, which makes the instance a candidate for deleteRedundancy. The map must be
	 * non-null, and a non-String value under either entry fails the cast.
	 */
	public ProcessStatus startProcess(String definitionKey, Map<String, Object> variables) throws Exception {
		String processInstanceName = null;
		String businessKey = null;
		if (variables.get("name") != null) {
			processInstanceName = (String) variables.get("name");
		}
		if (variables.get("businessKey") != null) {
			businessKey = (String) variables.get("businessKey");
		} else {
			businessKey = defaultBusinessKey + PlatformTools.getID();
		}
		return startProcess(definitionKey, businessKey, processInstanceName, variables);
	}

	/**
	 * The start and the first-task assignment both run inside a block synchronized on
	 * identityService. The starter recorded by the engine is the current user set just before the
	 * start. An exception from setFirstTaskAssignee is thrown after startProcessInstanceByKey has
	 * already run.
	 */
	public ProcessStatus startProcess(String definitionKey, String businessKey, String processInstanceName,
			Map<String, Object> variables) throws Exception {
		cleanVariables(variables);
		ExecutionEntity processInstance = null;
		synchronized (identityService) {
			identityService.setAuthenticatedUserId(BpmConfigManager.getCurrentUser().getId());
			processInstance = (ExecutionEntity) runtimeService.startProcessInstanceByKey(definitionKey, businessKey,
					variables);
			setFirstTaskAssignee(processInstance.getProcessInstanceId(), processInstance.getProcessDefinitionId());
		}

		return status(processInstanceName, processInstance);
	}

	/**
	 * Checks the current user against the first entry of the definition's task config list. It
	 * works on a copy, because setAssignee overwrites the assignee spec and the cached config must
	 * keep its raw form. With no task configs, or a null assignee spec, the check is skipped.
	 */
	private void setFirstTaskAssignee(String processInstanceId, String definitionId) throws Exception {
		String userId = BpmConfigManager.getCurrentUser().getId();
		List<TaskConfigVO> list = BpmConfigManager.get(definitionId).getTaskConfigList();
		if (list != null && !list.isEmpty()) {
			TaskConfigVO taskConfig = BeanTools.copyBean(list.get(0), TaskConfigVO.class);
			setAssignee(taskConfig);
			// Both the list and the id are wrapped in commas, so only whole ids match: for user
			// "12", the list ",112,5," has no ",12,", while ",5,12," does.
			if ((taskConfig.getAssignees() != null)
					&& ("," + taskConfig.getAssignees() + ",").indexOf("," + userId + ",") < 0) {
				throw new Exception("当前用户不是流程正确的配置人员！");
			}
		}

		// Reached only when the check passes. Every task now open in the instance gets the current
		// user as owner and assignee.
		List<Task> currentTasks = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
		for (Task task : currentTasks) {
			taskService.setOwner(task.getId(), userId);
			taskService.setAssignee(task.getId(), userId);
		}
	}

	/**
	 * Removes the keys this facade reads as control parameters, so they do not end up stored as
	 * process variables. It mutates the caller's map. complete reads nextActivity and
	 * nextReceivers before it calls this.
	 */
	private void cleanVariables(Map<String, Object> variables) {
		variables.remove("processDefinitionId");
		variables.remove("processKey");
		variables.remove("processInstanceId");
		variables.remove("nextActivity");
		variables.remove("name");
		variables.remove("businessKey");
		variables.remove("nextReceivers");
		variables.remove("todoUrl");
	}

	/**
	 * Same preparation as startProcess by key: name is taken if present, and businessKey falls
	 * back to the generated prefix form.
	 */
	public ProcessStatus startProcessById(String definitionId, Map<String, Object> variables) throws Exception {
		String processInstanceName = null;
		String businessKey = null;
		if (variables.get("name") != null) {
			processInstanceName = (String) variables.get("name");
		}
		if (variables.get("businessKey") != null) {
			businessKey = (String) variables.get("businessKey");
		} else {
			businessKey = defaultBusinessKey + PlatformTools.getID();
		}
		return startProcessById(definitionId, businessKey, processInstanceName, variables);
	}

	/**
	 * Same steps as the by-key start, but without the synchronized block, and the configuration is
	 * looked up by the given definition id.
	 */
	public ProcessStatus startProcessById(String definitionid, String businessKey, String name,
			Map<String, Object> dataMap) throws Exception {
		cleanVariables(dataMap);
		// Records the current user as the starter, as startProcess by key does.
		identityService.setAuthenticatedUserId(BpmConfigManager.getCurrentUser().getId());
		ExecutionEntity executionEntity = (ExecutionEntity) runtimeService.startProcessInstanceById(definitionid,
				businessKey, dataMap);
		setFirstTaskAssignee(executionEntity.getProcessInstanceId(), definitionid);
		return status(name, executionEntity);
	}

	/**
	 * Builds the status right after a start. Without a name, the PROCESS.INSTANCE.NAME config
	 * pattern is filled with, in order: the current user's real name, the date string from
	 * DateTools, the definition name, and the title variable (null when unset).
	 */
	private ProcessStatus status(String processInstanceName, ExecutionEntity executionEntity) {
		if (processInstanceName == null) {
			String title = (String) executionEntity.getVariable("title");
			processInstanceName = String.format(ConfigHelper.getConfig("PROCESS.INSTANCE.NAME"), BpmConfigManager
					.getCurrentUser().getRealName(), DateTools.getYmdStr(), executionEntity.getProcessDefinition()
					.getName(), title);
		}
		runtimeService.setProcessInstanceName(executionEntity.getId(), processInstanceName);
		String definitionId = executionEntity.getProcessDefinitionId();
		ProcessDefinitionEntity processDefinitionEntity = configFacade.getDefinitionEntity(definitionId);

		ProcessStatus processStatus = new ProcessStatus();
		processStatus.setDesc(processDefinitionEntity.getDescription());
		processStatus.setDefineId(definitionId);
		processStatus.setInstanceId(executionEntity.getProcessInstanceId());
		processStatus.setName(processInstanceName);
		processStatus.setBusinessKey(executionEntity.getBusinessKey());

		// The returned status gets the resolved DRAFT value. The PROCESS_STATUS variable gets the
		// config key itself, which is the form getUserTasks compares against.
		processStatus.setStatus(ConfigHelper.getConfig("PROCESS.STATUS.DRAFT"));
		runtimeService.setVariable(executionEntity.getProcessInstanceId(), "PROCESS_STATUS", "PROCESS.STATUS.DRAFT");

		ProcessDefinitionConfig definitionConfig = BpmConfigManager.get(definitionId);
		List<Task> tasks = taskService.createTaskQuery().processInstanceId(executionEntity.getProcessInstanceId())
				.list();
		// With exactly one open task, that task's non-empty extStatus replaces DRAFT. With
		// parallel tasks the status stays DRAFT. The task key must have a config entry, otherwise
		// getExtStatus is called on null.
		if (tasks.size() == 1) {
			String status = definitionConfig.getTaskConfigs().get(tasks.get(0)
					.getTaskDefinitionKey()).getExtStatus();
			if ((status != null) && (status.length() > 0)) {
				processStatus.setStatus(status);
			}
		}

		if ((tasks != null) && (tasks.size() > 0)) {
			setCurrentTasks(processStatus, tasks, definitionConfig);
		}

		// Variables come from the live execution here. Statuses built from history use
		// historyFacade.getVariables instead.
		processStatus.setVariables(executionEntity.getVariables());
		return processStatus;
	}

	/**
	 * A name and a business key are applied only when non-empty, and only with a non-empty
	 * processInstanceId. The status is read back even when nothing was changed.
	 */
	public ProcessStatus updateProcess(Map<String, Object> variables) {
		String processInstanceId = (String) variables.get("processInstanceId");
		String name = (String) variables.get("name");
		String businessKey = (String) variables.get("businessKey");
		if ((processInstanceId != null) && (processInstanceId.length() > 0)) {
			if ((name != null) && (name.length() > 0)) {
				runtimeService.setProcessInstanceName(processInstanceId, name);
			}
			if ((businessKey != null) && (businessKey.length() > 0)) {
				runtimeService.updateBusinessKey(processInstanceId, businessKey);
			}
		}
		return getProcessStatus(processInstanceId);
	}

	/**
	 * Suspends, then reports the fresh status, in which the suspend flag comes from the runtime
	 * instance.
	 */
	public ProcessStatus suspendProcess(String processInstanceId) {
		runtimeService.suspendProcessInstanceById(processInstanceId);
		return getProcessStatus(processInstanceId);
	}

	/**
	 * Reads the instance from history, so ended instances are reported too. When history returns
	 * null, status gives an empty ProcessStatus.
	 */
	public ProcessStatus getProcessStatus(String processInstanceId) {
		HistoricProcessInstance processInstance = historyFacade.getProcessinstance(processInstanceId);
		return status(processInstance);
	}

	/**
	 * Uses only the first historic instance returned for the key. An ended one goes to
	 * getFinishedStatus, which queries again. Returns null when the key matches nothing.
	 */
	public ProcessStatus getProcessStatusByBusinessKey(String businessDataId) {
		List<HistoricProcessInstance> processInstanceList = historyFacade.getHistoricProcessInstance(businessDataId);
		if (processInstanceList.size() > 0) {
			HistoricProcessInstance processInstance = processInstanceList.get(0);
			if (processInstance.getEndTime() != null) {
				return getFinishedStatus(businessDataId);
			}
			return status(processInstance);
		}
		return null;
	}

	/**
	 * Builds a short status without tasks, variables or description. The status value is always
	 * the resolved FINISHED config, because the end time is not checked here.
	 */
	public ProcessStatus getFinishedStatus(String businessDataId) {
		List<HistoricProcessInstance> pList = historyFacade.getHistoricProcessInstance(businessDataId);
		if (pList.size() > 0) {
			HistoricProcessInstance processInstance = pList.get(0);
			ProcessStatus status = new ProcessStatus();
			status.setBusinessKey(businessDataId);
			status.setDefineId(processInstance.getProcessDefinitionId());
			status.setName(processInstance.getName());
			status.setStartTime(processInstance.getStartTime());
			status.setEndTime(processInstance.getEndTime());
			status.setSuspend(false);
			status.setInstanceId(processInstance.getId());
			status.setStatus(ConfigHelper.getConfig("PROCESS.STATUS.FINISHED"));
			return status;
		}
		return null;
	}

	/**
	 * Works only for an open task. For a completed or unknown id, singleResult returns null and
	 * the chained getProcessInstanceId throws.
	 */
	public ProcessStatus getTaskStatus(String taskId) {
		String processInstanceId = taskService.createTaskQuery().taskId(taskId).singleResult()
				.getProcessInstanceId();

		return getProcessStatus(processInstanceId);
	}

	/**
	 * The definition's description is parsed as JSON into a TreeMap, so the keys come back sorted.
	 * Returns null when there is no description.
	 */
	public Map<String, Object> getBusinessInfo(String processInstanceId) {
		String definitionId = historyFacade.getProcessinstance(processInstanceId).getProcessDefinitionId();
		ProcessDefinitionEntity processDefinitionEntity = configFacade.getDefinitionEntity(definitionId);
		String desc = processDefinitionEntity.getDescription();
		if (desc != null) {
			return (Map<String, Object>) JsonUtils.toObject(desc, TreeMap.class);
		}
		return null;
	}

	// 参数带入NULL
	private ProcessStatus status(HistoricProcessInstance processInstance) {
		// A null instance gives an empty status, so callers such as retake can pass a missing
		// instance straight through. The suspend flag is set only when a runtime instance still
		// exists, and stays unset for ended ones.
		ProcessStatus processStatus = new ProcessStatus();
		if (processInstance == null) {
			return processStatus;
		}

		String definitionId = processInstance.getProcessDefinitionId();
		ProcessDefinitionEntity processDefinitionEntity = configFacade.getDefinitionEntity(processInstance
				.getProcessDefinitionId());
		processStatus.setDesc(processDefinitionEntity.getDescription());
		processStatus.setDefineId(definitionId);
		processStatus.setInstanceId(processInstance.getId());
		processStatus.setStartTime(processInstance.getStartTime());
		processStatus.setEndTime(processInstance.getEndTime());
		processStatus.setName(processInstance.getName());
		processStatus.setBusinessKey(processInstance.getBusinessKey());
		processStatus.setStarter(processInstance.getStartUserId());

		ProcessDefinitionConfig definitionConfig = BpmConfigManager.get(definitionId);

		setProcessStatus(processInstance, processStatus, definitionConfig);

		ProcessInstance processInstanceRuntime = runtimeService.createProcessInstanceQuery()
				.processInstanceId(processInstance.getId()).singleResult();
		if (processInstanceRuntime != null) {
			processStatus.setSuspend(processInstanceRuntime.isSuspended());
		}
		// Open tasks are queried again after setProcessStatus has queried them, and are enriched
		// by setCurrentTasks only when there are some.
		List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
		if (tasks.size() > 0) {
			setCurrentTasks(processStatus, tasks, definitionConfig);
		}

		processStatus.setVariables(historyFacade.getVariables(processInstance.getId()));

		return processStatus;
	}

	// 判断流程状态
	private void setProcessStatus(HistoricProcessInstance processInstance, ProcessStatus processStatus,
			ProcessDefinitionConfig definitionConfig) {
		// An ended instance is FINISHED. Otherwise the first open task's non-empty extStatus wins,
		// turned into BACK when checkBack finds the flow went backward. Without a configured
		// extStatus, the instance is DRAFT when history holds no task, or one task that is not the
		// single open task; anything else is RUNTIME. Example: one historic task with the same id
		// as the only open task gives RUNTIME.
		String status = null;
		if (processInstance.getEndTime() == null) {
			List<TaskVO> historicTasks = historyFacade.getTasks(processInstance.getId());
			List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();

			TaskConfigVO taskConfig = tasks.isEmpty() ? null : definitionConfig.getTaskConfigs().get(
					tasks.get(0).getTaskDefinitionKey());
			if ((taskConfig != null) && (taskConfig.getExtStatus() != null) && (taskConfig.getExtStatus().length() > 0)) {
				status = taskConfig.getExtStatus();
				if (checkBack(processInstance, definitionConfig, taskConfig)) {
					status = ConfigHelper.getConfig("PROCESS.STATUS.BACK");
				}
			} else if (historicTasks.size() <= 1 && !(historicTasks.size() == 1 && tasks.size() == 1
					&& historicTasks.get(0).getId().equals(tasks.get(0).getId()))) {
				// The DRAFT decision is also written into PROCESS_STATUS, so a later getUserTasks
				// filter sees it.
				status = ConfigHelper.getConfig("PROCESS.STATUS.DRAFT");
				runtimeService.setVariable(processInstance.getId(), "PROCESS_STATUS", "PROCESS.STATUS.DRAFT");
			} else {
				status = ConfigHelper.getConfig("PROCESS.STATUS.RUNTIME");
			}
		} else {
			status = ConfigHelper.getConfig("PROCESS.STATUS.FINISHED");
		}
		processStatus.setStatus(status);
	}

	// 判断流程是否被驳回
	private boolean checkBack(HistoricProcessInstance processInstance, ProcessDefinitionConfig definitionConfig,
			TaskConfigVO taskConfig) {
		// Compares the config order of the task returned by historyFacade.getPreTask with the
		// current task's order. Example: previous order 3, current order 2 gives true, and equal
		// orders give false. With no previous task the result is false. The previous task's key
		// must have a config entry.
		List<TaskVO> preTaskVOs = historyFacade.getPreTask(processInstance.getId());
		if (preTaskVOs.size() == 0) {
			return false;
		}
		int currentTaskOrder = taskConfig.getOrder();
		int historicOrder = definitionConfig.getTaskConfigs().get(
				preTaskVOs.get(0).getTaskDefinitionKey()).getOrder();
		if (historicOrder > currentTaskOrder) {
			return true;
		}
		return false;
	}

	private void setCurrentTasks(ProcessStatus processStatus, List<Task> tasks,
			ProcessDefinitionConfig definitionConfig) {
		// Each open task is copied into a TaskVO and given its form properties, its next-step
		// choices from getLeaveTransitions, its config, the assignee's real name when the user is
		// known, and the entrust entry keyed as taskKey:owner, such as "approve:u1".
		List<TaskVO> taskVOs = new ArrayList();
		for (Task task : tasks) {
			TaskVO taskVO = BeanTools.copyBean(task, TaskVO.class);
			taskVO.setTaskFormProperites(getFormProperties(task.getId()));
			taskVO.setLeaveTransitions(getLeaveTransitions(task));
			TaskConfigVO taskConfig = definitionConfig.getTaskConfigs().get(
					taskVO.getTaskDefinitionKey());
			taskVO.setTaskConfig(taskConfig);
			UserInfo user = BpmConfigManager.getUser(taskVO.getAssignee());
			if (user != null) {
				taskVO.setAssigneeName(user.getRealName());
			}
			taskVO.setTaskEntrust(definitionConfig.getEntrusts()
					.get(taskVO.getTaskDefinitionKey() + ":" + taskVO.getOwner()));
			taskVOs.add(taskVO);
		}
		processStatus.setCurrentTasks(taskVOs);
	}

	/**
	 * Expands the assignee spec in place. A null spec is left alone, "0" becomes every user id,
	 * and for role-type configs each role id is replaced by what getRole returns as that role's
	 * users, joined with commas. Other types keep their spec. Callers pass copies, because the
	 * spec is overwritten.
	 */
	private void setAssignee(TaskConfigVO taskConfig) {
		if (taskConfig.getAssignees() == null) {
			return;
		}
		if ("0".equals(taskConfig.getAssignees())) {
			taskConfig.setAssignees(BpmConfigManager.getAllUserIds());
			return;
		}

		if (TASK_ASSIGNEE_TYPE_ROLE.equals(taskConfig.getAssigneeType())) {
			String[] roles = taskConfig.getAssignees().split(",");
			StringBuffer sbf = new StringBuffer();
			for (int i = 0; i < roles.length; i++) {
				String roleId = roles[i];
				if ((roleId != null) && (roleId.equals("0"))) {
					continue;
				}
				sbf.append(BpmConfigManager.getRole(roleId).getUsers());
				if (i < roles.length - 1) {
					sbf.append(",");
				}
			}

			taskConfig.setAssignees(sbf.toString());
		}
	}

	/**
	 * Builds the candidate user list from the comma-separated assignees. Duplicates are dropped
	 * and unknown ids are skipped. A user whose lookup throws is printed and left out. Without
	 * assignees the list is left unset.
	 */
	private void setAssigneeList(TaskConfigVO taskConfig) {
		if (taskConfig.getAssignees() == null) {
			return;
		}
		String[] userId = taskConfig.getAssignees().split(",");

		// The remembered default is stored per current user and per business code.
		String jpql = "from DefaultUser du where du.user=?1 and du.businessCode=?2";

		// The business code is the key part of the definition id plus the task key: definition id
		// "leave:3:701" and task "approve" give "leave:approve".
		String businessCode = taskConfig.getDefinitionId().split(":")[0] + ":" + taskConfig.getKey();

		List<DefaultUser> duList = dao.find(jpql,
				new Object[] { BpmConfigManager.getCurrentUser().getId(), businessCode });

		DefaultUser defaultUser = null;
		if (duList.size() > 0) {
			defaultUser = duList.get(0);
		}

		// Duplicates are dropped through a HashSet, so the input order is lost. The sort below
		// sets the final order.
		Set<String> set = new HashSet(Arrays.asList(userId));

		String[] userIds = new String[set.size()];

		set.toArray(userIds);

		List<UserInfo> userInfoList = new ArrayList();
		for (int i = 0; i < userIds.length; i++) {
			try {
				if (BpmConfigManager.getUser(userIds[i]) != null) {
					UserInfo userInfo = BeanTools.copyBean(BpmConfigManager.getUser(userIds[i]),
							UserInfo.class);

					userInfoList.add(userInfo);

					// The user remembered as this step's default gets prior 0. The final order
					// then follows UserInfo's own compareTo.
					if ((defaultUser != null) && (userInfo.getId().equals(defaultUser.getDefaultUser()))) {
						userInfo.setPrior(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Collections.sort(userInfoList);

		taskConfig.setAssigneeList(userInfoList);
	}

	/**
	 * Lists where the task can go next, looking through a single following gateway to its
	 * branches. Each branch records its name, target key, target name and condition text. When the
	 * target has a task config, a copy of that config with resolved assignees is also attached.
	 * The current task's key must have a config entry.
	 */
	public List<TransitionVO> getLeaveTransitions(Task task) {
		List<TransitionVO> transitions = new ArrayList();

		ProcessDefinitionEntity processDefinition = configFacade.getDefinitionEntity(task.getProcessDefinitionId());
		ActivityImpl currentActivity = processDefinition.findActivity(task.getTaskDefinitionKey());
		ProcessDefinitionConfig processDefinitionConfig = BpmConfigManager.get(processDefinition.getId());

		List<PvmTransition> outTransitions = currentActivity.getOutgoingTransitions();
		if (outTransitions.size() == 1) {
			String type = (String) outTransitions.get(0).getDestination().getProperty("type");
			if (gateways.contains(type)) {
				outTransitions = outTransitions.get(0).getDestination().getOutgoingTransitions();
			}
		}
		for (PvmTransition transition : outTransitions) {
			TransitionVO transitionVO = new TransitionVO();
			String taskKey = transition.getDestination().getId();
			String transitionName = (String) transition.getProperty("name");
			if (transitionName != null) {
				transitionVO.setName(transitionName);
			}
			transitionVO.setTaskKey(taskKey);
			if (transition.getProperty("conditionText") != null) {
				transitionVO.setCondition((String) transition.getProperty("conditionText"));
			}
			String name = (String) transition.getDestination().getProperty("name");
			transitionVO.setDestination(name);
			TaskConfigVO taskConfigVo = processDefinitionConfig.getTaskConfigs().get(taskKey);
			if (taskConfigVo != null) {
				// Copied so the assignee rewrites below never touch the cached config shared by
				// other calls.
				TaskConfigVO taskConfig = BeanTools.copyBean(taskConfigVo, TaskConfigVO.class);
				int destTaskOrder = taskConfig.getOrder();
				int currentTaskOrder = processDefinitionConfig.getTaskConfigs().get(
						task.getTaskDefinitionKey()).getOrder();
				List<HistoricTaskInstance> historicTasks = historyFacade.getCompletedTask(
						task.getProcessInstanceId(), taskKey);
				// The target was already completed in this instance, so the spec is expanded. When
				// the target comes earlier in the order, the step counts as a return: assignees
				// narrow to the handler of historicTasks.get(0), and the transition is flagged
				// back. Example: current order 3, target order 1 gives back = true.
				if ((historicTasks != null) && (historicTasks.size() > 0)) {
					if ("0".equals(taskConfig.getAssignees())) {
						taskConfig.setAssignees(BpmConfigManager.getAllUserIds());
					} else {
						setAssignee(taskConfig);
					}
					if (destTaskOrder < currentTaskOrder) {
						String assignee = historicTasks.get(0).getAssignee();
						taskConfig.setAssignees(assignee);
						transitionVO.setBack(true);
					}
				} else if ("0".equals(taskConfig.getAssignees())) {
					taskConfig.setAssignees(BpmConfigManager.getAllUserIds());
				} else if (TASK_ASSIGNEE_TYPE_ROLE.equals(taskConfig.getAssigneeType())) {
					setAssignee(taskConfig);
				}

				// checkSameTask may still replace the assignees. Only then does setAssigneeList
				// build the user list, so the list reflects the final spec.
				checkSameTask(task.getProcessInstanceId(), taskConfig);

				setAssigneeList(taskConfig);

				transitionVO.setTaskConfig(taskConfig);
			}
			transitions.add(transitionVO);
		}
		return transitions;
	}

	private void checkSameTask(String processInstanceId, TaskConfigVO taskConfig) {
		// sameTaskMan names another task key whose past handler must also handle this step; null
		// or "0" means no such rule. When that task has no history yet, the assignees computed so
		// far stay.
		if ((taskConfig.getSameTaskMan() == null) || ("0".equals(taskConfig.getSameTaskMan()))) {
			return;
		}
		String sameTaskKey = taskConfig.getSameTaskMan();
		HistoricTaskInstance sameTask = historyFacade.getTask(processInstanceId, sameTaskKey);
		if (sameTask != null) {
			taskConfig.setAssignees(sameTask.getAssignee());
		}
	}

	public ProcessStatus retake(String processInstanceId) {
		// Pulls the flow back from the successor tasks to the previous user task, but only while
		// no successor has been completed. An ended or missing instance, or a current task not
		// directly preceded by a user task, returns the status unchanged.
		HistoricProcessInstance processInstance = historyFacade.getProcessinstance(processInstanceId);
		if ((processInstance == null) || (processInstance.getEndTime() != null)) {
			return status(processInstance);
		}

		// These historic variables are passed to each completion that routes back.
		Map<String, Object> variables = processInstance.getProcessVariables();

		ProcessDefinitionEntity processDefinition = configFacade
				.getDefinitionEntity(processInstance.getProcessDefinitionId());

		// Only the first open task is used to find the previous task, so there must be at least
		// one open task.
		List<Task> tasks = getTasks(processInstanceId);

		HistoricTaskInstance preTask = getPreTask(tasks.get(0), processDefinition);

		if (preTask == null) {
			return status(processInstance);
		}

		ActivityImpl preActivity = processDefinition.findActivity(preTask.getTaskDefinitionKey());
		List<PvmTransition> outTransitions = preActivity.getOutgoingTransitions();

		// Every branch is checked before any is pulled back, so a refusal changes nothing.
		for (PvmTransition outTransition : outTransitions) {
			List<HistoricTaskInstance> completedTasks = historyFacade.getCompletedTask(processInstanceId,
					outTransition.getDestination().getId());
			if (completedTasks.size() > 0) {
				log.warn("无效操作：流程取回失败。原因：下一环节任务已经处理。processInstance：" + processInstance.getName());
				return status(processInstance);
			}
		}

		for (PvmTransition outTransition : outTransitions) {
			ActivityImpl outActivity = (ActivityImpl) outTransition.getDestination();

			List<Task> outTasks = taskService.createTaskQuery().processInstanceId(processInstanceId)
					.taskDefinitionKey(outActivity.getId()).list();
			for (Task outTask : outTasks) {
				List<PvmTransition> oriPvmTransitionList = new ArrayList();

				// This is the activity's live list, so clearing it and adding the temporary
				// transition rewires the definition for every user until it is restored below.
				// The rewrite and restore run under the definition's monitor, as routing does.
				List<PvmTransition> pvmTransitionList = outActivity.getOutgoingTransitions();

				synchronized (processDefinition) {
					oriPvmTransitionList.addAll(pvmTransitionList);

					pvmTransitionList.clear();

					ActivityImpl preActivityImpl = processDefinition.findActivity(preTask
							.getTaskDefinitionKey());

					// The new transition is added to the list cleared just above. Completing the
					// successor therefore can only follow it back to the previous activity.
					TransitionImpl newTransition = outActivity.createOutgoingTransition();

					newTransition.setDestination(preActivityImpl);

					try {
						// The completion creates a task at the previous activity again. The
						// successor's history row is then deleted, so it does not show up as
						// handled.
						taskService.complete(outTask.getId(), variables);

						historyFacade.deleteHistoricTaskInstance(outTask.getId());
					} finally {
						// setDestination also registered the temporary transition as incoming on
						// the previous activity. It is removed here so the definition keeps no
						// trace of it, even when the completion throws.
						preActivity.getIncomingTransitions().remove(newTransition);

						List<PvmTransition> pvmTList = outActivity.getOutgoingTransitions();
						pvmTList.clear();

						pvmTransitionList.addAll(oriPvmTransitionList);
					}
				}
			}
			// Runs once for each outgoing transition and removes the previous task's history row,
			// so the retaken step appears never completed.
			historyFacade.deleteHistoricTaskInstance(preTask.getId());
		}

		return status(processInstance);
	}

	private HistoricTaskInstance getPreTask(Task currentTask, ProcessDefinitionEntity processDefinition) {
		// Follows only the first incoming transition of the current activity. When its source is a
		// user task, the historic task for that key is returned. For any other source, such as a
		// gateway or start event, it returns null. If that key ran several times,
		// historyFacade.getTask decides which run is returned.
		ActivityImpl currentActivity = processDefinition.findActivity(currentTask
				.getTaskDefinitionKey());
		List<PvmTransition> inTransitions = currentActivity.getIncomingTransitions();
		PvmTransition inTransition = inTransitions.get(0);
		ActivityImpl preActivity = (ActivityImpl) inTransition.getSource();
		ActivityBehavior activityBehavior = preActivity.getActivityBehavior();
		if (activityBehavior instanceof UserTaskActivityBehavior) {
			return historyFacade.getTask(currentTask.getProcessInstanceId(), ((UserTaskActivityBehavior) activityBehavior)
					.getTaskDefinition().getKey());
		}
		return null;
	}

	public void setProcessinstnaceBusinessKey(String processInstance, String businessKey) {
		runtimeService.updateBusinessKey(processInstance, businessKey);
	}

	public void setProcessinstanceName(String processinstanceId, String name) {
		runtimeService.setProcessInstanceName(processinstanceId, name);
	}

	public List<FormProperty> getFormProperties(String taskId) {

		TaskFormData formData = formService.getTaskFormData(taskId);
		return formData.getFormProperties();
	}

	public List<Task> getTasks(String processInstanceId) {
		return taskService.createTaskQuery().processInstanceId(processInstanceId).list();
	}

	/**
	 * Expects exactly one execution. With parallel branches the instance has several, and
	 * singleResult throws.
	 */
	public Map<String, Object> getProcessInstanceVariables(String processInstanceId) {
		return runtimeService.getVariables(runtimeService
				.createExecutionQuery().processInstanceId(processInstanceId).singleResult().getId());
	}

	/**
	 * Narrows the query to the execution waiting at activityId, which picks one execution when
	 * parallel branches exist.
	 */
	public Map<String, Object> getProcessInstanceVariables(String processInstanceId, String activityId) {
		return runtimeService.getVariables(runtimeService
				.createExecutionQuery().processInstanceId(processInstanceId).activityId(activityId).singleResult()
				.getId());
	}

	/**
	 * Assigns every open task whose name equals taskName exactly. Returns the id of the last
	 * match, or null when none matched.
	 */
	public String assigneeTask(String processInstanceId, String taskName, String userId) {
		String taskId = null;
		List<Task> tasks = getTasks(processInstanceId);
		for (Task task : tasks) {
			log.info("Following task is: taskID -" + task.getId() + " taskName -" + task.getName());

			if (task.getName().equals(taskName)) {
				taskService.setAssignee(task.getId(), userId);
				taskId = task.getId();
			}
		}

		return taskId;
	}

	/**
	 * A matching task takes the user id at its own position in the open-task list, so userIds
	 * needs an entry for every index up to the last match. Example: with tasks [X, Y] where only Y
	 * matches, Y gets userIds.get(1).
	 */
	public List<String> assigneeTask(String processInstanceId, String taskName, List<String> userIds) {
		List<String> taskIds = new ArrayList();
		List<Task> tasks = getTasks(processInstanceId);
		for (int i = 0; i < tasks.size(); i++) {
			Task task = tasks.get(i);
			log.info("Following task is: taskID -" + task.getId() + " taskName -" + task.getName());

			if (task.getName().equals(taskName)) {
				taskService.setAssignee(task.getId(), userIds.get(i));
				taskIds.add(task.getId());
			}

		}

		return taskIds;
	}

	/**
	 * The engine removes the runtime instance but keeps its history. deleteRedundancy therefore
	 * deletes history separately.
	 */
	public void forceStop(String instanceId, String deleteReason) {
		runtimeService.deleteProcessInstance(instanceId, deleteReason);
	}

	public void suspend(String instanceId) {
		runtimeService.suspendProcessInstanceById(instanceId);
	}

	/**
	 * Delegation in the engine keeps the owner and gives the task to userId until it is resolved.
	 */
	public void entrust(String taskId, String userId) {
		taskService.delegateTask(taskId, userId);
	}

	/**
	 * The engine throws when another user has already claimed the task.
	 */
	public void claimTask(String taskId, String userId) {
		taskService.claim(taskId, userId);
		log.info("claimTask: " + taskId + " userId :" + userId);
	}

	public Task getTask(String taskId) {
		return taskService.createTaskQuery().taskId(taskId).singleResult();
	}

	/**
	 * Completes the open task assigned to userId. When there is none, complete returns without
	 * doing anything.
	 */
	public void completeTaskByUserId(String assignee, String processInstanceId, String userId,
			Map<String, Object> variables) throws Exception {
		Task task = getTaskByUserId(userId, processInstanceId);
		complete(variables, task);
	}

	/**
	 * Returns the first open task in the instance whose assignee equals userId, or null.
	 */
	private Task getTaskByUserId(String userId, String processInstanceId) {
		List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
		for (Task task : tasks) {
			if (task.getAssignee().equals(userId)) {
				return task;
			}

		}
		return null;
	}

	/**
	 * Completes the current user's first open task in the instance and returns its id. Throws when
	 * that user has none.
	 */
	public String completeTask(String processInstanceId, Map<String, Object> variables) throws Exception {
		Task task = getCurrentUserTask(processInstanceId);
		if (task == null) {
			throw new RuntimeException("未找到待办任务!");
		}

		complete(variables, task);

		return task.getId();
	}

	/**
	 * Reads the control entries before cleanVariables removes them. reason is saved as the task
	 * description, nextActivity picks the branch, and nextReceivers decides who gets the new
	 * tasks. A null task is ignored.
	 */
	private void complete(Map<String, Object> variables, Task task) throws Exception {
		if (task == null) {
			return;
		}
		String taskReason = (String) variables.get("reason");
		if (taskReason != null) {
			task.setDescription(taskReason);
			taskService.saveTask(task);
		}
		String processInstanceId = task.getProcessInstanceId();
		String taskId = task.getId();

		String nextActivity = (String) variables.get("nextActivity");
		Object assigneeObj = variables.get("nextReceivers");

		cleanVariables(variables);

		// A blank receiver string counts as no receiver and falls to the end-event check.
		if ((assigneeObj != null) && (assigneeObj.toString().trim().length() > 0)) {
			if ((assigneeObj instanceof String)) {
				String assignee = (String) assigneeObj;
				taskService.setVariables(taskId, variables);
				executeTask(task, nextActivity);
				// singleResult expects exactly one open task after the completion. With none,
				// setTaskInfo receives null and does nothing.
				Task newTask = taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
				setTaskInfo(newTask, assignee);
				
			} else if ((assigneeObj instanceof List)) {
				List<String> assignees = (List) assigneeObj;
				int assigneeNum = assignees.size();
				// The receiver count is stored as the assignees variable before completion.
				// Example: three receivers set assignees to 3.
				variables.put("assignees", assigneeNum);
				taskService.setVariables(taskId, variables);
				executeTask(task, nextActivity);
				List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
				// New tasks and receivers are paired by position in query order, so there must be
				// at least as many receivers as new tasks.
				for (int i = 0; i < taskList.size(); i++) {
					Task newTask = taskList.get(i);
					String assignee = assignees.get(i);
					setTaskInfo(newTask, assignee);
				}
			}
		} else {
			// Without receivers, completion is allowed only toward an end event. Any other
			// destination throws before the task is touched.
			String destinationType = getDestinationType(task.getProcessDefinitionId(), nextActivity);
			if (!"endEvent".equals(destinationType)) {
				throw new RuntimeException("未指定任务节点的处理人【" + nextActivity + "】");
			}

			taskService.setVariables(taskId, variables);
			executeTask(task, nextActivity);
		}

		log.info("complete task is:" + taskId);
	}

	/**
	 * Scans the definition's top-level activities for nextActivity and returns its type property,
	 * such as "endEvent". Returns an empty string when no activity matches.
	 */
	private String getDestinationType(String processDefinitionId, String nextActivity) {
		ProcessDefinitionEntity definitionEntity = configFacade.getDefinitionEntity(processDefinitionId);
		List<ActivityImpl> allActivities = definitionEntity.getActivities();
		for (ActivityImpl activity : allActivities) {
			if (!(nextActivity.equals(activity.getId()))) {
				continue;
			}

			return activity.getProperty("type").toString();
		}

		return "";
	}

	/**
	 * The receiver always becomes owner. When an entrust is configured under taskKey:receiver, the
	 * entrusted user becomes assignee. Example: an entrust "approve:u1" pointing to u2 gives owner
	 * u1 and assignee u2.
	 */
	private void setTaskInfo(Task newTask, String assignee) {
		if (newTask == null) {
			return;
		}

		ProcessDefinitionConfig definitionConfig = BpmConfigManager.get(newTask.getProcessDefinitionId());

		TaskEntrustVO entrustVO = definitionConfig.getEntrusts().get(
				newTask.getTaskDefinitionKey() + ":" + assignee);
		if (entrustVO != null) {
			taskService.setAssignee(newTask.getId(), entrustVO.getAssignee());
		} else {
			taskService.setAssignee(newTask.getId(), assignee);
		}
		taskService.setOwner(newTask.getId(), assignee);
	}

	private void executeTask(Task task, String nextActivity) {
		// When the transition to nextActivity carries a condition, the engine evaluates conditions
		// against the variables just set. Otherwise the path is forced by rewriting the
		// transitions.
		boolean hasCondition = checkCondition(task, nextActivity);
		if (hasCondition) {
			String taskId = task.getId();
			taskService.complete(taskId);
		} else {
			limitTransitionCompleteTask(task, nextActivity);
		}
	}

	private boolean checkCondition(Task task, String nextActivity) {
		// Reports whether the transition from the task, or from a single following gateway, to
		// nextActivity has conditionText. Returns false when no transition leads there.
		boolean hasCondition = false;

		ProcessDefinitionEntity processDefinition = configFacade.getDefinitionEntity(task.getProcessDefinitionId());

		ActivityImpl currentActivity = processDefinition.findActivity(task.getTaskDefinitionKey());
		List<PvmTransition> leaveTransitions = currentActivity.getOutgoingTransitions();
		if (leaveTransitions.size() == 1) {
			String type = leaveTransitions.get(0).getDestination().getProperty("type").toString();
			if (gateways.contains(type)) {
				leaveTransitions = leaveTransitions.get(0).getDestination().getOutgoingTransitions();
			}
		}
		for (PvmTransition transition : leaveTransitions) {
			if (!(transition.getDestination().getId().equals(nextActivity))) {
				continue;
			}
			String expression = (String) transition.getProperty("conditionText");
			if (expression != null) {
				hasCondition = true;
			}

		}

		return hasCondition;
	}

	/**
	 * Forces the completion onto the transition toward nextActivity. It does this by emptying the
	 * live outgoing list, keeping only that transition, completing the task, and restoring the
	 * list in finally. Example: [A, B, C] with nextActivity B leaves [B] during completion and [B,
	 * A, C] afterwards. When none leads to nextActivity, it throws without completing, unless
	 * nextActivity is an end event.
	 */
	private void limitTransitionCompleteTask(Task task, String nextActivity) {
		String gatewayActivityId;
		List<PvmTransition> tempTransitions;
		ProcessDefinitionEntity processDefinition = configFacade.getDefinitionEntity(task.getProcessDefinitionId());

		ActivityImpl currentActivity = processDefinition.findActivity(task.getTaskDefinitionKey());

		List<PvmTransition> originalTransitions = currentActivity.getOutgoingTransitions();
		// The live definition lists are shared across callers, so the rewrite and restore run
		// under the definition's monitor, whichever list, the task's or a gateway's, is rewritten.
		synchronized (processDefinition) {
			tempTransitions = null;
			// The task itself has several transitions, so only those leading to nextActivity stay
			// on the live list.
			if (originalTransitions.size() > 1) {
				tempTransitions = new ArrayList();
				tempTransitions.addAll(originalTransitions);
				originalTransitions.clear();
				PvmTransition targetTransition = null;
				for (PvmTransition transition : tempTransitions) {
					if (!(transition.getDestination().getId().equals(nextActivity))) {
						continue;
					}
					targetTransition = transition;
					originalTransitions.add(targetTransition);
				}

				// Drops the target from the saved copy so the restore does not add it twice. With
				// no match this is remove(null), which removes nothing.
				tempTransitions.remove(targetTransition);
			} else if (originalTransitions.size() == 1) {
				String type = originalTransitions.get(0).getDestination().getProperty("type")
						.toString();
				if (gateways.contains(type)) {
					gatewayActivityId = originalTransitions.get(0).getDestination().getId();
					ActivityImpl gateWayActivity = processDefinition.findActivity(gatewayActivityId);
					originalTransitions = gateWayActivity.getOutgoingTransitions();

					tempTransitions = new ArrayList();
					tempTransitions.addAll(originalTransitions);
					originalTransitions.clear();

					PvmTransition targetTransition = null;
					for (PvmTransition transition : tempTransitions) {
						if (!(transition.getDestination().getId().equals(nextActivity))) {
							continue;
						}
						targetTransition = transition;
						originalTransitions.add(targetTransition);
					}

					tempTransitions.remove(targetTransition);
				}
			}
			try {
				// No transition leads to nextActivity: completing would end the execution here,
				// which only a completion toward an end event may do.
				if ((tempTransitions != null) && originalTransitions.isEmpty() && ((nextActivity == null)
						|| !"endEvent".equals(getDestinationType(task.getProcessDefinitionId(), nextActivity)))) {
					throw new RuntimeException("未找到流向任务节点【" + nextActivity + "】的连线");
				}
				taskService.complete(task.getId());
			} finally {
				if (tempTransitions != null) {
					originalTransitions.addAll(tempTransitions);
				}
			}
		}
	}

	/**
	 * Force-stops and deletes the history of instances that have no business key or whose business
	 * key starts with the generated-key prefix. Without a definition id, every running instance is
	 * checked.
	 */
	public void deleteRedundancy(Map<String, Object> params) {
		// Without processDefinitionId the query covers every running instance of every definition.
		String definitionId = (String) params.get("processDefinitionId");
		List<ProcessInstance> instanceList = null;

		if (definitionId != null) {
			instanceList = runtimeService.createProcessInstanceQuery().processDefinitionId(definitionId).list();
		} else {
			instanceList = runtimeService.createProcessInstanceQuery().list();
		}

		for (ProcessInstance processInstance : instanceList) {
			String businessKey = processInstance.getBusinessKey();
			if ((businessKey != null) && (!(businessKey.startsWith(defaultBusinessKey)))) {
				continue;
			}
			// The runtime instance is removed first with the reason "manage", and then
			// historyFacade.delete runs for the same id.
			forceStop(processInstance.getId(), "manage");
			historyFacade.delete(processInstance.getId());
		}
	}

	/**
	 * Returns the business keys of running instances of processKey in which userId holds an
	 * assigned task. Tasks of instances whose PROCESS_STATUS reads as the draft key are skipped.
	 * The tasks are read newest first, but the HashSet and the instance query do not keep that
	 * order.
	 */
	public List<String> getUserTasks(String userId, String processKey) {
		List<String> tasks = new ArrayList();
		List<Task> taskList = taskService.createTaskQuery().taskAssignee(userId).processDefinitionKey(processKey)
				.orderByTaskCreateTime().desc().list();

		Set<String> processInstanceIds = new HashSet();
		for (int i = 0; i < taskList.size(); i++) {
			Task task = taskList.get(i);
			if ("PROCESS.STATUS.DRAFT".equals(task.getProcessVariables().get("PROCESS_STATUS"))) {
				continue;
			}
			processInstanceIds.add(task.getProcessInstanceId());
		}
		// The engine refuses an empty id set: no pending work gives an empty list.
		if (processInstanceIds.isEmpty()) {
			return tasks;
		}

		List<ProcessInstance> processInstanceList = runtimeService.createProcessInstanceQuery()
				.processInstanceIds(processInstanceIds).list();
		for (Iterator iterator = processInstanceList.iterator(); iterator.hasNext();) {
			ProcessInstance processInstance = (ProcessInstance) iterator.next();
			tasks.add(processInstance.getBusinessKey());
		}
		return tasks;
	}

	/**
	 * Returns the first open task in the instance assigned to the current user, in the query's
	 * default order, or null.
	 */
	private Task getCurrentUserTask(String processInstanceId) {
		String currentUser = BpmConfigManager.getCurrentUser().getId();
		List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstanceId)
				.taskAssignee(currentUser).list();
		Task task = null;
		if (tasks.size() > 0) {
			task = tasks.get(0);
		}
		return task;
	}

	/**
	 * Computes the highlighted activity and flow ids the same way getImage does, and attaches them
	 * with the current status to a copy of the definition's BPMN model. Returns null when history
	 * does not know the instance.
	 */
	public BpmnModelVO getBpmnModel(String processInstanceId) {
		HistoricProcessInstance historicProcessinstance = historyFacade.getProcessinstance(processInstanceId);
		String processDefineId = null;
		if (historicProcessinstance == null) {
			return null;
		}
		processDefineId = historicProcessinstance.getProcessDefinitionId();

		List<HistoricActivityInstance> historicActivities = historyFacade.getActivities(processInstanceId);

		List<String> activityIds = getActivityIds(processInstanceId, historicProcessinstance, historicActivities);

		cleanList(activityIds);

		List<String> flows = getFlows(processDefineId, processInstanceId, historicActivities, activityIds);
		cleanList(flows);

		BpmnModel bpmnModel = configFacade.getBpmModel(processDefineId);
		BpmnModelVO bpmnModelVO = BeanTools.copyBean(bpmnModel, BpmnModelVO.class);
		bpmnModelVO.setActiveActivityIds(activityIds);
		bpmnModelVO.setFlows(flows);
		ProcessStatus processStatus = getProcessStatus(processInstanceId);
		bpmnModelVO.setProcessStatus(processStatus);
		return bpmnModelVO;
	}

	/**
	 * Same highlight computation as getBpmnModel, rendered to PNG bytes by the overload. Returns
	 * null when history does not know the instance.
	 */
	public byte[] getImage(String processInstanceId) {
		HistoricProcessInstance historicProcessinstance = historyFacade.getProcessinstance(processInstanceId);
		String processDefineId = null;
		if (historicProcessinstance == null) {
			return null;
		}
		processDefineId = historicProcessinstance.getProcessDefinitionId();

		List<HistoricActivityInstance> historicActivities = historyFacade.getActivities(processInstanceId);

		List<String> activityIds = getActivityIds(processInstanceId, historicProcessinstance, historicActivities);

		cleanList(activityIds);

		List<String> flows = getFlows(processDefineId, processInstanceId, historicActivities, activityIds);
		cleanList(flows);

		return getImage(processDefineId, processInstanceId, activityIds, flows);
	}

	/**
	 * Removes duplicates in place through a HashSet. The resulting order is the set's iteration
	 * order, not the original one.
	 */
	private void cleanList(List<String> list) {
		Set<String> activityIdSet = new HashSet();
		activityIdSet.addAll(list);
		list.clear();
		list.addAll(activityIdSet);
	}

	/**
	 * Collects the ids to highlight: historic activities without a task id, the keys of historic
	 * tasks from historyFacade, and the engine's active activity ids for a running instance. The
	 * historic record of the first active activity is appended to the caller's historicActivities
	 * list, so getFlows can also draw the edge into it.
	 */
	private List<String> getActivityIds(String processInstanceId,
			HistoricProcessInstance historicProcessinstance, List<HistoricActivityInstance> historicActivities) {
		List<String> activityIds = new ArrayList();
		for (HistoricActivityInstance activity : historicActivities) {
			if (activity.getTaskId() != null) {
				continue;
			}
			activityIds.add(activity.getActivityId());
		}

		activityIds.addAll(historyFacade.getTaskKeys(processInstanceId));

		if (historicProcessinstance.getEndTime() == null) {
			List<String> runtimeActivities = runtimeService.getActiveActivityIds(processInstanceId);
			if ((runtimeActivities != null) && (runtimeActivities.size() > 0)) {
				activityIds.addAll(runtimeActivities);
				historicActivities.add(historyFacade.getActivity(runtimeActivities.get(0)));
			}
		}
		return activityIds;
	}

	/**
	 * A transition counts as taken when the activity it leaves has ended, and an instance of its
	 * target started no earlier than that activity started and within 3000 ms of its end, before
	 * or after. Example: A ends at 12:00:00.500 and B starts at 12:00:01.200, a 700 ms gap, so the
	 * A→B flow is drawn. A B starting 5 s later is not matched to this A.
	 */
	private List<String> getFlows(String defineId, String processInstanceId,
			List<HistoricActivityInstance> historicActivities, List<String> activityIds) {
		List<String> flows = new ArrayList();
		ProcessDefinitionEntity def = configFacade.getDefinitionEntity(defineId);
		List<ActivityImpl> activitiList = def.getActivities();
		int i = 0;
		for (i = 0; i < historicActivities.size(); ++i) {
			HistoricActivityInstance actInstance = historicActivities.get(i);
			ActivityImpl activityImpl = findActivityImpl(activitiList, actInstance.getActivityId());
			if (activityImpl == null) {
				continue;
			}

			if (i == historicActivities.size()) {
				return flows;
			}
			List<PvmTransition> outgoingTransitions = activityImpl.getOutgoingTransitions();
			for (PvmTransition transition : outgoingTransitions) {
				String activityId = transition.getDestination().getId();
				if (!(activityIds.contains(activityId))) {
					continue;
				}
				for (HistoricActivityInstance destActivityInstance : historicActivities) {
					if ((!(destActivityInstance.getActivityId().equals(activityId)))
							|| ((destActivityInstance.getStartTime().getTime() < actInstance.getStartTime()
									.getTime()) || (actInstance.getEndTime() == null)) || (Math.abs(destActivityInstance
									.getStartTime().getTime() - actInstance.getEndTime().getTime()) >= 3000L)) {
						continue;
					}
					flows.add(transition.getId());
				}

			}

		}

		return flows;
	}

	/**
	 * Linear search by id over the definition's activities. Returns null when absent, and getFlows
	 * skips such entries.
	 */
	private ActivityImpl findActivityImpl(List<ActivityImpl> activitiList, String activitiId) {
		for (ActivityImpl activityImpl : activitiList) {
			String id = activityImpl.getId();
			if (id.equals(activitiId)) {
				return activityImpl;
			}
		}
		return null;
	}

	public byte[] getImage(String processDefineId, String processInstanceId, List<String> activeActivityIds,
			List<String> flows) {
		// Each flow's first waypoint is copied into the label location map of the model object
		// returned by getBpmModel, so flow labels are placed at the start of their flow.
		BpmnModel bpmnModel = configFacade.getBpmModel(processDefineId);
		Map<String, List<GraphicInfo>> map = bpmnModel.getFlowLocationMap();
		for (Map.Entry<String, List<GraphicInfo>> entry : map.entrySet()) {
			List<GraphicInfo> list = entry.getValue();
			bpmnModel.getLabelLocationMap().put(entry.getKey(), list.get(0));
		}

		// The generator reads engine settings through the thread-bound Context, so the
		// configuration is bound before generation and removed after it.
		Context.setProcessEngineConfiguration((ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration());
		DefaultProcessDiagramGenerator generator = new DefaultProcessDiagramGenerator();
		InputStream imageStream = generator.generateDiagram(bpmnModel, "png", activeActivityIds, flows,
				engine.getProcessEngineConfiguration().getActivityFontName(), engine.getProcessEngineConfiguration()
						.getLabelFontName(), engine.getProcessEngineConfiguration().getClassLoader(), 1.0D);
		Context.removeProcessEngineConfiguration();

		// The buffer is sized from available(). An IOException is printed, and the stream is
		// closed in finally either way.
		byte[] content = null;
		try {
			try {
				content = new byte[imageStream.available()];
				imageStream.read(content);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				imageStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	/**
	 * Setter injection. The public methods use these services and facades without null checks, so
	 * all of them must be set first.
	 */
	public void setRuntimeService(RuntimeService runtimeService) {
		this.runtimeService = runtimeService;
	}

	public void setIdentityService(IdentityService identityService) {
		this.identityService = identityService;
	}

	public void setEngine(ProcessEngine engine) {
		this.engine = engine;
	}

	public void setFormService(FormService formService) {
		this.formService = formService;
	}

	public void setHistoryFacade(BpmHistoryFacade historyFacade) {
		this.historyFacade = historyFacade;
	}

	public void setTaskService(TaskService taskService) {
		this.taskService = taskService;
	}

	public void setConfigFacade(BpmConfigFacade configFacade) {
		this.configFacade = configFacade;
	}

	public void setDao(DAO dao) {
		this.dao = dao;
	}

}
