/*
 * Plain mutable holder for one row of a process definition list. It has no logic: each field is
 * written and read only through its own setter and getter pair.
 */
package com.garvalio.bpm.config.definition;

/**
 * 流程定义列表的展示对象，属性取自引擎的ProcessDefinition
 */
public class ProcessDefinitionVO {

	private String id;

	private String key;

	private String name;

	private String description;

	/**
	 * Primitive int, so a version that is never set reads as 0, not null.
	 */
	private int version;

	private String category;

	private String deploymentId;

	private String resourceName;

	/**
	 * Primitive flag, so an instance whose setter was never called reports false, meaning not
	 * suspended.
	 */
	private boolean suspended;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * Callers must copy the engine's suspension state here; nothing in this class derives it.
	 */
	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}
}
