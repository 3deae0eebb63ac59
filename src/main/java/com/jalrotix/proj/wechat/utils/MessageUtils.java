/*
 * Helpers for moving between WeChat XML and message beans. XStream instances handle binding, while
 * org.json reads single fields for routing. buildTextResponseMessage makes a reply addressed back
 * to the request's sender.
 */
package com.jalrotix.proj.wechat.utils;

import com.jalrotix.proj.wechat.message.request.BaseRequestMessage;
import com.jalrotix.proj.wechat.message.response.BaseResponseMessage;
import com.jalrotix.proj.wechat.message.response.TextResponseMessage;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import org.json.JSONObject;
import org.json.XML;

/**
 * 微信消息工具
 */
public class MessageUtils {

	/**
	 * 微信 xml 与消息对象互转
	 */
	public static XStream xstream(Class<?> type) {
		// A fresh XStream is built on every call, so per-type aliases never leak between message
		// classes.
		XStream xs = new XStream(new DomDriver("UTF-8"));
		// Limits which classes XStream will instantiate while reading to those under this package
		// tree.
		xs.allowTypesByWildcard(new String[] { "com.jalrotix.proj.wechat.**" });
		// Lets WeChat add elements that a bean lacks without the read failing.
		xs.ignoreUnknownElements();
		xs.processAnnotations(type);
		// Binds the root <xml> element to the requested class, so one root name can map to many
		// types.
		xs.alias("xml", type);
		return xs;
	}

	private static JSONObject fields(String xml) {
		// keepStrings true leaves values such as 1348831860 as text, not numbers; getJSONObject
		// throws if the root element is not xml.
		return XML.toJSONObject(xml, true).getJSONObject("xml");
	}

	public static String getMessageType(String xml) {
		return fields(xml).optString("MsgType");
	}

	/**
	 * 事件类型，没有事件时为空串
	 */
	public static String getEventType(String xml) {
		return fields(xml).optString("Event");
	}

	public static String getField(String xml, String name) {
		// Returns an empty string when the element is absent, never null.
		return fields(xml).optString(name);
	}

	public static String toXml(Object message) {
		return xstream(message.getClass()).toXML(message);
	}

	public static String messageToXml(BaseResponseMessage message) {
		return toXml(message);
	}

	/**
	 * 文本回复，发回给消息的发送者
	 */
	public static BaseResponseMessage buildTextResponseMessage(BaseRequestMessage request, String content) {
		TextResponseMessage response = new TextResponseMessage();
		// From and to are swapped so the reply goes back to the user who sent the request.
		response.setToUserName(request.getFromUserName());
		response.setFromUserName(request.getToUserName());
		// Milliseconds divided by 1000 gives Unix seconds, for example 1700000000123 becomes
		// 1700000000.
		response.setCreateTime(System.currentTimeMillis() / 1000);
		response.setMsgType("text");
		response.setContent(content);
		return response;
	}
}
