/*
 * Binds the fields sent with a location-select menu event; unlike the message classes it has no
 * root xml alias, and its coordinates and scale stay as unparsed strings.
 */
package com.jalrotix.proj.wechat.message.request;

import com.jalrotix.proj.wechat.bean.BaseBean;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 地点选择菜单事件发送的位置信息
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class SendLocationInfo extends BaseBean {

    @XStreamAlias("Location_X")
    private String locationX;

    @XStreamAlias("Location_Y")
    private String locationY;

    @XStreamAlias("Scale")
    private String scale;

    @XStreamAlias("Label")
    private String label;

    @XStreamAlias("Poiname")
    private String poiname;
}
