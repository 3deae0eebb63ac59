/*
 * Adds the Event tag to the common fields so event pushes bind here; equality includes the
 * inherited fields.
 */
package com.jalrotix.proj.wechat.message.request;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 事件消息
 */
@XStreamAlias("xml")
@Data
@EqualsAndHashCode(callSuper = true)
public class EventRequestMessage extends BaseRequestMessage {

    @XStreamAlias("Event")
    private String event;
}
