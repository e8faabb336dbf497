/*
 * Serves users and roles from one of two sources, chosen again on every call. An IBpmUserRole bean
 * from the application container is used when getBpmUserRole returns one. Otherwise the data comes
 * from BpmCache, or, for the current user, directly from the Client. Results from the bean arrive
 * as maps and are converted to RoleInfo or UserInfo.
 */
package com.garvalio.bpm.config.cache;

import com.garvalio.bpm.runtime.ext.RoleInfo;
import com.garvalio.bpm.runtime.ext.UserInfo;
import com.garvalio.framework.bpm.IBpmUserRole;
import com.garvalio.framework.container.AppContainer;
import com.garvalio.framework.util.BeanTools;
import com.garvalio.framework.util.JsonUtils;
import com.garvalio.fresource.sdk.client.api.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("bpmUser")
public class BpmUserImpl implements IBpmUser {
	static Logger log = LoggerFactory.getLogger(BpmUserImpl.class);

	@Override
	public List<RoleInfo> getAllRole() {
		IBpmUserRole bpmUserRole = getBpmUserRole();
		if (bpmUserRole != null) {
			List<RoleInfo> resultList = new ArrayList<>();
			List<Map<String, Object>> list = bpmUserRole.getAllRole();
			if (list != null && !list.isEmpty()) {
				for (Map<String, Object> map : list) {
					try {
						// A map that fails to convert is skipped with its stack trace printed, so
						// the list can be shorter than the bean's. A null or empty list from the
						// bean gives an empty list and does not fall back to the cache.
						RoleInfo roleInfo = JsonUtils.covertValue(map, RoleInfo.class);
						resultList.add(roleInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return resultList;
		} else {
			log.info("未实现IBpmUserRole,从缓存获取数据");
			return BpmCache.getAllRole();
		}

	}

	@Override
	public RoleInfo getRole(String roleId) {
		IBpmUserRole bpmUserRole = getBpmUserRole();
		if (bpmUserRole != null) {
			// Unlike the list methods, a conversion error here is not caught and reaches the
			// caller.
			return JsonUtils.covertValue(bpmUserRole.getRole(roleId), RoleInfo.class);
		} else {
			log.info("未实现IBpmUserRole,从缓存获取数据");
			return BpmCache.getRole(roleId);
		}
	}

	@Override
	public List<UserInfo> getAllUser() {
		IBpmUserRole bpmUserRole = getBpmUserRole();
		if (bpmUserRole != null) {
			List<UserInfo> resultList = new ArrayList<>();
			List<Map<String, Object>> list = bpmUserRole.getAllUser();
			if (list != null && !list.isEmpty()) {
				for (Map<String, Object> map : list) {
					try {
						UserInfo userInfo = JsonUtils.covertValue(map, UserInfo.class);
						resultList.add(userInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return resultList;
		} else {
			log.info("未实现IBpmUserRole,从缓存获取数据");
			return BpmCache.getAllUser();
		}

	}

	@Override
	public UserInfo getUser(String userId) {
		IBpmUserRole bpmUserRole = getBpmUserRole();
		if (bpmUserRole != null) {
			return JsonUtils.covertValue(bpmUserRole.getUser(userId), UserInfo.class);
		} else {
			log.info("未实现IBpmUserRole,从缓存获取数据");
			return BpmCache.getUser(userId);
		}
	}

	@Override
	public UserInfo getCurrentUser() {
		IBpmUserRole bpmUserRole = getBpmUserRole();
		if (bpmUserRole != null) {
			return JsonUtils.covertValue(bpmUserRole.getCurrentUser(), UserInfo.class);
		} else {
			log.info("未实现IBpmUserRole,从缓存获取数据");
			// Without the bean, the current user does not come from BpmCache; it is copied from
			// the Client's user info into a new UserInfo.
			Client client = Client.getInstance();
			return BeanTools.copyBean(client.getUserInfo(), UserInfo.class);
		}
	}

	public static IBpmUserRole getBpmUserRole() {
		// Each public method calls this lookup, and a null result selects the cache or Client
		// path.
		return AppContainer.getBean(IBpmUserRole.class);
	}

}
