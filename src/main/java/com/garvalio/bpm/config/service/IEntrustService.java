/*
 * Contract for reading, saving and copying task entrust settings, with lists looked up and copied
 * by a deployment id.
 */
package com.garvalio.bpm.config.service;

import com.garvalio.bpm.config.ext.TaskEntrust;
import com.garvalio.bpm.config.ext.TaskEntrustVO;

import java.util.List;

public interface IEntrustService {
	public List<TaskEntrustVO> getEntrustList(String deployId);
	public void saveEntrust(TaskEntrust entrust);
	public void copyEntrustConfigs(List<TaskEntrustVO> taskEntrustVOList,String deployId);
}
