/*
 * Sample execution listener that prints the data map it receives to standard output.
 */
package com.garvalio.bpm.business.listener;

import java.util.Map;

public class TestSequenceFlow extends BpmListener {

	@Override
	public void takeTransition(Map<String, Object> dataMap) {
		System.out.println("dataMap=="+dataMap.toString());
	}

}
