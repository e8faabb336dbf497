/*
 * Holds a role together with the ids of its members. The setter takes whole user maps but keeps
 * only their ids, and getUsers joins those ids into one comma-separated string.
 */
package com.garvalio.bpm.runtime.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 角色信息及其人员id
 */
public class RoleInfo {

	private String id;

	private String roleName;

	private String roleCode;

	/**
	 * Starts as an empty list, so getUserList and getUsers work before any setter call.
	 */
	private List<String> userList = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	/**
	 * 角色人员id列表
	 */
	public List<String> getUserList() {
		return userList;
	}

	/**
	 * 由人员信息（含id）设置角色人员
	 */
	public void setUserList(List<Map<String, Object>> users) {
		// Replaces the list rather than appending to it, so a second call drops the ids set by the
		// first.
		userList = new ArrayList<String>();
		// A null users list throws NullPointerException here.
		for (Map<String, Object> user : users) {
			// Each map must hold its id as a String, or the cast throws ClassCastException. A map
			// without an id adds null.
			userList.add((String) user.get("id"));
		}
	}

	/**
	 * 角色人员id，以逗号分隔
	 */
	public String getUsers() {
		// For example, ids 003 and 004 give "003,004". A null id is joined as the text null.
		return String.join(",", userList);
	}
}
