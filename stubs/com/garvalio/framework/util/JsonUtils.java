/*
 * Stand-in for the platform framework's JSON tools, which cannot be had: Jackson conversions that skip
 * properties the target does not have.
 */
package com.garvalio.framework.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {

	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static <T> T covertValue(Object value, Class<T> type) {
		return mapper.convertValue(value, type);
	}

	public static <T> T toObject(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
