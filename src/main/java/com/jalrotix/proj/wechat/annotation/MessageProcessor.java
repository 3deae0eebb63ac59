/*
 * Runtime-retained annotation for handler classes that declares which message type and event type
 * the class processes.
 */
package com.jalrotix.proj.wechat.annotation;

import com.jalrotix.proj.wechat.enums.EventType;
import com.jalrotix.proj.wechat.enums.MessageType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**用于 {@link MessageHandler} 接口的
 * 实现类上，可以通过 此 注解 指定相应得 消息
 * 处理方式
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface MessageProcessor {

	// Defaults to text messages when no type is given.
	MessageType messageType() default MessageType.TEXT_MESSAGE;
	EventType eventType() default EventType.NULL;
	
}
