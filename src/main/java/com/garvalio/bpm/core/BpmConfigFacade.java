/*
 * Wraps the Activiti repository to deploy process definitions and read them back for display and
 * task configuration. The deploy methods pass XML, a zip stream or a BpmnModel to the
 * RepositoryService. All of them except the zip path then point the newest editor Model with the
 * same key at the new deployment. The query methods page through definitions and load a
 * definition's BpmnModel. From that model they build user task lists with a path order, a list of
 * sequence flows and a PNG diagram. Both setters must run before use, and the engine field is used
 * only by getImage.
 */
package com.garvalio.bpm.core;

import com.garvalio.bpm.config.definition.NodeOrder;
import com.garvalio.bpm.config.definition.ProcessDefinitionVO;
import com.garvalio.bpm.config.ext.TaskConfig;
import com.garvalio.bpm.config.ext.TaskConfigVO;
import com.garvalio.framework.persistent.QueryResult;
import com.garvalio.framework.util.BeanTools;
import com.garvalio.framework.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipInputStream;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ModelQuery;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.image.impl.DefaultProcessDiagramGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流程定义类
 * 
 */
public class BpmConfigFacade {
	static Logger log = LoggerFactory.getLogger(BpmConfigFacade.class);

	ProcessEngine engine;
	RepositoryService repositoryService;

	public void setEngine(ProcessEngine engine) {
		this.engine = engine;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	/***************************************************************************************************************
	 * 流程引擎操作
	 **************************************************************************************************************/
	/**
	 * 流程发布（ZIP/BAR包）
	 * 
	 * @param url
	 *            流程包的资源文件
	 * @param resourceName
	 *            部署名
	 */
	public String deployBar(URL url, String resourceName) throws IOException {
		// The zip stream wraps the URL stream and is closed after deploy returns. This path does
		// not call updateModelAfterDeploy, so no Model is linked.
		try (ZipInputStream inputStream = new ZipInputStream(url.openStream())) {
			return repositoryService.createDeployment()
					.name(resourceName).addZipInputStream(inputStream).deploy()
					.getId();
		}
	}
	
	/**
	 * 流程发布
	 * 
	 * @param bpmnXml
	 *            流程定义的XML
	 * @param resourceName
	 *            资源名(xml\png\bpmn)
	 */
	public String deploy(String bpmnXml, String resourceName) {
		// The resource name decides whether Activiti parses the string as a definition, since it
		// picks up only names ending in bpmn20.xml or bpmn. With any other name the deployment
		// holds no definition, and the model update below only logs an error.
		String deployId = repositoryService.createDeployment()
				.addString(resourceName, bpmnXml).deploy().getId();
		updateModelAfterDeploy(deployId);
		return deployId;
	}

	/**
	 * 流程发布
	 * 
	 * @param url
	 *            流程定义XML的资源文件
	 * @param resourceName
	 *            资源名
	 */
	public String deploy(URL url, String resourceName) throws IOException {
		String deployId;
		try (InputStream inputStream = url.openStream()) {
			deployId = repositoryService.createDeployment()
					.addInputStream(resourceName, inputStream).deploy().getId();
		}
		updateModelAfterDeploy(deployId);
		return deployId;
	}

	public String deploy(String resourceName, BpmnModel bpmnModel)
			throws IOException {
		String deployId = repositoryService.createDeployment()
				.addBpmnModel(resourceName, bpmnModel).deploy().getId();
		updateModelAfterDeploy(deployId);
		return deployId;
	}

	/**
	 * Finds the one definition in the deployment, then the most recently created Model with that
	 * definition's key, and copies the deployment id and category onto it. If two models share the
	 * key, only the later one is updated. Any exception is logged and swallowed, so deploy still
	 * returns the id. This covers a deployment with no definition (a null result) and one with
	 * several (singleResult fails).
	 */
	public void updateModelAfterDeploy(String deploymentId) {
		try {
			ProcessDefinition processDefinition = repositoryService
					.createProcessDefinitionQuery().deploymentId(deploymentId)
					.singleResult();
			List<Model> list = repositoryService.createModelQuery()
					.modelKey(processDefinition.getKey()).orderByCreateTime()
					.desc().list();
			if (list == null || list.isEmpty()) {
				return;
			}
			Model model = list.get(0);
			model.setDeploymentId(deploymentId);
			model.setCategory(processDefinition.getCategory());
			repositoryService.saveModel(model);
		} catch (Exception e) {
			log.error("部署后更新模型时失败", e);
		}
	}

	/**
	 * 删除流程定义所在的部署
	 * 
	 * @param defineId
	 *            流程定义的唯一编号
	 */
	public void undeploy(String defineId) {
		// The definition is resolved through the engine's deployment cache. The whole deployment
		// is deleted, so any other definitions deployed with it go too.
		ProcessDefinitionEntity definitionEntity = this.getDefinitionEntity(defineId);
		String deploymentId = definitionEntity.getDeploymentId();
		repositoryService.deleteDeployment(deploymentId);
	}

	/**
	 * 分页查询流程定义，按名称模糊匹配，无结果时按key模糊匹配
	 * 
	 * @param params
	 *            查询参数(pageSize、pageIndex、name)
	 * @return 流程定义列表及总数
	 */
	public QueryResult<ProcessDefinitionVO> getDefinitionEntity(Map<String,Object> params) {
		QueryResult<ProcessDefinitionVO> queryResult=new QueryResult<ProcessDefinitionVO>();
		long total=0;
		int pageSize=Integer.parseInt(params.get("pageSize").toString());
		int pageIndex=Integer.parseInt(params.get("pageIndex").toString());
		// pageIndex is zero-based, so pageIndex 2 with pageSize 10 gives firstResult 20, the 21st
		// row. A missing pageSize or pageIndex throws NullPointerException, and non-numeric text
		// throws NumberFormatException.
		int firstResult=pageIndex*pageSize;
		List<ProcessDefinition> definitionEntityList=null;
		ProcessDefinitionQuery definitionQuery=null;
		Object name=params.get("name");
		if (!StringUtils.isNull(name)) {
			name=name.toString().trim();
			definitionQuery=repositoryService.createProcessDefinitionQuery().processDefinitionNameLike("%"+name+"%");
			definitionEntityList=definitionQuery.listPage(firstResult,pageSize);
			total=definitionQuery.count();
			// The key search runs whenever the name page is empty, which also happens when
			// pageIndex lies past the last name match. The total then comes from the key query.
			if(definitionEntityList==null||definitionEntityList.size()==0){
				definitionQuery=repositoryService.createProcessDefinitionQuery().processDefinitionKeyLike("%"+name+"%");
				definitionEntityList=definitionQuery.listPage(firstResult,pageSize);
				total=definitionQuery.count();
			}
		}
		else{
			definitionQuery=repositoryService.createProcessDefinitionQuery();
			definitionEntityList=definitionQuery.listPage(firstResult,pageSize);
			total=definitionQuery.count();
		}
		List<ProcessDefinitionVO> definitionList=BeanTools.convert(definitionEntityList, ProcessDefinitionVO.class);
		queryResult.setData(definitionList);
		queryResult.setTotal(total);
		return queryResult;
	}
	/**
	 * Only the first process of the model is read, and only its UserTask elements become entries.
	 * Each entry holds the definition id, the node id as key, the name and a multi-instance flag,
	 * where any loop characteristics count as multi-instance. The total is the number of user
	 * tasks, not a page size.
	 */
	public QueryResult<TaskConfigVO> getTaskDefinition(String processDefinitionId) {
		QueryResult<TaskConfigVO> result=new QueryResult<TaskConfigVO>();
		List<TaskConfig> taskList=new ArrayList<TaskConfig>();
		Process process = this.getBpmModel(processDefinitionId).getProcesses().get(0);
		Collection<FlowElement> flowElementCollection = process
				.getFlowElements();
		Iterator<FlowElement> it = flowElementCollection.iterator();
		while (it.hasNext()) {
			FlowElement element = it.next();
			TaskConfig taskConfig=new TaskConfig();
			if (UserTask.class.isAssignableFrom(element.getClass())) {
				UserTask userTask = (UserTask) element;
				taskConfig.setDefinitionId(processDefinitionId);
				taskConfig.setKey(userTask.getId());
				taskConfig.setName(userTask.getName());
				//判读是否多实例
				boolean multiInstance=false;
				if(userTask.getLoopCharacteristics()!=null){
					multiInstance=true;
				}
				taskConfig.setMultiInstance(multiInstance);
				taskList.add(taskConfig);
			}
		}
		List<TaskConfigVO> tasks=BeanTools.convert(taskList, TaskConfigVO.class);
		// Order values must be filled before the sort, because Collections.sort uses
		// TaskConfigVO's natural ordering.
		setOrder(tasks,process);
		Collections.sort(tasks);
		result.setData(tasks);
		result.setTotal(tasks.size());
		return result;
	}
	
	//运用递归
    private void setOrder(List<TaskConfigVO> tasks, Process process) {
            // The walk starts from the first StartEvent only, and a process without one throws
            // IndexOutOfBoundsException. Each task gets a fresh NodeOrder, so its depth counter
            // and visited set start empty.
            FlowElement startElement= process.findFlowElementsOfType(StartEvent.class).get(0);
            for(int i=0;i<tasks.size();i++){
                    TaskConfigVO taskConfig=tasks.get(i);
                    FlowElement taskElement= process.getFlowElement(taskConfig.getKey());
                    NodeOrder order=new NodeOrder();
                    int no=computeOrder(process,startElement,taskElement,order);
                    taskConfig.setOrder(no);
            }
}
	/**
	 * 递归遍历出连续的流程
	 * @param process
	 * @param startElement
	 * @param taskElement
	 * @param order
	 * @return
	 */
	private int computeOrder(Process process, FlowElement startElement,  FlowElement taskElement, NodeOrder order) {
		// Depth-first walk from startElement. NO is the depth of the current node, and the start
		// node counts as 1. The walk stops once a flow into taskElement is seen. For start → A →
		// B, task A gets 1 and task B gets 2, the number of nodes before the task on the first
		// path found. alreadyPassNodes is never cleared, so cycles end, and a node already reached
		// through one branch is not entered again through another.
		FlowNode node = (FlowNode) startElement;
		// The node's depth is stored under its id so the loop below can fall back to it after a
		// branch fails.
		order.NO++;
        order.nodeOrderMap.put(node.getId(), order.NO);
        List<SequenceFlow> flowList = node.getOutgoingFlows();
        if(flowList!=null&&flowList.size()>0){
        	for(int i=0;i<flowList.size();i++){
            	 SequenceFlow sequenceFlow=flowList.get(i);
                 String target = sequenceFlow.getTargetRef();
                 //把已出现过的节点添加集合
                 order.alreadyPassNodes.add(startElement.getId());
                 // The target is checked before recursing, so the task node itself is never
                 // entered. NO therefore stays at its predecessor's depth.
                 if(target.equals(taskElement.getId())){
                     order.found=true;
                     break;
                 }
                 if(!order.alreadyPassNodes.contains(target)){
                 	computeOrder(process,process.getFlowElement(target),taskElement,order);
                     // found stays true on the shared NodeOrder, so every caller up the chain
                     // breaks as well and keeps the NO reached at the predecessor.
                     if(order.found){
                             break;
                     }
                     //递归完后把NO的状态还原
                     order.NO=order.nodeOrderMap.get(node.getId());
                 }
            }
        }
		// If the task is never reached, the top call resets NO to the start's 1. An unreachable
		// task therefore gets the same number as one directly after the start event.
		return order.NO;
	}
	public ProcessDefinitionEntity getDefinitionEntity(String defineId) {
		// The cast requires the engine's own RepositoryService implementation.
		return (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(defineId);
	}
	public ProcessDefinitionEntity getDefinitionEntityByKey(String definitionKey) {
		return (ProcessDefinitionEntity)repositoryService.createProcessDefinitionQuery().processDefinitionKey(definitionKey).latestVersion().singleResult();
	}
	public ProcessDefinitionEntity getDefinitionEntityByDeployId(String deploymentId) {
		// Returns null when the deployment holds no definition, and the query fails when it holds
		// more than one.
		return (ProcessDefinitionEntity)repositoryService.createProcessDefinitionQuery().deploymentId(deploymentId).singleResult();
	}

	/**
	 * 加载流程定义的模型
	 * 
	 * @param processDefineId
	 *            流程定义的唯一编号
	 * @return
	 */
	public BpmnModel getBpmModel(String processDefineId) {
		return repositoryService.getBpmnModel(processDefineId);
	}
	
	/**
	 * Renders the definition as PNG bytes at scale 1.0, using the engine's activity font, label
	 * font and class loader.
	 */
	public byte[] getImage(String processDefinitionId){
		BpmnModel bpmnModel = this.getBpmModel(processDefinitionId);
		Map<String, List<GraphicInfo>> map=bpmnModel.getFlowLocationMap();
		Iterator<Entry<String, List<GraphicInfo>>> iterator=map.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<String, List<GraphicInfo>> entry=iterator.next();
			List<GraphicInfo> list=entry.getValue();
			// Each flow's label is placed at its first waypoint, overwriting any label position
			// already in the model. A flow with no waypoints throws IndexOutOfBoundsException.
			bpmnModel.getLabelLocationMap().put(entry.getKey(),list.get(0));
		}
		// Binds the engine configuration to the current thread while the diagram generator runs.
		Context.setProcessEngineConfiguration((ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration());
		DefaultProcessDiagramGenerator diagramGenerator=new DefaultProcessDiagramGenerator();
		InputStream inputStream=diagramGenerator.generateDiagram(bpmnModel, "png", engine.getProcessEngineConfiguration().getActivityFontName(),engine.getProcessEngineConfiguration().getLabelFontName(),engine.getProcessEngineConfiguration().getClassLoader(),1.0);
		Context.removeProcessEngineConfiguration();
		byte[] buffer = null;
        try {  
        	// The array is sized by available() and filled by a single read. If available()
        	// throws, null is returned.
        	buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
            try {  
            	inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  
		}  
		return buffer;
	}

	/**
	 * 根据流程定义key取出版本第二新的流程定义
	 * 
	 * @param definitionKey
	 *            流程定义key
	 * @return 版本第二新的流程定义，不存在时返回null
	 */
	public ProcessDefinitionEntity getSecondLatestDefinitionEntity(String definitionKey){
		// Versions are sorted highest first, so with versions 3, 2 and 1, index 1 is version 2.
		// With fewer than two versions the method returns null.
		List<ProcessDefinition> list=repositoryService.createProcessDefinitionQuery().processDefinitionKey(definitionKey).orderByProcessDefinitionVersion().desc().list();
		if(list!=null&&list.size()>1){
			return (ProcessDefinitionEntity) list.get(1);
		}
		return null;
	}

	/**
	 * 获得流程所有的转跳链及其进出节点
	 * 
	 * @param processDefineId
	 *            流程定义id
	 * @return 所有的转跳链及其进出节点
	 */
	public List<Map<String, Object>> getSequenceFlows(String processDefineId) {
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		BpmnModel bpmnModel = this.getBpmModel(processDefineId);
		List<SequenceFlow> list = bpmnModel.getProcesses().get(0)
				.findFlowElementsOfType(SequenceFlow.class);
		Collection<FlowElement> elements = bpmnModel.getProcesses().get(0)
				.getFlowElements();
		Iterator<FlowElement> iterator = elements.iterator();
		String startId = "";
		String endId = "";
		while (iterator.hasNext()) {
			FlowElement e = iterator.next();
			// With several start or end events, the last one met in element order is kept. With
			// none, the id stays as the initial empty string.
			if (e instanceof StartEvent) {
				startId = e.getId();
			} else if (e instanceof EndEvent) {
				endId = e.getId();
			}
		}
		for (SequenceFlow sequenceFlow : list) {
			String sourceRef = sequenceFlow.getSourceRef();
			String targetRef = sequenceFlow.getTargetRef();
			FlowElement sourceElement = bpmnModel.getFlowElement(sourceRef);
			FlowElement targetElement = bpmnModel.getFlowElement(targetRef);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("definitionId", processDefineId);
			map.put("sequenceFlow", sequenceFlow);
			map.put("sequenceFlowId", sequenceFlow.getId());
			map.put("idFlowRef", sourceRef + " --> " + targetRef);
			// A node without a name shows up as the text "null" through string concatenation, e.g.
			// "null --> Approve".
			map.put("nameFlowRef", sourceElement.getName() + " --> "
					+ targetElement.getName());
			map.put("startId", startId);
			map.put("endId", endId);
			resultList.add(map);
		}
		return resultList;
	}
}
