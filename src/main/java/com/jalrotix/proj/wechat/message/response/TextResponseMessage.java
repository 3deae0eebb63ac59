/*
 * Text reply, the only concrete response type that MessageUtils builds.
 */
package com.jalrotix.proj.wechat.message.response;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文本回复
 */
@XStreamAlias("xml")
@Data
@EqualsAndHashCode(callSuper = true)
public class TextResponseMessage extends BaseResponseMessage {

	/**
	 * Reply body, for example the reply found by keyword rules.
	 */
	@XStreamAlias("Content")
	private String content;
}
