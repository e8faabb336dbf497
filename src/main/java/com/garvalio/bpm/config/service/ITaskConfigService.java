/*
 * Contract for task configuration: reading a definition's TaskConfigVO entries as a QueryResult or
 * a plain list, saving them, and copying them to a deployment.
 */
package com.garvalio.bpm.config.service;

import com.garvalio.bpm.config.ext.TaskConfigVO;
import com.garvalio.framework.persistent.QueryResult;

import java.util.List;
import java.util.Map;

public interface ITaskConfigService {
	
	public QueryResult<TaskConfigVO> getTaskConfig(String definitionId);
	
	public List<TaskConfigVO> getTaskConfigList(String definitionId);
	
	/**
	 * Overloaded by Map versus List, so a bare null argument is ambiguous and will not compile
	 * without a cast.
	 */
	public void saveTaskConfigs(Map<String, Object> params);
	
	public void saveTaskConfigs(List<TaskConfigVO> taskConfigVOList);
	public void copyTaskConfigs(List<TaskConfigVO> taskConfigVOList,String deployId);
}
