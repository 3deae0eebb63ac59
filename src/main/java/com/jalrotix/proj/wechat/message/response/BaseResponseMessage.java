/*
 * Header shared by every outgoing reply. The sender and receiver fields are the swapped ones from
 * the request, and the xml alias makes it serialise with an <xml> root.
 */
package com.jalrotix.proj.wechat.message.response;

import com.jalrotix.proj.wechat.bean.BaseBean;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 响应消息公共部分
 */
@XStreamAlias("xml")
@Data
@EqualsAndHashCode(callSuper = false)
public class BaseResponseMessage extends BaseBean {

	// 接收方帐号（openid）
	@XStreamAlias("ToUserName")
	private String toUserName;

	// 开发者微信号
	@XStreamAlias("FromUserName")
	private String fromUserName;

	/**
	 * buildTextResponseMessage fills this with Unix seconds, not milliseconds.
	 */
	@XStreamAlias("CreateTime")
	private Long createTime;

	@XStreamAlias("MsgType")
	private String msgType;
}
