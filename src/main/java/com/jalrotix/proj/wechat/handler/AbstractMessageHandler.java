/*
 * Base type that the handler lookup returns; its public entry point simply passes the request
 * through.
 */
package com.jalrotix.proj.wechat.handler;

import com.jalrotix.proj.wechat.message.request.BaseRequestMessage;
import com.jalrotix.proj.wechat.message.response.BaseResponseMessage;

/**
 * 消息处理器父类
 */
public abstract class AbstractMessageHandler implements MessageHandler {

	public BaseResponseMessage handleMessage(BaseRequestMessage message) {
		// Returns whatever doHandleMessage produces for the message, unchanged.
		return doHandleMessage(message);
	}
}
