/*
 * Holds the fields shared by incoming message XML. XStreamAlias binds the root element xml and
 * each tag to a field, and subclasses add their own tags on top.
 */
package com.jalrotix.proj.wechat.message.request;

import com.jalrotix.proj.wechat.bean.BaseBean;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 请求消息公共部分
 */
@XStreamAlias("xml")
@Data
@EqualsAndHashCode(callSuper = false)
public class BaseRequestMessage extends BaseBean {

    // 开发者微信号
    @XStreamAlias("ToUserName")
    private String toUserName;

    // 发送方帐号（openid）
    @XStreamAlias("FromUserName")
    private String fromUserName;

    /**
     * A Long rather than a primitive, so a message without a CreateTime tag leaves it null.
     */
    @XStreamAlias("CreateTime")
    private Long createTime;

    @XStreamAlias("MsgType")
    private String msgType;
}
