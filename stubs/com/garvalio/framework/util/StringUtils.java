/*
 * Stand-in for the platform framework's string tools, which cannot be had.
 */
package com.garvalio.framework.util;

public class StringUtils {

	/**
	 * True for null and for a value whose text is blank.
	 */
	public static boolean isNull(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}
}
