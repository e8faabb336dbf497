/*
 * BpmListener subclass whose takeTransition override accepts the data map but performs no action.
 */
package com.garvalio.minierp.hr.trip.info;

import com.garvalio.bpm.business.listener.BpmListener;

import java.util.Map;

public class EndBpmManager extends BpmListener {

	private static final long serialVersionUID = 1L;

	@Override
	public void takeTransition(Map<String, Object> dataMap) {}
	
}
