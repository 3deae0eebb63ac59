/*
 * Returns the first injected handler whose @MessageProcessor matches both the message type and the
 * event type of the given element. Handlers without the annotation are skipped, and null is
 * returned when nothing matches.
 */
package com.jalrotix.proj.wechat.core;

import com.jalrotix.proj.wechat.annotation.MessageProcessor;
import com.jalrotix.proj.wechat.bean.MessageHandlerElement;
import com.jalrotix.proj.wechat.handler.AbstractMessageHandler;

import java.util.List;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * 按处理器上的 {@link MessageProcessor} 找消息处理器，找不到时为 null
 */
@Component
public class AnnotationMessageHandlerAdapter implements MessageHandlerAdapter {

	/**
	 * Spring fills this with every AbstractMessageHandler bean; the list order decides which
	 * handler wins when two share the same annotation values.
	 */
	@Autowired
	private List<AbstractMessageHandler> handlers;

	@Override
	public AbstractMessageHandler findMessageHandler(MessageHandlerElement element) {
		for (AbstractMessageHandler handler : handlers) {
			// getTargetClass looks through AOP proxies, so annotations on the real handler class
			// are still found when the bean is proxied.
			MessageProcessor processor = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(handler), MessageProcessor.class);
			// Both indexes must match exactly. A non-event handler declares EventType.NULL, whose
			// index is the empty string, and that matches the empty Event that MessageUtils
			// reports for non-event messages.
			if (processor != null && processor.messageType().getIndex().equals(element.getMessageType())
					&& processor.eventType().getIndex().equals(element.getEventType())) {
				return handler;
			}
		}
		return null;
	}
}
