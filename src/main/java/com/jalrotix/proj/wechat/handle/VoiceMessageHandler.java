/*
 * Handles voice messages in the same way as text messages. The request goes from XML to JSON, and
 * its inner xml object is passed to the VoiceMessageHandler logic. The reply field of the JSON
 * result becomes a text response, and null is returned when there is no reply or an error occurs.
 */
package com.jalrotix.proj.wechat.handle;

import cn.hutool.json.JSONObject;
import cn.hutool.json.XML;

import com.af.plugins.JsonTools;
import com.telvalia.logic.LogicServer;
import com.jalrotix.proj.wechat.annotation.MessageProcessor;
import com.jalrotix.proj.wechat.enums.MessageType;
import com.jalrotix.proj.wechat.handler.AbstractMessageHandler;
import com.jalrotix.proj.wechat.message.request.BaseRequestMessage;
import com.jalrotix.proj.wechat.message.request.VoiceRequestMessage;
import com.jalrotix.proj.wechat.message.response.BaseResponseMessage;
import com.jalrotix.proj.wechat.utils.MessageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 语音消息处理器
 */
@Component
@MessageProcessor(messageType = MessageType.VOICE_MESSAGE)
public class VoiceMessageHandler extends AbstractMessageHandler {
    private static final Logger log = LoggerFactory.getLogger(VoiceMessageHandler.class);
	@Autowired
	private LogicServer logicServer;

    @Override
    public BaseResponseMessage doHandleMessage(BaseRequestMessage baseRequestMessage) {
    	VoiceRequestMessage req = (VoiceRequestMessage) baseRequestMessage;
    	String str = MessageUtils.toXml(req);
    	JSONObject json = XML.toJSONObject(str);
    	try {
    		// The logic receives the voice message fields without the root wrapper, and its result
    		// is turned into a string before being parsed as JSON.
    		String res=String.valueOf(logicServer.run("VoiceMessageHandler", json.get("xml").toString()));
    		org.json.JSONObject ret = JsonTools.convertToJson(res);
    		String reply = ret.optString("reply");
    		// A missing reply key and an empty reply both give "", which means the message gets no
    		// response.
    		if("".equals(reply)){//当没有规则时是空，不响应
    			return null;
    		}
    		return MessageUtils.buildTextResponseMessage(baseRequestMessage, reply);
    	}catch(Exception e) {
    		log.info("语音消息处理器异常:",e);
    		return null;
    	}
    }
}
