package com.jalrotix.proj.wechat.core;

import com.jalrotix.proj.wechat.bean.MessageHandlerElement;
import com.jalrotix.proj.wechat.handler.AbstractMessageHandler;

/**将 {@link MessageHandler}对象经过 切面处理 包装起来
 * 功能抽象接口，由子类实现，实现方式可以是注解自动设置
 * 也可以 暴露 api 供使用者主动调用方式
 */
public interface MessageHandlerAdapter {

	/**
	 * Returns the handler wrapped for the given element; what happens when no handler matches is
	 * left to the implementation.
	 */
	AbstractMessageHandler findMessageHandler (MessageHandlerElement handler);
	
}
