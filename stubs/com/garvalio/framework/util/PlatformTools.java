/*
 * Stand-in for the platform framework's tools, which cannot be had: new 32-character ids.
 */
package com.garvalio.framework.util;

import java.util.UUID;

public class PlatformTools {

	public static String getID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
