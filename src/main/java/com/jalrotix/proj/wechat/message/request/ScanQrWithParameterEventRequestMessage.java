/*
 * Extends the event message with EventKey and Ticket for parameterised QR scans, keeping the
 * inherited event and common fields in equality.
 */
package com.jalrotix.proj.wechat.message.request;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 扫描带参数二维码事件（用户未关注时为 subscribe，EventKey 以 qrscene_ 开头）
 */
@XStreamAlias("xml")
@Data
@EqualsAndHashCode(callSuper = true)
public class ScanQrWithParameterEventRequestMessage extends EventRequestMessage {

    @XStreamAlias("EventKey")
    private String eventKey;

    @XStreamAlias("Ticket")
    private String ticket;
}
