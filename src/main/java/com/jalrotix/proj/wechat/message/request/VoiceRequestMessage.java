/*
 * Voice message: MediaId and Format of the recording plus the Recognition text, added to
 * CommonRequestMessage's fields.
 */
package com.jalrotix.proj.wechat.message.request;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 语音消息
 */
@XStreamAlias("xml")
@Data
@EqualsAndHashCode(callSuper = true)
public class VoiceRequestMessage extends CommonRequestMessage {

    @XStreamAlias("MediaId")
    private String mediaId;

    @XStreamAlias("Format")
    private String format;

    // 语音识别结果
    @XStreamAlias("Recognition")
    private String recognition;
}
