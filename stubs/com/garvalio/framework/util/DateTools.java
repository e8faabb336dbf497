/*
 * Stand-in for the platform framework's date tools, which cannot be had: today and now as text.
 */
package com.garvalio.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTools {

	public static String getYmdStr() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String getYmdHmsStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
