/*
 * Turns raw WeChat message XML into a typed request object in two passes. The first pass reads
 * MsgType, and Event where needed, to pick a class. The second pass has an XStream built for that
 * class parse the same text into it.
 */
package com.jalrotix.proj.wechat.converter;

import com.jalrotix.proj.wechat.message.request.BaseRequestMessage;
import com.jalrotix.proj.wechat.message.request.CommonRequestMessage;
import com.jalrotix.proj.wechat.message.request.EventRequestMessage;
import com.jalrotix.proj.wechat.message.request.LocationSelectMenuEventRequestMessage;
import com.jalrotix.proj.wechat.message.request.ScanQrWithParameterEventRequestMessage;
import com.jalrotix.proj.wechat.message.request.TextRequestMessage;
import com.jalrotix.proj.wechat.message.request.VoiceRequestMessage;
import com.jalrotix.proj.wechat.utils.MessageUtils;

import org.springframework.stereotype.Component;

/**
 * 按消息类型与事件把微信 xml 转为消息对象
 */
@Component
public class XmlMessageConvert implements MessageConvert {

	@Override
	public BaseRequestMessage doConvert(String xml) throws Exception {
		// The XML is parsed twice: once inside messageClass to read the type fields, and once here
		// by XStream into the chosen class.
		return (BaseRequestMessage) MessageUtils.xstream(messageClass(xml)).fromXML(xml);
	}

	private Class<? extends BaseRequestMessage> messageClass(String xml) {
		// A missing MsgType yields an empty string, which falls to the default branch, so any
		// unknown or absent type becomes a CommonRequestMessage.
		switch (MessageUtils.getMessageType(xml)) {
			case "text":
				return TextRequestMessage.class;
			case "voice":
				return VoiceRequestMessage.class;
			case "event":
				String event = MessageUtils.getEventType(xml);
				// getField returns an empty string when EventKey is absent, so startsWith cannot
				// hit null. For example, subscribe with EventKey qrscene_42 picks the QR class,
				// while a plain subscribe with no key falls through to EventRequestMessage.
				if ("subscribe".equals(event) && MessageUtils.getField(xml, "EventKey").startsWith("qrscene_")) {
					return ScanQrWithParameterEventRequestMessage.class;
				}
				if ("location_select".equals(event)) {
					return LocationSelectMenuEventRequestMessage.class;
				}
				return EventRequestMessage.class;
			default:
				return CommonRequestMessage.class;
		}
	}
}
