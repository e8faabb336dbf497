/*
 * Implements IBpmUserRole with fixed map data. The role list and user list each hold one
 * hard-coded entry. getRole puts the requested id into a map with a fixed code and name. getUser
 * returns the same entry for any id. Only getCurrentUser reads live data, converting the Client's
 * user info into a map.
 */
package com.garvalio.bpm.config.controller;

import com.garvalio.framework.bpm.IBpmUserRole;
import com.garvalio.framework.util.JsonUtils;
import com.garvalio.fresource.sdk.client.api.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;

public class BpmUserController implements IBpmUserRole {

	public List<Map<String, Object>> getAllRole() {
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> json = new HashMap<>();
		json.put("id", "111");
		json.put("roleCode", "roleCode111");
		json.put("roleName", "roleName111");
		list.add(json);
		return list;
	}

	public Map<String, Object> getRole(String roleId) {
		Map<String, Object> json = new HashMap<>();
		json.put("id", roleId);
		json.put("roleCode", "roleCode111");
		json.put("roleName", "roleName111");
		return json;
	}

	public List<Map<String, Object>> getAllUser() {
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> json = new HashMap<>();
		json.put("id", "111");
		json.put("realName", "realName111");
		json.put("loginName", "loginName111");
		list.add(json);
		return list;
	}

	public Map<String, Object> getUser(@PathVariable String userId) {
		Map<String, Object> json = new HashMap<>();
		json.put("id", "111");
		json.put("realName", "realName111");
		json.put("loginName", "loginName111");
		return json;
	}

	public Map<String, Object> getCurrentUser() {
		// The map's keys come from whatever fields the Client's user info object converts to.
		return (Map<String, Object>)JsonUtils.covertValue(Client.getInstance().getUserInfo(), Map.class);
	}
}
