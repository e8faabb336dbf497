package com.garvalio.bpm.config.cache;

import com.garvalio.bpm.runtime.ext.RoleInfo;
import com.garvalio.bpm.runtime.ext.UserInfo;

import java.util.List;

/**
 * Lookups of users and roles. BpmUserImpl answers them from an IBpmUserRole bean when one exists,
 * else from BpmCache.
 */
public interface IBpmUser {

	/**
	 * 获取所有角色信息
	 * 
	 * @return
	 */
	public List<RoleInfo> getAllRole();

	/**
	 * 根据角色ID获取角色实体
	 * 
	 * @param roleId
	 * @return
	 */
	public RoleInfo getRole(String roleId);

	/**
	 * 获取所有人员信息
	 * 
	 * @return
	 */
	public List<UserInfo> getAllUser();

	/**
	 * 根据人员ID获取人员实体
	 * 
	 * @param userId
	 * @return
	 */
	public UserInfo getUser(String userId);
	
	/**
	 * 获取当前用户信息
	 * @return
	 */
	public UserInfo getCurrentUser();
}
