/*
 * Stand-in for the platform framework's message service, which cannot be had. It delivers a message by
 * writing one log line for it.
 */
package com.garvalio.framework.message;

import com.garvalio.framework.message.domain.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHelper2 {

	static Logger log = LoggerFactory.getLogger(MessageHelper2.class);

	public static void sendMessage(String userId, Message msg) {
		log.info("message to {}: type={} source={} title={} content={} params={}", userId, msg.getMessageType(),
				msg.getSourceType(), msg.getTitle(), msg.getContent(), msg.getParams());
	}
}
