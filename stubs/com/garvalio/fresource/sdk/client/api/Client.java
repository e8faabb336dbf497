/*
 * Stand-in for the user/role resource SDK client and its sign-in, which cannot be had. Users and roles
 * come from the data file fresource-users.json (stubs/). The current user is the one whose id the HTTP
 * request carries in the X-User-Id header, else the one the setting client.default.user names.
 */
package com.garvalio.fresource.sdk.client.api;

import com.garvalio.framework.configure.ConfigHelper;
import com.garvalio.framework.util.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class Client {

	private static final Client instance = new Client();

	private final List<Map<String, Object>> users;

	private final List<Map<String, Object>> roles;

	@SuppressWarnings("unchecked")
	private Client() {
		try (InputStream in = Client.class.getResourceAsStream("/fresource-users.json")) {
			Map<String, List<Map<String, Object>>> data = JsonUtils.toObject(new String(in.readAllBytes(), "UTF-8"), Map.class);
			users = data.get("users");
			roles = data.get("roles");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Client getInstance() {
		return instance;
	}

	public List<Map<String, Object>> getAllUser() {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> user : users) {
			list.add(new HashMap<>(user));
		}
		return list;
	}

	public List<Map<String, Object>> getAllRole() {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> role : roles) {
			Map<String, Object> map = new HashMap<>(role);
			map.remove("users");
			list.add(map);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getUsersByRoleCode(String roleCode) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> role : roles) {
			if (role.get("roleCode").equals(roleCode)) {
				for (Object userId : (List<Object>) role.get("users")) {
					list.add(getUser((String) userId));
				}
			}
		}
		return list;
	}

	public Map<String, Object> getUserInfo() {
		String userId = null;
		if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes) {
			userId = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().getHeader("X-User-Id");
		}
		return getUser(userId != null ? userId : ConfigHelper.getConfig("client.default.user"));
	}

	private Map<String, Object> getUser(String userId) {
		for (Map<String, Object> user : users) {
			if (user.get("id").equals(userId)) {
				return new HashMap<>(user);
			}
		}
		return null;
	}
}
