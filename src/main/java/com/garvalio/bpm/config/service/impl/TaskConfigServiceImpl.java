/*
 * Reads and saves per-node settings of a process definition, combining stored TaskConfig rows, the
 * cached definition held by BpmConfigManager and the task list from the config facade. Form saves
 * copy parameters keyed by task key onto the node list, then convert and save them as entities.
 * List saves and copies save view objects directly. Each save path then asks BpmConfigManager to
 * refresh the definition so the engine sees the new settings. The DAO and the facade are injected
 * through setters and must both be set before use.
 */
package com.garvalio.bpm.config.service.impl;

import com.garvalio.bpm.config.BpmConfigManager;
import com.garvalio.bpm.config.ext.TaskConfig;
import com.garvalio.bpm.config.ext.TaskConfigVO;
import com.garvalio.bpm.config.service.ITaskConfigService;
import com.garvalio.bpm.core.BpmConfigFacade;
import com.garvalio.framework.persistent.DAO;
import com.garvalio.framework.persistent.QueryResult;
import com.garvalio.framework.util.BeanTools;
import com.garvalio.framework.util.PlatformTools;

import java.util.List;
import java.util.Map;

/**
 * 
 * 节点、流程配置实现类
 */
public class TaskConfigServiceImpl implements ITaskConfigService {
	
	DAO<TaskConfig> dao;
	
	BpmConfigFacade configFacade;
	
	public void setDao(DAO<TaskConfig> dao) {
		this.dao = dao;
	}

	public void setConfigFacade(BpmConfigFacade configFacade) {
		this.configFacade = configFacade;
	}



	@Override
	public QueryResult<TaskConfigVO> getTaskConfig(String defineId) {
		QueryResult<TaskConfigVO> result = new QueryResult<TaskConfigVO>();
		// This reads the definition cached in BpmConfigManager, not the database, and an empty
		// node list yields null instead of an empty result.
		List<TaskConfigVO> taskList = BpmConfigManager.get(defineId).getTaskConfigList();
		if(taskList == null || taskList.size() == 0){
			return null;
		}
		result.setData(taskList  );
		result.setTotal(taskList.size());
		return result;
	}

	/**
	 * 
	 * <p>方法说明: 读取任务配置列表显示到页面 </p>
	 * <p>返回值  : List<TaskConfigVO></p>
	 */
	@Override
	public List<TaskConfigVO> getTaskConfigList(String defineId){
		String jpql="from TaskConfig t where t.definitionId=?1 order by t.order asc";
		List<TaskConfig> list = dao.find(jpql,defineId);
		
		// The facade's task definitions are returned as they are when nothing is stored; otherwise
		// they only supply the multi-instance flag.
		List<TaskConfigVO> tasks = configFacade.getTaskDefinition(defineId).getData();
		if(list == null || list.isEmpty()){
			return tasks;
		}
		List<TaskConfigVO> taskList =  BeanTools.convert(list, TaskConfigVO.class);
		
		// Each stored row takes multiInstance from the definition node with the same key, and rows
		// with no matching node are left unchanged.
		for(TaskConfigVO task:tasks){
			for(TaskConfigVO t:taskList){
				if(t.getKey().equals(task.getKey())){
					t.setMultiInstance(task.isMultiInstance());
				}
			}
		}
	
		return taskList;
	}

	/** 
	 * <p>方法说明: 保存参数 </p>
	 * <p>返回值  : void</p>
	 */
	@Override
	public void saveTaskConfigs(Map<String, Object> param) {
		List<TaskConfig> taskList = convert(param);
		for(TaskConfig taskConfig:taskList){
			dao.save(taskConfig);
		}
		
		//同步刷新流程引擎里定义
		BpmConfigManager.updateDefinion(taskList.get(0).getDefinitionId());
	}

	private List<TaskConfig> convert(Map<String, Object> param) {
		System.out.println(param);
		String definitionId = (String)param.get("definitionId");
		// This uses the cached node configs first and falls back to the facade's definition, so a
		// form can be saved before anything was configured.
		QueryResult<TaskConfigVO>  tasks = getTaskConfig(definitionId);
		if(tasks == null){
			tasks = configFacade.getTaskDefinition(definitionId);
		}
		List<TaskConfigVO> queryTaskList = tasks.getData();
		for(TaskConfigVO taskConfig:queryTaskList){
			String key = taskConfig.getKey();
			// A field missing from the form sets that node's value to null, or to an empty string
			// for assignees, replacing the earlier value.
			taskConfig.setAssignees(getAssignees(param.get("assignees_"+key)));
			taskConfig.setAssigneeType((String)param.get("assigneeType_"+key));
			taskConfig.setUrl((String)param.get("url_"+key));
			taskConfig.setSameTaskMan((String)param.get("sameTaskMan_"+key));
			taskConfig.setExtStatus((String)param.get("extStatus_"+key));
		}
		
		return BeanTools.convert(queryTaskList , TaskConfig.class);
	}




	/** 
	* <p>方法说明: 得到多个值，如果list里是人员的化，则自动添加分割符 </p>
	* <p>返回值  : String</p>
	*/
	private String getAssignees(Object list) {
		StringBuffer assignees = new StringBuffer();
		// A list such as ["u1","u2"] is joined to "u1,u2" with no trailing comma, and any other
		// non-null value is returned through toString.
		if(list instanceof List){
			List<String> aList = (List<String>) list;
			for(int i=0;i<aList.size();i++){
				String assignee = aList.get(i);
				assignees.append(assignee);
				if(i<aList.size()-1){
					assignees.append(",");
				}
			}	
		}else{
			if(list != null){
				return list.toString();
			}
		}
		return assignees.toString();
	}

	/** 
	 * <p>方法说明: 页面确定配置后入口 </p>
	 * <p>返回值  : void</p>
	 */
	@Override
	public void saveTaskConfigs(List<TaskConfigVO> taskConfigs) {
		if(taskConfigs == null || taskConfigs.isEmpty()){
			return;
		}
		
		// The definition to refresh is taken from the first row, so all rows are expected to
		// belong to one definition.
		List<TaskConfig> taskList = BeanTools.convert(taskConfigs, TaskConfig.class);
		
		for(TaskConfig taskConfig : taskList){
			dao.save(taskConfig);
		}
		
		//同步刷新流程引擎里定义
		BpmConfigManager.updateDefinion(taskList.get(0).getDefinitionId());
	}
	
	/**
	 * 
	 * <p>方法说明: 配置复制功能 </p>
	 * <p>返回值  : void</p>
	 */
	@Override
	public void copyTaskConfigs(List<TaskConfigVO> taskConfigList,
			String definitionId) {
		if(taskConfigList == null || taskConfigList.isEmpty()){
			return;
		}
		
		for(TaskConfigVO taskConfig : taskConfigList){
			// The view objects passed in are modified in place, then saved through the list-based
			// save, which also refreshes the target definition.
			taskConfig.setId(PlatformTools.getID());
			taskConfig.setDefinitionId(definitionId);
		}
		
		saveTaskConfigs(taskConfigList);
	}
	
}
