/*
 * Saves and reads per-task message settings of a process definition, using a DAO for storage and a
 * config facade for the definition's sequence flows. Saving turns flat form parameters, keyed by
 * record id, into one MessageConfig per id. The global PROCESS.MSG.TYPE setting decides whether
 * sort order and description come from the form or from Constants.eventTypes. Reads either go by
 * task key, padded with default event rows, or go by definition in flow order, seeded from
 * sequence flows when nothing is stored yet. Copying gives records a new id and a new definition
 * before saving them.
 */
package com.garvalio.bpm.config.service.impl;

import com.garvalio.bpm.common.Constants;
import com.garvalio.bpm.config.ext.MessageConfig;
import com.garvalio.bpm.config.service.IMessageConfigService;
import com.garvalio.bpm.core.BpmConfigFacade;
import com.garvalio.framework.configure.ConfigHelper;
import com.garvalio.framework.persistent.DAO;
import com.garvalio.framework.util.PlatformTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * 消息业务流程配置实现类
 */
@Repository("messageConfigService")
public class MessageConfigServiceImpl implements IMessageConfigService {
	@Autowired
	DAO<MessageConfig> dao;
	
	@Autowired
	BpmConfigFacade configFacade;
	
	/** 
	* <p>方法说明: 保存消息配置实现类 </p>
	* <p>返回值  : void</p>
	*/
	@Override
	@Transactional(rollbackFor=Exception.class)
	public void saveMessageConfig(Map<String, Object> param) {
		// This setting is read once per call, and when it equals MESSAGE_TYPE_2 the records are
		// saved in the ordered, flow-based mode.
		String messageType = ConfigHelper.getConfig("PROCESS.MSG.TYPE");
		Map<String,String> eventTypes = Constants.eventTypes;
		// The "id" parameter must hold a list of strings, and each entry keys the other fields:
		// for example, id "a1" reads eventType_a1, messageId_a1 and scope_a1.
		List<String> ids = (List<String>)param.get("id");
		for(int i=0;i<ids.size();i++){
			String id = ids.get(i);
			MessageConfig  mc = new MessageConfig();
			mc.setId(id);
			mc.setType((String)param.get("type"));
			mc.setTaskKey((String)param.get("taskKey"));
			mc.setDefinitionId((String)param.get("definitionId"));
			String eventType = (String)param.get("eventType_"+id);
			mc.setEventType(eventType);
			if(Constants.MESSAGE_TYPE_2.equals(messageType)){
				String sortNum = (String)param.get("sortNum_"+id);
				// A blank or missing sortNum leaves the sort number unset, while a non-numeric one
				// makes parseInt throw, which rolls back the whole transactional save.
				if(StringUtils.isNoneBlank(sortNum)){
					mc.setSortNum(Integer.parseInt(sortNum));
				}
				mc.setEventTypeDesc((String)param.get("eventTypeDesc_"+id));
				mc.setMessageType(Constants.MESSAGE_TYPE_2);
			}else{
				mc.setEventTypeDesc(eventTypes.get(eventType));
			}
			mc.setMessageId((String)param.get("messageId_"+id));
			mc.setScopeRoles((String)param.get("scopeRoles_"+id));
			// Scope may arrive as one string or as a list, and a list such as ["x","y"] is stored
			// as "x,y," with a trailing comma.
			Object scopes = param.get("scope_"+id);
			if(scopes != null){
				if(scopes instanceof String)
				mc.setScope((String) scopes);
				if(scopes instanceof List){
					List<String> sc = (List<String>)scopes;
					StringBuffer sbf = new StringBuffer();
					for(String scope:sc){
						sbf.append(scope).append(",");
					}
					mc.setScope(sbf.toString());
				}
			}
			dao.save(mc);
		}
		
	}

	/** 
	* <p>方法说明: 获取消息配置列表 </p>
	* <p>没有配置数据时按事件类型生成默认列表；已有配置但缺少结束事件时补充结束事件。</p>
	* <p>返回值  : List</p>
	*/
	@Override
	public List<MessageConfig> getMessageList(String taskKey,String definitionId) {
		List<MessageConfig> messageList=null;
		messageList = dao.find(
				"from MessageConfig mc where mc.taskKey=?1 and mc.definitionId=?2 order by mc.eventType asc",
				taskKey,definitionId);
		
		Map<String,String> eventTypes = Constants.eventTypes;
		Iterator<String> it =eventTypes.keySet().iterator();
		// When no rows are stored, one unsaved row is built per key of Constants.eventTypes,
		// carrying only the task key, the event type and its description.
		if (messageList==null || messageList.size()==0) {
			messageList=new ArrayList<MessageConfig>();
		
			while (it.hasNext()) {
				String  eventType=it.next();
				MessageConfig mc=new MessageConfig();
				mc.setTaskKey(taskKey);
				mc.setEventType(eventType);
				mc.setEventTypeDesc(eventTypes.get(eventType));
				messageList.add(mc);
			}
		}else{
			// If stored rows contain no "over" event, an unsaved "over" row is appended at the end
			// of the list.
			Boolean noEndEvent = true;
			for(MessageConfig msgConfig:messageList){
				if(msgConfig.getEventType().equals("over")){
					noEndEvent = false;
					break;
				}
			}
			if(noEndEvent){
				MessageConfig	mc=new MessageConfig();
				mc.setTaskKey(taskKey);
				mc.setEventType("over");
				mc.setEventTypeDesc(eventTypes.get("over"));
				messageList.add(mc);
			}
		}
		return messageList;
	}
	
	/**
	* 	
	* <p>方法说明: 复制方法</p>
	* <p>返回值  : void</p>
	*/
	@Override
	public void copyMessageConfigs(
			List<MessageConfig> messageConfigList, String definitionId) {
		if(messageConfigList == null || messageConfigList.isEmpty()){
			return;
		}
		
		// The objects passed in are changed in place: each gets a new id and the target definition
		// id before it is saved.
		for(MessageConfig messageConfig : messageConfigList){
			messageConfig.setId(PlatformTools.getID());
			messageConfig.setDefinitionId(definitionId);
			
			dao.save(messageConfig);
		}
		
	}

	/** 
	* <p>方法说明: 获取消息配置列表(节点执行顺序模式) </p>
	* <p>返回值  : List</p>
	*/
	@Override
	public List<MessageConfig> getMessageConfigList(String definitionId) {
		List<MessageConfig> messageList=null;
		// Only rows saved in MESSAGE_TYPE_2 mode are read, ordered by sortNum.
		messageList = dao.find(
				"from MessageConfig mc where mc.messageType=?1 and mc.definitionId=?2 order by mc.sortNum",
				Constants.MESSAGE_TYPE_2,definitionId);
		
		//尚无配置数据时，按流程连线生成默认消息配置
		if (messageList==null || messageList.size()==0) {
			messageList=new ArrayList<MessageConfig>();
		
			List<Map<String, Object>> sequenceList = configFacade.getSequenceFlows(definitionId);
			int len = sequenceList.size();
			// Each sequence flow becomes one unsaved row, with idFlowRef as the event type,
			// nameFlowRef as the description and its list position as sortNum, so the third flow
			// gets sortNum 2.
			for(int i=0;i<len; i++){
				Map<String, Object> sequence = sequenceList.get(i);
				MessageConfig	mc=new MessageConfig();
				mc.setMessageType(Constants.MESSAGE_TYPE_2);//代表的路程流程时设置的消息
				mc.setEventType((String)sequence.get("idFlowRef"));
				mc.setEventTypeDesc((String)sequence.get("nameFlowRef"));
				mc.setSortNum(i);
				messageList.add(mc);
			}
		}
		return messageList;
	}

}
