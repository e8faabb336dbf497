package com.garvalio.bpm.config.ext;

import com.garvalio.framework.annotation.PropertyDesc;
import com.garvalio.framework.persistent.entity.Domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Each row holds one message or remind setting for a task in a process definition, stored in
 * t_task_message_config.
 */
@Entity(name="MessageConfig")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "t_task_message_config")
public class MessageConfig extends Domain{

	private static final long serialVersionUID = -3999506118087072082L;
	/**
	 * One-character code, 1 for task config and 2 for flow config. length=1 leaves no room for a
	 * two-digit code.
	 */
	@PropertyDesc(desc = "消息配置类型， 1：任务配置， 2：流向配置")
	@Column(name="messageType",length=1)
	private String messageType;
	/**
	 * One-character code, 1 for message and 2 for remind.
	 */
	@PropertyDesc(desc = "消息类型， 1：消息， 2：提醒")
	@Column(name="type",length=1)
	private String type;
	/**
	 * The column is spelled definiton_id while the field is definitionId. Entity queries use the
	 * field name, and native SQL must use the column name.
	 */
	@Column(name="definiton_id", length=200)
	private String definitionId;
	@Column(name="task_key", length=255)
	private String taskKey;
	/**
	 * eventType and eventTypeDesc each allow up to 2000 characters.
	 */
	@Column(name="event_type", length=2000)
	private String eventType;
	@Column(name="event_type_desc", length=2000)
	private String eventTypeDesc;
	@Column(name="scope", length=500)
	private String scope;
	@Column(name="scope_roles", length=500)
	private String scopeRoles;
	@Column(name="message_id", length=32)
	private String messageId;
	/**
	 * Boxed Integer, so it may be null. JPA applies length only to string columns, so length=3
	 * does not limit this value.
	 */
	@PropertyDesc(desc = "排序号")
	@Column(name = "sortNum",length=3)
	private Integer sortNum;
	
	
	/**
	 * 
	 * messageType
	 * @return the messageType
	 */
	public String getMessageType() {
		return messageType;
	}
	
	
	/**
	 * messageType
	 *
	 * @param messageType the messageType to set
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	
	
	/**
	 * sortNum
	 * @return the sortNum
	 */
	public Integer getSortNum() {
		return sortNum;
	}
	
	
	/**
	 * sortNum
	 *
	 * @param sortNum the sortNum to set
	 */
	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
	}
	/**
	 * type
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * type
	 *
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * getTaskKey
	 * @return the taskKey
	 */
	public String getTaskKey() {
		return taskKey;
	}
	
	/**
	 * setTaskKey
	 *
	 * @param taskKey the taskKey to set
	 */
	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}
	/**
	 * getEventType
	 * @return the eventType
	 */
	public String getEventType() {
		return eventType;
	}
	
	/**
	 * setEventType
	 *
	 * @param eventType the eventType to set
	 */
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	/**
	 * getDefinitionId
	 * @return the definitionId
	 */
	public String getDefinitionId() {
		return definitionId;
	}
	
	/**
	 * setDefinitionId
	 *
	 * @param definitionId the definitionId to set
	 */
	public void setDefinitionId(String definitionId) {
		this.definitionId = definitionId;
	}
	/**
	 * getEventTypeDesc
	 * @return the eventTypeDesc
	 */
	public String getEventTypeDesc() {
		return eventTypeDesc;
	}
	
	/**
	 * setEventTypeDesc
	 *
	 * @param eventTypeDesc the eventTypeDesc to set
	 */
	public void setEventTypeDesc(String eventTypeDesc) {
		this.eventTypeDesc = eventTypeDesc;
	}
	/**
	 * getScope
	 * @return the scope
	 */
	public String getScope() {
		return scope;
	}
	
	/**
	 * setScope
	 *
	 * @param scope the scope to set
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}
	/**
	 * getScopeRoles
	 * @return the scopeRoles
	 */
	public String getScopeRoles() {
		return scopeRoles;
	}
	
	/**
	 * setScopeRoles
	 *
	 * @param scopeRoles the scopeRoles to set
	 */
	public void setScopeRoles(String scopeRoles) {
		this.scopeRoles = scopeRoles;
	}
	/**
	 * getMessageId
	 * @return the messageId
	 */
	public String getMessageId() {
		return messageId;
	}
	
	/**
	 * setMessageId
	 *
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	
	
}
