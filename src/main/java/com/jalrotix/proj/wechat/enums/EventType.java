/*
 * Maps WeChat event names to constants through getIndex; NULL holds an empty index for messages
 * that carry no event.
 */
package com.jalrotix.proj.wechat.enums;

/**
 * 事件类型，index 为微信的 Event；NULL 表示没有事件
 */
public enum EventType implements IndexedEnum {
    NULL(""),
    EVENT_SUBSCRIBE("subscribe");

    private final String index;

    EventType(String index) {
        this.index = index;
    }

    @Override
    public String getIndex() {
        return index;
    }
}
