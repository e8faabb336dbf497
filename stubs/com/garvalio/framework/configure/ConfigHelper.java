/*
 * Stand-in for the platform framework's settings reader, which cannot be had. It reads bpm.properties
 * from the classpath as UTF-8; a Java system property of the same name wins over the file.
 */
package com.garvalio.framework.configure;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ConfigHelper {

	private static final Properties settings = new Properties();

	static {
		try (InputStream in = ConfigHelper.class.getResourceAsStream("/bpm.properties")) {
			settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("bpm.properties cannot be read", e);
		}
	}

	public static String getConfig(String key) {
		return System.getProperty(key, settings.getProperty(key));
	}
}
