/*
 * Text message: the Content tag on top of CommonRequestMessage's fields, which equality also
 * includes.
 */
package com.jalrotix.proj.wechat.message.request;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文本消息
 */
@XStreamAlias("xml")
@Data
@EqualsAndHashCode(callSuper = true)
public class TextRequestMessage extends CommonRequestMessage {

    @XStreamAlias("Content")
    private String content;
}
