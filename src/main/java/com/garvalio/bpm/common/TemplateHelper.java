/*
 * Static method taking a template id and returning null for every input.
 */
package com.garvalio.bpm.common;

public class TemplateHelper {
	
	public static String getTemplateContentById(String messageTemplateId){
		return null;
	}
	
}
