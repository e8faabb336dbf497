/*
 * Exposes the workflow runtime over HTTP under /bpm. Handlers read path variables or a request
 * map, turn ids into strings with nvl, drop empty entries with clean, and pass the work to the
 * single IRuntimeService held in bpmService. The combined process endpoint looks up an instance by
 * business key and starts one only when none exists, then fills in a missing starter and may send
 * task messages depending on configuration. Task completion runs complete, status lookup, default
 * check and messaging in that order. Claim, reassign and delegate reply with a configured success
 * message as UTF-8 bytes, formatted with the elapsed milliseconds.
 */
package com.garvalio.bpm.services.runtime;

import static com.garvalio.bpm.common.Constants.MESSAGE_TYPE_2;

import com.garvalio.bpm.config.BpmConfigManager;
import com.garvalio.bpm.runtime.BpmnModelVO;
import com.garvalio.bpm.runtime.ProcessStatus;
import com.garvalio.bpm.runtime.ext.TaskVO;
import com.garvalio.bpm.runtime.service.IRuntimeService;
import com.garvalio.framework.annotation.RestDesc;
import com.garvalio.framework.configure.ConfigHelper;
import com.garvalio.framework.container.AppContainer;
import com.garvalio.framework.persistent.QueryResult;
import com.garvalio.framework.util.PlatformTools;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/bpm")
@RestController
public class RuntimeController {

	/**
	 * Fetched from AppContainer when the field is initialised, so the IRuntimeService bean must
	 * already be registered when this controller is constructed; every handler shares this
	 * instance.
	 */
	IRuntimeService bpmService = AppContainer.getBean(IRuntimeService.class);

	@RequestMapping(value = "/id", method = RequestMethod.GET)
	public String getId() {
		return PlatformTools.getID();
	}

	@RequestMapping(value = "/process", method = RequestMethod.POST)
	public ProcessStatus process(@RequestBody Map<String, Object> param) throws Exception {
		// 流程实例状态
		ProcessStatus processStatus = null;
		// 获取业务主键（业务系统表id）
		// 判断该流程实例是否存在，如不存在则启动流程
		String businessDataId = (String) param.get("businessKey");
		// 先尝试直接查询流程，如果查到的话就直接使用
		processStatus = bpmService.getProcessStatusByBusinessKey(businessDataId);
		// When no instance is tied to the business key, one is started from processKey. The
		// variables are the whole cleaned request map, so businessKey and processKey themselves
		// are included whenever they are non-empty.
		if (processStatus == null) {
			// 获取流程key
			String definitionKey = nvl(param.get("processKey"));
			// 获取表单变量
			Map<String, Object> variables = clean(param);
			// 根据流程key启动流程
			processStatus = bpmService.startProcess(definitionKey, variables);
		}
		// Covers both the found status and the newly started one. The current user's id is set
		// before taskMessage is called, so that call receives a status with a starter.
		if (StringUtils.isBlank(processStatus.getStarter())) {
			processStatus.setStarter(BpmConfigManager.getCurrentUser().getId());
		}
		// Messages are skipped only when PROCESS.MSG.TYPE equals MESSAGE_TYPE_2; a missing (null)
		// setting is not equal, so messages are sent. An empty previous-task id is passed because
		// no task was completed here.
		if (!MESSAGE_TYPE_2.equals(ConfigHelper.getConfig("PROCESS.MSG.TYPE"))) {
			// 发送任务消息
			bpmService.taskMessage("", param, processStatus);
		}
		return processStatus;
	}

	/**
	 * params：1、流程实例ID<br>
	 *      2、下一环节<br>
	 *      3、下一环节接收人<br>
	 * return：ProcessStatus<br>
	 */
	@RestDesc(value = "完成指定的任务", params = "Map<String, Object>:包括流程实例id【PROCESS_INSTANCE_ID】，下一任务接收人")
	@RequestMapping(value = "/tasks/complete", method = RequestMethod.POST)
	public ProcessStatus completeTask(@RequestBody Map<String, Object> param) throws Exception {
		ProcessStatus processStatus = null;
		// Read from the raw map, not the cleaned copy, so an empty string still reaches
		// checkDefault; the cast requires the value to be a String or absent.
		String nextActivity = (String) param.get("nextActivity");
		Object assigneeObj = param.get("nextReceivers");
		String processInstanceId = nvl(param.get("processInstanceId"));
		// Every non-empty entry, including processInstanceId, nextActivity and nextReceivers, is
		// also handed to completeTask as a variable.
		Map<String, Object> variables = clean(param);
		// The returned id of the finished task is later given to taskMessage as the previous task.
		String preTaskId = bpmService.completeTask(processInstanceId, variables);
		// Status is fetched only after completion, so checkDefault and taskMessage see the
		// instance state that follows the completed task.
		processStatus = bpmService.getProcessStatus(processInstanceId);
		bpmService.checkDefault(processStatus, nextActivity, assigneeObj);
		bpmService.taskMessage(preTaskId, param, processStatus);
		return processStatus;
	}

	/**
	 * 根据流程key启动流程
	 */
	@RequestMapping(value = "/process/start", method = RequestMethod.POST)
	public ProcessStatus startProcess(@RequestBody Map<String, Object> param) throws Exception {
		// 流程key
		String definitionKey = nvl(param.get("processKey"));
		// 获取表单变量
		Map<String, Object> variables = clean(param);
		// 根据流程key启动流程
		return bpmService.startProcess(definitionKey, variables);
	}

	/**
	 * 根据流程定义ID启动流程实例
	 */
	@RequestMapping(value = "/process/id", method = RequestMethod.POST)
	public ProcessStatus startProcessById(@RequestBody Map<String, Object> param) throws Exception {
		// Same flow as startProcess, but the process is chosen by definition id instead of key.
		String definitionId = nvl(param.get("processDefinitionId"));
		// 获取表单变量
		Map<String, Object> variables = clean(param);
		// 根据流程定义ID启动流程
		return bpmService.startProcessById(definitionId, variables);
	}
	
	/**
	 * 根据流程实例ID获取待办任务地址
	 */
	@RequestMapping(value = "/todoUrl/{processInstanceId}", method = RequestMethod.POST)
	public String todoUrl(@PathVariable String processInstanceId) {
		return bpmService.getTodoUrl(processInstanceId);
	}

	/**
	 * 更新流程变量
	 */
	@RequestMapping(value = "/process", method = RequestMethod.PUT)
	public ProcessStatus updateProcess(@RequestBody Map<String, Object> param) {
		// No instance id is extracted here, so whatever identifies the process must be among the
		// non-empty entries of the body.
		Map<String, Object> variables = clean(param);
		return bpmService.updateProcess(variables);
	}

	/**
	 * 根据任务id获取任务状态
	 */
	@RequestMapping(value = "/tasks/status/{taskId}", method = RequestMethod.GET)
	public ProcessStatus getTaskStatus(@PathVariable String taskId) {
		return bpmService.getTaskStatus(taskId);
	}

	/**
	 * 根据流程实例id获取流程状态
	 */
	@RequestMapping(value = "/status/{processInstanceId}", method = RequestMethod.GET)
	public ProcessStatus getProcessStatus(@PathVariable String processInstanceId) {
		return bpmService.getProcessStatus(processInstanceId);
	}

	@RequestMapping(value = "/process/suspend/{processInstanceId}", method = RequestMethod.GET)
	public ProcessStatus suspendProcess(@PathVariable String processInstanceId) {
		return bpmService.suspendProcess(processInstanceId);
	}

	/**
	 * 获取流程实例的审批记录
	 */
	@RequestMapping(value = "/log/{processInstanceId}", method = RequestMethod.GET)
	public QueryResult<TaskVO> getProcessLog(@PathVariable String processInstanceId) {
		// No paging is done: total is simply the size of the full list, for example 3 tasks give
		// total 3.
		List<TaskVO> tasks = bpmService.getTasks(processInstanceId);
		QueryResult<TaskVO> queryResult = new QueryResult<TaskVO>();
		queryResult.setData(tasks);
		queryResult.setTotal(tasks.size());
		return queryResult;
	}

	/**
	 * The message reports the time since startTime, when the request began.
	 */
	private byte[] success(long startTime) {
		try {
			// The configured message is a format template with the elapsed milliseconds as its
			// only argument; a start time of 1000 and a current time of 1250 give 250.
			String msg = String.format(ConfigHelper.getConfig("CONTROLLER.SUCCESS.MESSAGE"), (System.currentTimeMillis() - startTime));
			return msg.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if UTF-8 is unsupported; it returns the unformatted template in the
		// platform default charset.
		return ConfigHelper.getConfig("CONTROLLER.SUCCESS.MESSAGE").getBytes();
	}

	/**
	 * 任务认领
	 */
	@RequestMapping(value = "/tasks/claim", method = RequestMethod.POST)
	public byte[] claimTask(@RequestParam Map<String, Object> param) {
		// Unlike most handlers, this one binds request parameters (@RequestParam) rather than a
		// JSON body.
		long startTime = System.currentTimeMillis();
		String taskId = nvl(param.get("taskId"));
		String userId = nvl(param.get("claimUserId"));
		bpmService.claimTask(taskId, userId);
		return success(startTime);
	}

	/**
	 * Maps null to null and any other value to its toString, so a numeric id 42 becomes "42".
	 */
	private static String nvl(Object obj) {
		if (obj != null) {
			return obj.toString();
		}
		return null;
	}

	/**
	 * 任务转办
	 */
	@RequestMapping(value = "/tasks/assignee", method = RequestMethod.POST)
	public byte[] assigneeTask(@RequestBody Map<String, Object> param) {
		// The task is picked by instance id and task name, and claimUserId is passed as the new
		// assignee.
		long startTime = System.currentTimeMillis();
		String processInstanceId = nvl(param.get("processInstanceId"));
		String taskName =nvl(param.get("taskName"));
		String userId = nvl(param.get("claimUserId"));
		bpmService.assigneeTask(processInstanceId, taskName, userId);
		return success(startTime);
	}

	/**
	 * Builds a new HashMap and leaves the input untouched. It keeps entries whose value is
	 * non-null and whose toString is non-empty: {a:"", b:null, c:0} keeps only c, while " " is
	 * kept because its length is 1.
	 */
	private Map<String, Object> clean(Map<String, Object> param) {
		Map<String, Object> newParams = new HashMap<String, Object>();
		Iterator<String> it = param.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			//去掉值为空的数据
			if (param.get(key) != null && param.get(key).toString().length() > 0) {
				newParams.put(key, param.get(key));
			}
		}
		return newParams;
	}

	/**
	 * 取回流程
	 */
	@RestDesc(value = "取回流程", params = "processInstanceId:流程实例id")
	@RequestMapping(value = "/process/retake/{processInstanceId}", method = RequestMethod.GET)
	public ProcessStatus retake(@PathVariable String processInstanceId) {
		return bpmService.retake(processInstanceId);
	}
	
	/**
	 * 返回指定流程实例的流程图
	 */
	@RestDesc(value = "指定流程实例的流程图", params = "processInstanceId:流程实例id")
	@RequestMapping(value = "/image/{processInstanceId}", method = RequestMethod.GET)
	public byte[] processImage(@PathVariable String processInstanceId) {
		return bpmService.getImage(processInstanceId);
	}

	/**
	 * 委托，此处不做处理，直接返回成功信息
	 */
	@RestDesc(value = "委托", params = "processInstanceId:流程实例id")
	@RequestMapping(value = "/entrust", method = RequestMethod.PUT)
	public byte[] entrust(@RequestBody Map<String, Object> param) {
		// The body is ignored and the current time is passed as the start, so the reported elapsed
		// time is about 0 ms.
		return success(System.currentTimeMillis());
	}

	/**
	 * 获取用户的待处理任务(除草稿以外的)
	 */
	@RestDesc(value = "获取用户的待处理任务(除草稿以外的)", params = "userId：用户id")
	@RequestMapping(value = "/tasks/list/{processKey}", method = RequestMethod.GET)
	public List<String> getTasks(@PathVariable String processKey) {
		// The path variable is passed on as the process key for the user's pending tasks.
		return bpmService.getUserTask(processKey);
	}
	/**
	 * 流程图接口，返回图形信息
	 */
	@RequestMapping("/bpmnmodel/{processInstanceId}")
	public BpmnModelVO getBpmnModel(@PathVariable String processInstanceId){
		// The mapping sets no HTTP method, so any method on this path reaches the handler.
		return bpmService.getBpmnModel(processInstanceId);
	}

}
