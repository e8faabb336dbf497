/*
 * Contract for saving, listing and copying MessageConfig records; lists come per definition id,
 * optionally narrowed to one task key.
 */
package com.garvalio.bpm.config.service;

import com.garvalio.bpm.config.ext.MessageConfig;

import java.util.List;
import java.util.Map;

public interface IMessageConfigService {
	
	public void saveMessageConfig(Map<String,Object> params);
	
	public List<MessageConfig> getMessageList(String taskKey,String definitionId);

	public void copyMessageConfigs(List<MessageConfig> messageConfig,
			String defineId);

	public List<MessageConfig> getMessageConfigList(String definitionId);
	
}
