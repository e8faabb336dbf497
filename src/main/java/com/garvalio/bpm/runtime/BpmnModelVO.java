/*
 * Bundles what a client needs to draw one process diagram into a single response: layout maps in
 * Activiti's GraphicInfo form, the ids to highlight, and the instance status.
 */
package com.garvalio.bpm.runtime;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.GraphicInfo;

/**
 * 流程图信息：节点与连线的布局（取自BpmnModel），已执行的节点与连线，流程状态
 */
public class BpmnModelVO {

	/**
	 * Keyed by diagram element id; each GraphicInfo gives that node's position and size.
	 */
	private Map<String, GraphicInfo> locationMap;

	/**
	 * Keyed by sequence flow id; each list holds that flow's waypoints in drawing order.
	 */
	private Map<String, List<GraphicInfo>> flowLocationMap;

	private List<String> activeActivityIds;

	private List<String> flows;

	/**
	 * The same status object returned on its own elsewhere, so a diagram response also carries the
	 * current tasks.
	 */
	private ProcessStatus processStatus;

	public Map<String, GraphicInfo> getLocationMap() {
		return locationMap;
	}

	public void setLocationMap(Map<String, GraphicInfo> locationMap) {
		this.locationMap = locationMap;
	}

	public Map<String, List<GraphicInfo>> getFlowLocationMap() {
		return flowLocationMap;
	}

	public void setFlowLocationMap(Map<String, List<GraphicInfo>> flowLocationMap) {
		this.flowLocationMap = flowLocationMap;
	}

	public List<String> getActiveActivityIds() {
		return activeActivityIds;
	}

	public void setActiveActivityIds(List<String> activeActivityIds) {
		this.activeActivityIds = activeActivityIds;
	}

	public List<String> getFlows() {
		return flows;
	}

	public void setFlows(List<String> flows) {
		this.flows = flows;
	}

	public ProcessStatus getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(ProcessStatus processStatus) {
		this.processStatus = processStatus;
	}
}
