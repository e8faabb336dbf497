/*
 * Stand-in for the platform framework's message template store, which cannot be had. The template of an
 * id is the file templates/{id}.vm on the classpath (stubs/templates); an unknown id has none.
 */
package com.garvalio.framework.template;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TemplateHelper {

	public static String getTemplateContentById(String messageTemplateId) {
		try (InputStream in = TemplateHelper.class.getResourceAsStream("/templates/" + messageTemplateId + ".vm")) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
