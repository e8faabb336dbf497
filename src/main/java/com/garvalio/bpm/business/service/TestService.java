/*
 * Sample service-task delegate that prints its data map to standard output.
 */
package com.garvalio.bpm.business.service;

import java.util.Map;

public class TestService extends BusinessService {

	@Override
	public void execute(Map<String, Object> dataMap) {
		System.out.println(":::" + dataMap.toString());
	}

}
