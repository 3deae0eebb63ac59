/*
 * Holds one incoming WeChat message, with Lombok supplying accessors; toString is written by hand,
 * so it replaces the toString that @Data would generate.
 */
package com.telvalia.util;

import java.lang.reflect.Field;

import org.json.JSONObject;

import lombok.Data;

/**
 * 转给客服系统的微信消息，字段名即微信 xml 的元素名
 */
@Data
public class WeMsg {
    private String ToUserName;
    private String FromUserName;
    private String CreateTime;
    private String MsgType;
    private String Event;
    private String EventKey;
    private String Ticket;
    private String Content;
    private String MsgId;
    private String MsgDataId;
    private String Idx;
    private String MediaId;
    private String PicUrl;
    private String Format;
    private String Recognition;
    private String ThumbMediaId;
    private String Location_X;
    private String Location_Y;
    private String Scale;
    private String Label;
    private String Title;
    private String Description;
    private String Url;
    private String Latitude;
    private String Longitude;
    private String Precision;

    /**
     * 发给客服系统的消息体（JSON，只含有值的字段）
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // Every field declared here becomes a JSON key spelled exactly like the field, static
        // fields included, so renaming a field changes the key that is sent.
        for (Field field : WeMsg.class.getDeclaredFields()) {
            try {
                // putOpt skips null values, so unset fields are left out. Reading private fields
                // needs no setAccessible, because the calling class is WeMsg itself.
                json.putOpt(field.getName(), field.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return json.toString();
    }
}
