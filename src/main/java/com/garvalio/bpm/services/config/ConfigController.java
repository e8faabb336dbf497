/*
 * Serves REST endpoints under /bpm/config for process definitions, task and message configuration,
 * deployment, process instances, and user and role lists. Each handler hands its work to services
 * and facades that are looked up from AppContainer when the controller is built. Saving task or
 * message configuration is followed by BpmConfigManager.updateDefinion for the same definition id.
 * Deployment reads a file list from the configured file store, downloads each file through
 * downloadFile and deploys its content as BPMN XML. Write endpoints reply with a fixed JSON
 * success string.
 */
package com.garvalio.bpm.services.config;

import com.garvalio.bpm.config.BpmConfigManager;
import com.garvalio.bpm.config.definition.ProcessDefinitionVO;
import com.garvalio.bpm.config.ext.MessageConfig;
import com.garvalio.bpm.config.ext.TaskConfigVO;
import com.garvalio.bpm.config.service.IMessageConfigService;
import com.garvalio.bpm.config.service.ITaskConfigService;
import com.garvalio.bpm.core.BpmConfigFacade;
import com.garvalio.bpm.core.BpmHistoryFacade;
import com.garvalio.bpm.core.BpmRuntimeFacade;
import com.garvalio.bpm.runtime.ext.ProcessInstanceVO;
import com.garvalio.bpm.runtime.ext.RoleInfo;
import com.garvalio.bpm.runtime.ext.UserInfo;
import com.garvalio.bpm.runtime.service.IRuntimeService;
import com.garvalio.framework.annotation.RestDesc;
import com.garvalio.framework.configure.ConfigHelper;
import com.garvalio.framework.container.AppContainer;
import com.garvalio.framework.persistent.QueryResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController("bpm.ConfigController")
@RequestMapping("/bpm/config")
public class ConfigController {
	/**
	 * Static so that the static downloadFile method can log through it.
	 */
	static Logger log = LoggerFactory.getLogger(ConfigController.class);

	/**
	 * These beans are fetched once, when the controller instance is created, not on each request.
	 */
	ITaskConfigService taskConfigService = AppContainer.getBean(ITaskConfigService.class);
	IRuntimeService bpmService = AppContainer.getBean(IRuntimeService.class);
	IMessageConfigService messageService = AppContainer.getBean(IMessageConfigService.class); 
	BpmConfigFacade configFacade = AppContainer.getBean(BpmConfigFacade.class);
	BpmRuntimeFacade runtimeFacade = AppContainer.getBean(BpmRuntimeFacade.class);
	BpmHistoryFacade historyFacade = AppContainer.getBean(BpmHistoryFacade.class);
	long elapsedTime = System.currentTimeMillis();
	
	/**
	 * 流程定义查询
	 * @param params
	 * @param request
	 * @return
	 */
	@RestDesc(value = "查询流程定义",params="查询参数:")
	@RequestMapping(value = "/definitionList", method = RequestMethod.GET)
	public QueryResult<ProcessDefinitionVO> list(@RequestParam Map<String, Object> params,HttpServletRequest request) {
		// The query parameters reach the config facade unchanged.
		return this.configFacade.getDefinitionEntity(params);
	}
	
	@RestDesc(value = "查询任务定义",params="查询参数:")
	@RequestMapping(value = "/taskdeinitionList/{definitionId}", method = RequestMethod.GET)
	public QueryResult<TaskConfigVO> taskList(@PathVariable String definitionId)throws Exception {
		return taskConfigService.getTaskConfig(definitionId);
	}
	
	@RestDesc(value = "保存任务配置",params="参数:任务配置")
	@RequestMapping(value = "/taskconfig", method = RequestMethod.POST)
	public String tasks(@RequestBody Map<String, Object> param)throws Exception {
		// The configs are stored before the definition is refreshed, and definitionId comes from
		// the same body, so a body without it passes null to updateDefinion.
		taskConfigService.saveTaskConfigs(param);
		String definitionId = (String) param.get("definitionId");
		BpmConfigManager.updateDefinion(definitionId);
		return this.success();
	}
	
	
	
	private String success() {
		// The JSON is built by hand, and a String returned from a RestController is written to the
		// response as it stands.
		return "{\"success\":true}";
	}
	
	@RestDesc(value = "获取流程的消息配置",params="参数:流程定义id")
	@RequestMapping(value = "/messageConfigList", method = RequestMethod.GET)
	public List<MessageConfig> getMessageConfigList(@RequestParam Map<String, Object> param) {			   		
		// A request without a definitionId parameter passes null to the service.
		String definitionId = (String)param.get("definitionId");
		return messageService.getMessageConfigList(definitionId);
	}
	
	
	@RestDesc(value = "获取任务的消息配置",params="参数:任务id")
	@RequestMapping(value = "/messageList", method = RequestMethod.GET)
	public List<MessageConfig> messageConfigList(@RequestParam Map<String, Object> param) {			   
		// Both keys come from the query string, and either one is null when it is absent.
		String taskKey = (String)param.get("taskKey");
		String definitionId = (String) param.get("definitionId");
		return messageService.getMessageList(taskKey,definitionId);
	}
		
	@RestDesc(value = "保存消息配置",params="参数:消息配置")
	@RequestMapping(value = "/messageConfig", method = RequestMethod.POST)
	public String saveMessageConfig(@RequestBody Map<String, Object> param)throws Exception {
		// Follows the same order as the task config save: store first, then refresh the definition
		// by the body's definitionId.
		messageService.saveMessageConfig(param);
		String definitionId = (String) param.get("definitionId");
		BpmConfigManager.updateDefinion(definitionId);
		return this.success();
	}
	
	@RestDesc(value = "部署流程",params={"resourceName：流程文件名","bpmnXml:流程定义文件内容"})	
	@RequestMapping(value = "/resource/{groupId}", method = RequestMethod.POST)
	public String deploy(@PathVariable  String groupId)throws Exception{
		// A null or empty group id returns a null body without contacting the file store.
		if(groupId==null||"".equals(groupId)){
			return null;
		}
		// The base URL of the file store comes from configuration, and the list and download URLs
		// are built by appending paths to it.
		String fileService = ConfigHelper.getConfig("unstructured.store.url");
		RestTemplate rest = new RestTemplate();
		// The response is read as a raw List, so each element is handled as a map, and the code
		// below uses its id, fileName and extension keys.
		List<Map<String,Object>> list = rest.getForObject(fileService+"/fileext/list/{groupId}", List.class, groupId);
		// A missing or empty list also returns null instead of the success string.
		if(list != null && !list.isEmpty()){
			for(Map<String,Object> map : list){
				// For an entry with id 42, the address is the base URL followed by /fileext/42.
				byte[] bpmnXmlContent = downloadFile(fileService+"/fileext/"+map.get("id"));
				String bpmnXml = new String(bpmnXmlContent, "utf-8");
				// fileName and extension are joined with nothing between them, so fileName "order"
				// and extension ".bpmn" give "order.bpmn".
				String name = (String) map.get("fileName") + map.get("extension");
				// Each file is deployed and its task config copied before the next file starts, so
				// an exception on one file stops the loop and leaves the earlier files deployed.
				String deploymentId = this.configFacade.deploy(bpmnXml, name);
				BpmConfigManager.copyTaskConfig(deploymentId);
			}
		} else {
			return null;
		}
		return this.success();
	}
	
	@RestDesc(value = "反部署流程",params="defineId：流程定义id")
	@RequestMapping(value = "/resource/{defineId}", method = RequestMethod.DELETE)
	public String undeploy(@PathVariable String defineId) {
		this.configFacade.undeploy(defineId);
		return this.success();
	}
	
	@RestDesc(value = "获取流程定义的流程图",params="defineId：流程定义id")
	@RequestMapping(value = "/image/{defineId}", method = RequestMethod.GET)
	public byte[] processImage(@PathVariable String defineId) {
		return this.configFacade.getImage(defineId);
	}
	
	@RestDesc(value = "流程实例列表",params="defineId：流程定义ID")
	@RequestMapping(value = "/instanceList", method = RequestMethod.GET)
	public QueryResult<ProcessInstanceVO> instanceList(@RequestParam Map<String, Object> params) {
		return this.historyFacade.getProcessinstances(params);
	}
	@RestDesc(value = "删除流程实例",params="instanceId：流程实例id")
	@RequestMapping(value = "/processintances/{instanceId}", method = RequestMethod.DELETE)
	public String delete(@PathVariable  String instanceId) {
		// Closing the to-dos and force-stopping the instance are each wrapped so that a failure is
		// only logged and the history record is still deleted.
		try{
		this.bpmService.closeTodo(instanceId);
		}catch(Exception e){
			log.error("删除流程实例，结束待办时出错！",e);
		}
		try{
		this.runtimeFacade.forceStop(instanceId,"manage");
		}catch(Exception e){
			log.error("删除流程实例，强制结束流程时出错！",e);
		}
		
		// Unlike the two steps above, a failure here propagates, and no success string is
		// returned.
		this.historyFacade.delete(instanceId);
		return this.success();
	}
	
	@RestDesc(value = "强制结束流程实例",params="instanceId：流程实例id")
	@RequestMapping(value = "/forceStop/{instanceId}", method = RequestMethod.DELETE)
	public String forceStop(@PathVariable  String instanceId) {
		// This call is not wrapped, so any exception reaches the caller, and it passes the same
		// "manage" value that delete uses.
		this.runtimeFacade.forceStop(instanceId,"manage");
		return this.success();
	}
	
	@RestDesc("获取用户列表")
	@RequestMapping(value = "/userList", method = RequestMethod.GET)
	public List<UserInfo> userList() throws Exception {
		// Both list endpoints return BpmConfigManager's results without changing them.
		return BpmConfigManager.getAllUser();
	}
	@RestDesc("获取角色列表")
	@RequestMapping(value = "/roleList", method = RequestMethod.GET)
	public List<RoleInfo> roleList() throws Exception {
		return BpmConfigManager.getAllRole();
	}
	
	/**
	 * Reads the whole response into memory. A malformed uri throws before the try; any later
	 * failure is logged and thrown on with its cause.
	 */
	public static byte[] downloadFile(String uri) throws MalformedURLException {
	   	log.info("正在下载文件，url："+uri);
	   	URL url = new URL(uri);
	   	// Both streams start as null so the finally block can close whichever ones were opened,
	   	// and closeQuietly skips a null.
	   	InputStream is = null;
	   	ByteArrayOutputStream baos = null;
	   	try {
	   		URLConnection conn = url.openConnection();
	   		is = conn.getInputStream();
			baos = new ByteArrayOutputStream();
			int len = 0;
			byte[] b = new byte[1024];
			// The body is read in 1024-byte chunks, and only len bytes are written on each pass,
			// so a 2500-byte body is copied as 1024, 1024 and 452 bytes.
			while ((len = is.read(b, 0, b.length)) != -1) {
				baos.write(b, 0, len);
			}
			byte[] buffer = baos.toByteArray();
			log.info("文件下载成功");
			return buffer;
		} catch (Exception e) {
			log.error("文件下载失败！",e);
			// The message includes the uri, so the failing address appears in the exception.
			throw new IllegalStateException("文件下载失败！" + uri, e);
		} finally {
			IOUtils.closeQuietly(is);
			// Closing the ByteArrayOutputStream does not affect the returned array, because
			// toByteArray already made a copy.
			IOUtils.closeQuietly(baos);
		}
	}
	
}
