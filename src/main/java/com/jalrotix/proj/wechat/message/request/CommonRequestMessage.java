package com.jalrotix.proj.wechat.message.request;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 普通消息公共部分类
 */
public class CommonRequestMessage extends BaseRequestMessage {

    // 消息id，64位整型
    @XStreamAlias("MsgId")
    private Long msgId;

}
