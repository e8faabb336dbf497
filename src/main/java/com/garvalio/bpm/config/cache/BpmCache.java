/*
 * Holds three Ehcache caches registered with the shared CacheManager: process definitions keyed by
 * define id, users keyed by user id, and roles keyed by role id. Definitions enter only through
 * set or replace and never expire. Users and roles are loaded lazily from the Client service when
 * a lookup misses or a cache is empty, and they expire after an hour. refresh empties the user and
 * role caches so the next lookup reloads them, and leaves definitions untouched.
 */
package com.garvalio.bpm.config.cache;

import com.garvalio.bpm.config.definition.ProcessDefinitionConfig;
import com.garvalio.bpm.runtime.ext.RoleInfo;
import com.garvalio.bpm.runtime.ext.UserInfo;
import com.garvalio.fresource.sdk.client.api.Client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

public class BpmCache {
	/**
	 * Process-wide singleton manager; the static block below adds the three named caches to it
	 * once, when this class is first loaded.
	 */
	static CacheManager cacheManager = CacheManager.getInstance();
	static Ehcache bpmCache;
	static Ehcache bpmUserCache;
	static Ehcache bpmRoleCache;

	static {
		// 流程缓存
		CacheConfiguration config = new CacheConfiguration();
		config.setName("bpmCache");
		// Eternal entries are never removed by time; one leaves through replace or through
		// eviction past the 500000-entry heap limit.
		config.setMaxEntriesLocalHeap(500000);
		config.setEternal(true);
		bpmCache = new Cache(config);
		cacheManager.addCache(bpmCache);

		// 流程用户缓存
		CacheConfiguration userConfig = new CacheConfiguration();
		userConfig.setName("bpmUserCache");
		userConfig.setMaxEntriesLocalHeap(500000);
		userConfig.setEternal(false);
		// Idle and live limits are both 3600 seconds, so an entry expires one hour after it was
		// put, whether or not it was read.
		userConfig.setTimeToIdleSeconds(60 * 60);
		userConfig.setTimeToLiveSeconds(60 * 60);
		bpmUserCache = new Cache(userConfig);
		cacheManager.addCache(bpmUserCache);

		// 流程角色缓存
		CacheConfiguration roleConfig = new CacheConfiguration();
		roleConfig.setName("bpmRoleCache");
		roleConfig.setMaxEntriesLocalHeap(50000);
		roleConfig.setEternal(false);
		roleConfig.setTimeToIdleSeconds(60 * 60);
		roleConfig.setTimeToLiveSeconds(60 * 60);
		bpmRoleCache = new Cache(roleConfig);
		cacheManager.addCache(bpmRoleCache);
	}

	public static UserInfo getUser(String userId) {
		// A miss reloads every user from Client, not just this one, then retries once; an id
		// Client does not return yields null, and each such lookup repeats the full load.
		Element userElement = bpmUserCache.get(userId);
		if (userElement == null) {
			initUserCache();
			userElement = bpmUserCache.get(userId);
		}
		if (userElement == null) {
			return null;
		}
		return (UserInfo) userElement.getObjectValue();
	}

	/**
	 * Builds a fixed list of three users, new on each call.
	 */
	public static List<UserInfo> getUser() {
		List<UserInfo> uList = new ArrayList<UserInfo>();
		UserInfo user = new UserInfo();
		user.setId("21");
		user.setLoginName("0021");
		user.setRealName("Testuser");
		UserInfo user1 = new UserInfo();
		user1.setId("013");
		user1.setLoginName("0013");
		user1.setRealName("张三");
		UserInfo user2 = new UserInfo();
		user2.setId("014");
		user2.setLoginName("0014");
		user2.setRealName("李四");
		uList.add(user);
		uList.add(user1);
		uList.add(user2);
		return uList;
	}

	/**
	 * Puts each Client user under its id without clearing first, so an entry already cached stays
	 * until it expires. If an exception occurs, users put before it remain and the error reaches
	 * the caller.
	 */
	private static void initUserCache() {
		try {
			Client client = Client.getInstance();
			List<Map<String, Object>> userList = client.getAllUser();
			for (Map<String, Object> userMap : userList) {
				UserInfo userInfo = new UserInfo();
				userInfo.setId((String) userMap.get("id"));
				userInfo.setLoginName((String) userMap.get("loginName"));
				userInfo.setRealName((String) userMap.get("realName"));
				// A later user with the same id overwrites the earlier entry.
				Element ue = new Element(userInfo.getId(), userInfo);
				bpmUserCache.put(ue);
			}
		} catch (Exception e) {
			throw new IllegalStateException("用户加载失败", e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<UserInfo> getAllUser() {
		List<UserInfo> userList = new ArrayList<UserInfo>();
		// An empty cache, as at start or after clearUserCache, triggers one full load; if Client
		// returns no users the result stays empty.
		Map<Object, Element> userMap = bpmUserCache.getAll(bpmUserCache.getKeys());
		if (userMap == null || userMap.size() == 0) {
			initUserCache();
			userMap = bpmUserCache.getAll(bpmUserCache.getKeys());
		}
		for (Iterator it = userMap.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			// A key listed above but gone by the bulk read, expired or removed, has no element.
			Element element = userMap.get(key);
			if (element != null) {
				userList.add((UserInfo) element.getObjectValue());
			}
		}
		return userList;
	}

	public static RoleInfo getRole(String roleId) {
		// As in getUser, a miss reloads every role together with its users and retries once,
		// returning null if the id is still absent.
		Element roleElement = bpmRoleCache.get(roleId);
		if (roleElement == null) {
			initRoleCache();
			roleElement = bpmRoleCache.get(roleId);
		}
		if (roleElement == null) {
			return null;
		}
		return (RoleInfo) roleElement.getObjectValue();
	}

	/**
	 * Makes one extra Client call per role to attach that role's users, stored as raw maps. On
	 * failure, roles put before the exception remain and the error reaches the caller.
	 */
	private static void initRoleCache() {
		try {
			Client client = Client.getInstance();
			List<Map<String, Object>> roleList = client.getAllRole();
			for (Map<String, Object> roleMap : roleList) {
				RoleInfo roleInfo = new RoleInfo();
				roleInfo.setId((String) roleMap.get("id"));
				roleInfo.setRoleName((String) roleMap.get("roleName"));
				roleInfo.setRoleCode((String) roleMap.get("roleCode"));
				List<Map<String, Object>> users = client.getUsersByRoleCode(roleInfo.getRoleCode());
				roleInfo.setUserList(users);
				Element ue = new Element(roleInfo.getId(), roleInfo);
				bpmRoleCache.put(ue);
			}
		} catch (Exception e) {
			throw new IllegalStateException("角色加载失败", e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<RoleInfo> getAllRole() {
		List<RoleInfo> roleList = new ArrayList<RoleInfo>();
		// Same pattern as getAllUser: an empty cache triggers one full role load, and null
		// elements for keys gone between the two reads are skipped.
		Map<Object, Element> roleMap = bpmRoleCache.getAll(bpmRoleCache.getKeys());
		if (roleMap == null || roleMap.size() == 0) {
			initRoleCache();
			roleMap = bpmRoleCache.getAll(bpmRoleCache.getKeys());
		}
		for (Iterator it = roleMap.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			Element element = roleMap.get(key);
			if (element != null) {
				roleList.add((RoleInfo) element.getObjectValue());
			}
		}
		return roleList;
	}

	/**
	 * 替换缓存中的流程定义配置实体
	 *
	 * @param definition
	 */
	public static void replace(ProcessDefinitionConfig definition) {
		// Removes and then puts under the same defineId; a null definition fails here with a
		// NullPointerException.
		bpmCache.remove(definition.getDefineId());
		set(definition);
	}

	/**
	 * 根据定义流程ID 获取流程定义实体
	 *
	 * @param defineId
	 * @return
	 */
	public static ProcessDefinitionConfig get(String defineId) {
		// Nothing loads definitions on a miss, so null means this id was never stored through set
		// or replace, or it was evicted.
		Element element = bpmCache.get(defineId);
		if (element == null) {
			return null;
		}
		return (ProcessDefinitionConfig) element.getObjectValue();
	}

	/**
	 * 设置缓存中的流程定义配置实体
	 *
	 * @param definition
	 */
	public static void set(ProcessDefinitionConfig definition) {
		bpmCache.put(new Element(definition.getDefineId(), definition));
	}

	public static void clearUserCache() {
		bpmUserCache.removeAll();
	}

	public static void clearRoleCache() {
		bpmRoleCache.removeAll();
	}

	public static void refresh() {
		// The next getUser, getAllUser, getRole or getAllRole call reloads from Client.
		clearUserCache();
		clearRoleCache();
	}
}
