/*
 * Reads and deletes Activiti history through a HistoryService that must be set before any call.
 * The methods query historic tasks, process instances, variables and activities by instance id,
 * node id, business key or activity id. They return either engine objects or VOs built by
 * BeanTools. Before several conversions a commons-beanutils DateConverter with a null default is
 * registered. That registry is global, so the setting stays in effect for later conversions in the
 * same class loader.
 */
package com.garvalio.bpm.core;

import com.garvalio.bpm.runtime.ext.ProcessInstanceVO;
import com.garvalio.bpm.runtime.ext.TaskVO;
import com.garvalio.framework.persistent.QueryResult;
import com.garvalio.framework.util.BeanTools;
import com.garvalio.framework.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricActivityInstanceQuery;
import org.activiti.engine.history.HistoricDetail;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.history.HistoricVariableInstance;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmHistoryFacade {
    static Logger log = LoggerFactory.getLogger(BpmHistoryFacade.class);

    HistoryService historyService;

    /********************************************************************************************************************
     * 流程历史操作
     *******************************************************************************************************************/

    public void setHistoryService(HistoryService historyService) {
        this.historyService = historyService;
    }

    /**
     * 通过节点ID获得节点
     *
     * @param processInstanceId 流程实例id
     * @param taskDefinitionKey 节点id
     * @return 当前节点的历史数据
     */
    public HistoricTaskInstance getTask(String processInstanceId, String taskDefinitionKey) {
        // Uses list() rather than singleResult(), so a node that ran several times, in a loop or
        // as multi-instance, yields the first row of an unordered result. Returns null when the
        // node never ran.
        List<HistoricTaskInstance> taskList = historyService.createHistoricTaskInstanceQuery()
                                                            .processInstanceId(processInstanceId)
                                                            .taskDefinitionKey(taskDefinitionKey)
                                                            .list();
        if (taskList.size() > 0) {
            return   taskList.get(0);
        }
        return  null;
    }
    
    /**
     * 通过任务ID获得历史任务
     *
     * @param taskId 任务id
     * @return 任务的历史数据
     */
    public HistoricTaskInstance getTask(String taskId) {
        // Returns null when no historic task has this id.
        return historyService.createHistoricTaskInstanceQuery()
                             .taskId(taskId)
                             .singleResult();
    }
    
    
    public List<HistoricProcessInstance>  getHistoricProcessInstance(String businessKey)
    {
    	 // Several instances can share one business key, so all of them are returned, in no
    	 // specified order.
    	 return historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(businessKey).list();
    	
    }


    /**
     * 获得当前正常流转的节点
     *
     * @param processInstanceId 流程实例id
     * @param taskDefinitionKey 节点id
     * @return 当前节点的历史数据
     */
    public List<HistoricTaskInstance> getCompletedTask(String processInstanceId, String taskDefinitionKey) {
        // Only finished tasks of the node are returned, one row per completion.
        return historyService.createHistoricTaskInstanceQuery()
                             .processInstanceId(processInstanceId)
                             .taskDefinitionKey(taskDefinitionKey)
                             .finished()
                             .list();
    }

    /**
     * 取得流程实例已完成的任务，按结束时间倒序
     *
     * @param processInstanceId 流程实例id
     * @return 已完成任务的历史数据
     */
    public List<TaskVO> getPreTask(String processInstanceId) {
        // The most recent completion comes first. No converter is registered here, so whatever a
        // previous call registered globally applies.
        List<HistoricTaskInstance> taskList = historyService.createHistoricTaskInstanceQuery()
                                                            .processInstanceId(processInstanceId)
                                                            .finished()
                                                            .orderByHistoricTaskInstanceEndTime()
                                                            .desc()
                                                            .list();
        return BeanTools.convert(taskList, TaskVO.class);
    }


    /**
     * 获得流程实例的所有任务，按结束时间倒序
     *
     * @param processInstanceId 流程实例id
     * @return 任务历史数据
     */
    public List<TaskVO> getTasks(String processInstanceId) {

        // Open tasks are included, and their end time is null.
        List<HistoricTaskInstance> taskList = historyService.createHistoricTaskInstanceQuery()
                                       .processInstanceId(processInstanceId)
                                       .orderByHistoricTaskInstanceEndTime()
                                       .desc()
                                       .list();
        // With a null default, the DateConverter returns null for a null value instead of
        // throwing.
        ConvertUtils.register(new DateConverter(null), Date.class);
        return BeanTools.convert(taskList, TaskVO.class);
    }
    
    public List<TaskVO> getTasks(String processInstanceId, String taskDefinitionKey) {

        // The earliest end comes first, the reverse of the order in getTasks(String).
        List<HistoricTaskInstance> taskList = historyService.createHistoricTaskInstanceQuery()
                                       .processInstanceId(processInstanceId).taskDefinitionKey(taskDefinitionKey)
                                       .orderByHistoricTaskInstanceEndTime()
                                       .asc()
                                       .list();
        // An open task has no end time, so the same null Date converter as in getTasks(String).
        ConvertUtils.register(new DateConverter(null), Date.class);
        return BeanTools.convert(taskList, TaskVO.class);
    }
    
    /**
     * 获得历史流程实例
     *
     * @param processInstanceId 流程实例id
     * @return 流程实例的历史数据
     */
    public HistoricProcessInstance getProcessinstance(String processInstanceId) {

        return historyService.createHistoricProcessInstanceQuery()
                                       .processInstanceId(processInstanceId).singleResult();
    }
    /**
     * 获得流程定义的所有流程实例数据
     *
     * @param params 查询参数(defineId、pageSize、pageIndex、name)
     * @return 当前流程定义的所有流程实例
     */
    public QueryResult<ProcessInstanceVO> getProcessinstances(Map<String,Object> params) {
    	QueryResult<ProcessInstanceVO> queryResult=new QueryResult<ProcessInstanceVO>();
    	// defineId is required, and a missing entry throws NullPointerException. As for paging,
    	// pageIndex 1 with pageSize 20 gives firstResult 20.
    	String defineId=params.get("defineId").toString();
    	long total=0;
    	int pageSize=Integer.parseInt(params.get("pageSize").toString());
		int pageIndex=Integer.parseInt(params.get("pageIndex").toString());
		int firstResult=pageIndex*pageSize;
		HistoricProcessInstanceQuery  instanceQuery=null;
		List<HistoricProcessInstance> processinstanceList=null;
		Object name=params.get("name");
		if (!StringUtils.isNull(name)) {
			name=name.toString().trim();
			// The trimmed text is wrapped in % wildcards and matched against the instance name,
			// newest start first.
			instanceQuery=historyService.createHistoricProcessInstanceQuery().processDefinitionId(defineId).processInstanceNameLike("%"+name+"%").orderByProcessInstanceStartTime().desc();
			processinstanceList=instanceQuery.listPage(firstResult,pageSize);
			total=instanceQuery.count(); 
			// The fallback depends on the total, not on the page. Only when no instance name
			// matches at all is the text tried as an exact business key, without wildcards.
			if(total==0){
				 instanceQuery= historyService.createHistoricProcessInstanceQuery().processDefinitionId(defineId).processInstanceBusinessKey((String)name).orderByProcessInstanceStartTime().desc();
				 processinstanceList=instanceQuery.listPage(firstResult,pageSize);
				 total=instanceQuery.count(); 
			}
		}
		else{
			instanceQuery=historyService.createHistoricProcessInstanceQuery().processDefinitionId(defineId).orderByProcessInstanceStartTime().desc();
			processinstanceList=instanceQuery.listPage(firstResult,pageSize);
			total=instanceQuery.count(); 
		}
    	// Instances that are still running have a null end time, which this converter lets through
    	// as null.
    	ConvertUtils.register(new DateConverter(null), Date.class);
    	List<ProcessInstanceVO> instanceVOList=BeanTools.convert(processinstanceList,ProcessInstanceVO.class);
    	queryResult.setData(instanceVOList);
    	queryResult.setTotal(total);
    	return queryResult;
    }

    /**
     * 获得某一流程实例的副本对象
     *
     * @param processInstanceId 流程实例id
     * @return 返回流程实例id所对应的副本数据
     */
    public Map<String, Object> getVariables(String processInstanceId) {
        Map<String, Object> variables = new HashMap<String, Object>();
        List<HistoricVariableInstance> variableList = historyService.createHistoricVariableInstanceQuery()
                                                                    .processInstanceId(processInstanceId)
                                                                    .list();
        // If two variable instances share a name, the one later in list order overwrites the
        // earlier one in the map.
        for (HistoricVariableInstance variable : variableList) {
            variables.put(variable.getVariableName(), variable.getValue());
        }
        return variables;
    }

    /**
     * 获得某一流程实例的副本活动对象
     *
     * @param processInstanceId 流程实例id
     * @return 返回流程实例id所对应的副本数据
     */
    public List<HistoricActivityInstance> getActivities(String processInstanceId) {
        // Sorted by earliest start, so the list follows the order in which activities were
        // entered.
        return historyService.createHistoricActivityInstanceQuery()
                             .processInstanceId(processInstanceId)
                             .orderByHistoricActivityInstanceStartTime()
                             .asc()
                             .list();
    }

    /**
     * 获得某一流程实例的某个活动的副本
     *
     * @param activityId 活动ID
     * @return 历史活动实例
     */
    public HistoricActivityInstance getActivity(String activityId) {
        // activityId is a node id from the definition and is not tied to one instance. The first
        // match from any instance can therefore come back, and null is returned when there is
        // none.
        List<HistoricActivityInstance> aList = historyService.createHistoricActivityInstanceQuery()
                                                             .activityId(activityId)
                                                             .list();
        if (aList != null && aList.size() > 0) {
            return aList.get(0);
        }
        return null;
    }

    /**
     * 获得某一流程实例已完成任务的key
     *
     * @param processInstanceId 流程实例id
     * @return 历史任务key
     */
    public List<String> getTaskKeys(String processInstanceId) {
        // A node completed several times appears once per completion, and the order is not
        // specified.
        List<HistoricTaskInstance> historicTasks = historyService.createHistoricTaskInstanceQuery()
                                                                 .processInstanceId(processInstanceId)
                                                                 .finished()
                                                                 .list();
        List<String> tasks = new ArrayList<String>();
        for (HistoricTaskInstance task : historicTasks) {
            tasks.add(task.getTaskDefinitionKey());
        }
        return tasks;
    }

    /**
     * 获取所有HistoricDetail对象
     *
     * @return 所有HistoricDetail对象
     */
    public List<HistoricDetail> getHistory() {
        // No filter is applied, so every historic detail of every instance is loaded.
        return historyService.createHistoricDetailQuery().list();
    }


    /**
     * 根据流程实例的ID删除历史信息
     *
     * @param processInstanceId 流程实例id
     */
    public void delete(String processInstanceId) {
        historyService.deleteHistoricProcessInstance(processInstanceId);
    }

    public void deleteHistoricTaskInstance(String taskId) {
        historyService.deleteHistoricTaskInstance(taskId);
    }
    

}
