package com.garvalio.bpm.runtime.service;

import com.garvalio.bpm.runtime.BpmnModelVO;
import com.garvalio.bpm.runtime.ProcessStatus;
import com.garvalio.bpm.runtime.ext.TaskVO;

import java.util.List;
import java.util.Map;

/**
 * Runtime operations of the process engine. Ids come in several kinds: business id or key, process
 * instance id, task id and process definition id. Each method names the kind it expects, and they
 * are not interchangeable.
 */
public interface IRuntimeService {

	/**
	 * 根据业务id获取流程实例id
	 * @param businessId
	 * @return
	 */
	String getProcessInstanceId(String businessId);

	/**
	 * 启动一个流程
	 * @param key
	 * @param variables
	 * @return
	 * @throws Exception 
	 */
	ProcessStatus startProcess(String key, Map<String, Object> variables) throws Exception;

	/**
	 * 根据id启动流程
	 * @param processDefinitionId
	 * @param variables
	 * @return
	 * @throws Exception 
	 */
	ProcessStatus startProcessById(String processDefinitionId, Map<String, Object> variables) throws Exception;

	/**
	 * 根据businessKey查询流程定义信息
	 * @param businessKey
	 * @return
	 */
	ProcessStatus getProcessStatusByBusinessKey(String businessKey);

	/**
	 * 获取自己配置的任务状态信息
	 * @param taskId
	 * @return
	 */
	ProcessStatus getTaskStatus(String taskId);

	/**
	 * 挂起流程
	 * @param id
	 * @return
	 */
	ProcessStatus suspendProcess(String id);

	/**
	 * 用户任务列表
	 * @param userId
	 * @return
	 */
	List<TaskVO> getTasks(String userId);

	/**
	 * 签收任务
	 * @param taskId
	 * @param userId
	 */
	void claimTask(String taskId, String userId);
	/**
	 * 任務配置
	 * @param taskId
	 * @param candidate
	 * @param oldUser
	 */
	void assigneeTask(String taskId,String candidate,String oldUser);

	/**
	 * 完成任务
	 * @param taskId
	 * @param userId
	 * @param opinion
	 * @param variables
	 */
	void completeTaskByUserId(String taskId,String userId, String opinion, Map<String, Object> variables) throws Exception;
	
	/**
	 *  流程多分支操作
	 * @param taskId
	 * @param litems
	 * @return
	 */
	public String completeTask(String taskId,Map<String, Object> litems) throws Exception ;

	/**
	 * 取回流程
	 * @param instanceId
	 */
	ProcessStatus retake(String instanceId);

	/**
	 * 获取流程图信息
	 * @param id
	 * @return
	 */
	byte[] getImage(String id);

	/**
	 * 委托任务
	 * @param taskId
	 * @param delegateUserId
	 */
	void entrust(String taskId, String delegateUserId);

	/**
	 * 改变任务
	 * @param processInstanceId
	 * @param taskDefinitionKey
	 * @param toUserId
	 * @return
	 */
	ProcessStatus changeTask(String processInstanceId, String taskDefinitionKey, String toUserId);
	
	/**
	 * There is no separate id parameter, so everything that identifies the process and the change
	 * travels inside the variables map.
	 */
	ProcessStatus updateProcess(Map<String,Object> variables);
	
	/**
	 * 获取流程实例当前待办的地址
	 * @param processInstanceId
	 * @return
	 */
	String getTodoUrl(String processInstanceId);

	/**
	 * 获取待办任务列表
	 * @param userId
	 * @return
	 */
	List<String> getUserTask(String userId);

	/**
	 * 发送审批延期消息
	 * @param processStatus
	 * @param taskKey
	 * @param defaultResult
	 */
	void checkDefault(ProcessStatus processStatus, String taskKey, Object defaultResult);

	/**
	 * 获取流程实例信息
	 * @param instanceId
	 * @return
	 */
	ProcessStatus getProcessStatus(String instanceId);

	/**
	 * 任务回调消息
	 * @param taskId
	 * @param variables
	 * @param processStatus
	 */
	void taskMessage(String taskId, Map<String, Object> variables, ProcessStatus processStatus);

	/**
	 * 获取流程的节点列表
	 * @param instanceId
	 * @return
	 */
	BpmnModelVO getBpmnModel(String instanceId);

	/**
	 * 关闭待办
	 * @param processInstanceId
	 */
	void closeTodo(String processInstanceId);

}
