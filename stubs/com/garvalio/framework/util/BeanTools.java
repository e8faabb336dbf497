/*
 * Stand-in for the platform framework's bean tools, which cannot be had: property copies through
 * commons-beanutils, so the converters that callers register take effect.
 */
package com.garvalio.framework.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;

public class BeanTools {

	public static <T> T copyBean(Object source, Class<T> type) {
		if (source == null) {
			return null;
		}
		try {
			T target = type.getDeclaredConstructor().newInstance();
			BeanUtils.copyProperties(target, source);
			return target;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T> List<T> convert(List<?> sources, Class<T> type) {
		List<T> targets = new ArrayList<T>();
		for (Object source : sources) {
			targets.add(copyBean(source, type));
		}
		return targets;
	}
}
