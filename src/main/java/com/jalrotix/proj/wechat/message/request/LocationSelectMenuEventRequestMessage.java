package com.jalrotix.proj.wechat.message.request;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 地点选择菜单事件
 */
@XStreamAlias("xml")
@Data
@EqualsAndHashCode(callSuper=true)
public class LocationSelectMenuEventRequestMessage extends EventRequestMessage {

    /**
     * 事件KEY值，由开发者在创建菜单时设定
     */
    @XStreamAlias("EventKey")
    private String eventKey;

    /**
     * 事件发送地理位置信息
     */
    @XStreamAlias("SendLocationInfo")
    private SendLocationInfo sendLocationInfo;

}
