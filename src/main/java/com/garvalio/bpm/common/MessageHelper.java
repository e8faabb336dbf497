/*
 * Static hook taking a user id and a framework Message, with no body.
 */
package com.garvalio.bpm.common;

import com.garvalio.framework.message.domain.Message;

public class MessageHelper {

	public static void sendMessage(String userId, Message msg) {
	}
}
