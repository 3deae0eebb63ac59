package com.jalrotix.proj.wechat.handler;

import com.jalrotix.proj.wechat.message.request.BaseRequestMessage;
import com.jalrotix.proj.wechat.message.response.BaseResponseMessage;

/**
 * 消息处理器接口
 */
public interface MessageHandler {

    /**
     * 根据传入的消息做相应的处理
     * @param message 消息
     * @return 响应消息对象
     */
	BaseResponseMessage doHandleMessage(BaseRequestMessage message);

}
