/*
 * Stand-in for the platform framework's user and role source, which cannot be had. Each map has the
 * keys id, loginName and realName for a user, and id, roleCode and roleName for a role.
 */
package com.garvalio.framework.bpm;

import java.util.List;
import java.util.Map;

public interface IBpmUserRole {

	List<Map<String, Object>> getAllRole();

	Map<String, Object> getRole(String roleId);

	List<Map<String, Object>> getAllUser();

	Map<String, Object> getUser(String userId);

	Map<String, Object> getCurrentUser();
}
