/*
 * Contract with a single method returning the access URL of a process form as a String.
 */
package com.garvalio.bpm.business.form;

public interface IExternalForm {
		
	/**
	 * 流程表单访问URL
	 * @return
	 */
	public String formURL();
	
	
}
