/*
 * Stand-in for the platform framework's template tools, which cannot be had: renders a Velocity
 * template text with the given variables. No template gives no text.
 */
package com.garvalio.framework.util;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityTools {

	private static final VelocityEngine engine = new VelocityEngine();

	public static String replaceTemplate(String content, Map<String, Object> variables) throws UnsupportedEncodingException {
		if (content == null) {
			return null;
		}
		StringWriter writer = new StringWriter();
		engine.evaluate(new VelocityContext(variables), writer, "message", content);
		return writer.toString();
	}
}
