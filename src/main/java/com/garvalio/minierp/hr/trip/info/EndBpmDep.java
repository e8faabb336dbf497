/*
 * BpmListener subclass whose takeTransition override ignores the data map and does nothing.
 */
package com.garvalio.minierp.hr.trip.info;

import com.garvalio.bpm.business.listener.BpmListener;

import java.util.Map;

public class EndBpmDep extends BpmListener {
	
	private static final long serialVersionUID = 4438797639774021625L;
	
	@Override
	public void takeTransition(Map<String, Object> dataMap) {}

}
