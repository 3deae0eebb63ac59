/*
 * Maps WeChat MsgType values to constants; getIndex returns the wire string, such as "voice" for
 * VOICE_MESSAGE.
 */
package com.jalrotix.proj.wechat.enums;

/**
 * 消息类型，index 为微信的 MsgType
 */
public enum MessageType implements IndexedEnum {
    TEXT_MESSAGE("text"),
    VOICE_MESSAGE("voice"),
    EVENT("event");

    private final String index;

    MessageType(String index) {
        this.index = index;
    }

    @Override
    public String getIndex() {
        return index;
    }
}
