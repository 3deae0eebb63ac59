/*
 * Value key used to look up a message handler; Lombok's @Data builds a constructor over its two
 * final fields plus equality on them.
 */
package com.jalrotix.proj.wechat.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 查找消息处理器的依据：消息类型与事件类型
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class MessageHandlerElement extends BaseBean {

	private final String messageType;

	private final String eventType;
}
