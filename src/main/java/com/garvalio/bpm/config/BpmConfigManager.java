/*
 * Builds, caches and refreshes per-definition process configuration, and resolves users and roles.
 * get returns the cached ProcessDefinitionConfig for a definition id. On a miss, load assembles
 * one from the definition entity, the task configs with their assignee users resolved, the message
 * configs and the entrust configs, and stores it in BpmCache. updateDefinion rebuilds the entry
 * and replaces it. copyTaskConfig carries task, message and entrust settings over from the
 * previous definition of a key to a newly deployed one.
 */
package com.garvalio.bpm.config;

import static com.garvalio.bpm.common.Constants.MESSAGE_TYPE_1;
import static com.garvalio.bpm.common.Constants.MESSAGE_TYPE_2;

import com.garvalio.bpm.config.cache.BpmCache;
import com.garvalio.bpm.config.cache.IBpmUser;
import com.garvalio.bpm.config.definition.ProcessDefinitionConfig;
import com.garvalio.bpm.config.ext.MessageConfig;
import com.garvalio.bpm.config.ext.TaskConfigVO;
import com.garvalio.bpm.config.ext.TaskEntrustVO;
import com.garvalio.bpm.config.service.IEntrustService;
import com.garvalio.bpm.config.service.IMessageConfigService;
import com.garvalio.bpm.config.service.ITaskConfigService;
import com.garvalio.bpm.core.BpmConfigFacade;
import com.garvalio.bpm.runtime.ext.RoleInfo;
import com.garvalio.bpm.runtime.ext.UserInfo;
import com.garvalio.framework.configure.ConfigHelper;
import com.garvalio.framework.container.AppContainer;
import com.garvalio.framework.util.PlatformTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.springframework.beans.BeanUtils;

public class BpmConfigManager {
	/**
	 * The service beans are fetched once, at class initialisation, so the container must be ready
	 * before this class is first used.
	 */
	static ITaskConfigService  taskConfigService=AppContainer.getBean(ITaskConfigService.class);
	static IEntrustService entrustService = AppContainer.getBean(IEntrustService.class);
	static BpmConfigFacade configFacade = AppContainer.getBean(BpmConfigFacade.class);
	static IMessageConfigService messageConfigService = AppContainer.getBean(IMessageConfigService.class);
	/**
	 * Stays null unless the container holds a bean named bpmUser. The user and role lookups other
	 * than getCurrentUser then fall back to BpmCache.
	 */
	static IBpmUser bpmUser=null;
	static{
		if(AppContainer.getBean("bpmUser")!=null){
			bpmUser=(IBpmUser) AppContainer.getBean("bpmUser");
		}
	}
	public static ProcessDefinitionConfig get(String defineId){
		ProcessDefinitionConfig definition = BpmCache.get(defineId);
		// A null from BpmCache counts as a miss, and the freshly loaded config is stored so later
		// calls skip the services.
		if(definition==null){
			definition = load(defineId);
			BpmCache.set(definition);
		}
		return definition;
	}
	
	public static UserInfo getUser(String userId){
		if(bpmUser!=null){
			return bpmUser.getUser(userId);
		}
		return BpmCache.getUser(userId);
	}
	
	public static RoleInfo getRole(String roleId){
		if(bpmUser!=null){
			return bpmUser.getRole(roleId);
		}
		return BpmCache.getRole(roleId);
	}
	
	/**
	 * 得到所有账号集合
	 * @return
	 */
	public static List<UserInfo> getAllUser(){
		if(bpmUser!=null){
			return bpmUser.getAllUser();
		}
		return BpmCache.getAllUser();
	}
	
	/**
	 * 得到所有账号集合,拼接形式
	 * @return
	 */
	public static String getAllUserIds(){
		// A comma follows each id: ids a and b give "a,b,", and an empty list gives an empty
		// string.
		StringBuffer sbf=new StringBuffer();
		List<UserInfo> userList=null;
		if(bpmUser!=null){
			userList=bpmUser.getAllUser();
		}else{
			userList=BpmCache.getAllUser();
		}
		for(UserInfo u:userList){
			sbf.append(u.getId()).append(",");
		}
		return sbf.toString();
	}
	
	/**
	 * 得到所有角色集合
	 * @return
	 */
	public static List<RoleInfo> getAllRole(){
		if(bpmUser!=null){
			return bpmUser.getAllRole();
		}
		return BpmCache.getAllRole();
	}
	
	/**
	 * 得到当前登录用用户
	 * @return
	 */
	public static UserInfo getCurrentUser(){
		// Requires the bpmUser bean, because unlike the other lookups there is no BpmCache
		// fallback here.
		return bpmUser.getCurrentUser();
	}
	
	private static ProcessDefinitionConfig load(String definitionId) {
		ProcessDefinitionConfig definition = new ProcessDefinitionConfig();
		definition.setDefineId(definitionId);
		definition.setProcessDefinitionEntity(configFacade.getDefinitionEntity(definitionId));
		List<TaskConfigVO> taskList = taskConfigService.getTaskConfigList(definitionId);
		definition.setTaskConfigList(taskList);
		// getTaskMap sets each task's assignee list on the same VO objects, so the entries in
		// taskList are updated too.
		Map<String, TaskConfigVO> taskConfigMap = getTaskMap(taskList);
		definition.setTaskConfigs(taskConfigMap);
		Map<String, List<MessageConfig>> taskMessageConfigs = getMessageMap(definitionId,taskList,MESSAGE_TYPE_1);
		definition.setTaskMessageConfigs(taskMessageConfigs);
		Map<String, TaskEntrustVO> entrusts = getEntrustMap(entrustService.getEntrustList(definitionId));
		definition.setEntrusts(entrusts);
		return definition;
	}
	
	@SuppressWarnings("unused")
	private static Map<String, List<MessageConfig>> getMessageMap(
			String definitionId,List<TaskConfigVO> taskList, String type) {
		Map<String, List<MessageConfig>> messageConfigMaps = new TreeMap<String, List<MessageConfig>>();
		// When PROCESS.MSG.TYPE equals "2", the map has one entry keyed by the definition id that
		// holds all its messages. Otherwise it has one entry per task key.
		String messageType = ConfigHelper.getConfig("PROCESS.MSG.TYPE");
		if(MESSAGE_TYPE_2.equals(messageType)){
			List<MessageConfig> messageList = messageConfigService.getMessageConfigList(definitionId);
			messageConfigMaps.put(definitionId, messageList);
		}else{
			for(TaskConfigVO taskVO:taskList){
				String taskKey = taskVO.getKey();
				List<MessageConfig> messageList = messageConfigService.getMessageList(taskKey,definitionId);
				messageConfigMaps.put(taskKey, messageList);
			}
		}
		
		return messageConfigMaps;	
	}

	/**
	 * 获取委托配置，以"任务key:委托人"为键
	 * @param entrustList
	 * @return
	 */
	private static Map<String, TaskEntrustVO> getEntrustMap(List<TaskEntrustVO> entrustList) {
		Map<String, TaskEntrustVO> entrustMap = new HashMap<String, TaskEntrustVO>();
		if (entrustList == null)
			return entrustMap;
		for (TaskEntrustVO entrustVO : entrustList) {
			// The key joins task key and entruster with a colon: task approve and entruster u1
			// give "approve:u1". A later entry for the same pair replaces the earlier one.
			String key = entrustVO.getTaskKey() + ":" + entrustVO.getEntruster();
			entrustMap.put(key, entrustVO);
		}
		return entrustMap;
	}
	
	private static Map<String, TaskConfigVO> getTaskMap(
			List<TaskConfigVO> taskConfigList) {
		Map<String, TaskConfigVO> taskMap = new HashMap<String, TaskConfigVO>();
		if(taskConfigList==null)return taskMap;
		for(TaskConfigVO taskVO : taskConfigList){
			String assignees = taskVO.getAssignees();
			// assignees is a comma-separated list of user ids, so "u1,u2" yields two lookups. A
			// lookup that throws is printed and skipped, while one that returns null still adds
			// null to the list.
			if(assignees!=null && assignees.length()>0){
				List<UserInfo> userInfoList = new ArrayList<UserInfo>();
				String[] userIds = assignees.split(",");
				for(int i=0;i<userIds.length;i++){
					try {
						UserInfo userInfo = getUser(userIds[i]);
						userInfoList.add(userInfo);
					} catch (Exception e) {e.printStackTrace();}
				}
				taskVO.setAssigneeList(userInfoList);
			}
			// Tasks with a duplicate key overwrite earlier ones in this map, while taskConfigList
			// keeps them all.
			taskMap.put(taskVO.getKey(), taskVO);
		}
		return taskMap;
	}

	public static void updateDefinion(String defineId){
		// Reloads without checking the cache, so edited settings appear on the next get.
		ProcessDefinitionConfig definition = load(defineId);
		BpmCache.replace(definition);
	}
	
	/**
	 * 复制流程定义配置信息方法（包含获取配置信息方法）
	 * @param deploymentId 流程部署的Id
	 */
	public static void copyTaskConfig(String deploymentId) throws Exception{
	    ProcessDefinitionEntity latestProcessDefine = configFacade.getDefinitionEntityByDeployId(deploymentId);
	    String key = latestProcessDefine.getKey();
	    ProcessDefinitionEntity secondLatestProcessDefine = configFacade.getSecondLatestDefinitionEntity(key);
	    // If there is no earlier definition of this key, there is nothing to copy.
	    if(secondLatestProcessDefine==null) return;
	    // Going through get loads and caches the new definition, so setData rewrites those cached
	    // task VOs in place.
	    List<TaskConfigVO> taskList = get(latestProcessDefine.getId()).getTaskConfigList();
	    List<TaskConfigVO> taskConfigList = taskConfigService.getTaskConfigList(secondLatestProcessDefine.getId());
	    if(taskConfigList!=null){
	    	setData(taskList,taskConfigList);
	    	taskConfigService.copyTaskConfigs(taskList, latestProcessDefine.getId());
	            for(TaskConfigVO taskConfig:taskConfigList){
	    			// Messages are read per task key of the old definition and copied to the new
	    			// id. Tasks without messages are skipped.
	    			List<MessageConfig> messageConfigList = messageConfigService.getMessageList(taskConfig.getKey(), secondLatestProcessDefine.getId());
	    			if(messageConfigList!=null && !messageConfigList.isEmpty()){
	    				messageConfigService.copyMessageConfigs(messageConfigList,latestProcessDefine.getId());
	    			}
	            }
	    	// Entrusts belong to the whole definition, so they are copied once.
	    	List<TaskEntrustVO> taskEntrustList = entrustService.getEntrustList(secondLatestProcessDefine.getId());
	    	if(taskEntrustList!=null && !taskEntrustList.isEmpty()){
	    		entrustService.copyEntrustConfigs(taskEntrustList,latestProcessDefine.getId());
	    	}
	    }
	}
	
	
	private static  void setData(List<TaskConfigVO> newList, List<TaskConfigVO> dataList) throws Exception {
		for(TaskConfigVO newTask : newList){
			for(TaskConfigVO dataTask : dataList){
				// Tasks are matched by key, and the first old task with the same key supplies all
				// properties. A fresh id from PlatformTools then replaces the copied id. New tasks
				// with no match keep their loaded values.
				if(newTask.getKey().equals(dataTask.getKey())){
					BeanUtils.copyProperties(dataTask, newTask);
					newTask.setId(PlatformTools.getID());
					break;
				}
			}
		}
	}
}
