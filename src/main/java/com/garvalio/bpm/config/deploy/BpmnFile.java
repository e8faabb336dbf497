package com.garvalio.bpm.config.deploy;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * Form-binding holder for an uploaded BPMN file. bpmn stays null until it is set.
 */
public class BpmnFile {
	private CommonsMultipartFile bpmn;

	/**  
	 * getBpmn
	 * 
	 * @return the bpmn
	 */
	public CommonsMultipartFile getBpmn() {
		return bpmn;
	}

	/**
	 * setBpmn
	 *
	 * @param bpmn the bpmn to set
	 */
	public void setBpmn(CommonsMultipartFile bpmn) {
		this.bpmn = bpmn;
	}
}
