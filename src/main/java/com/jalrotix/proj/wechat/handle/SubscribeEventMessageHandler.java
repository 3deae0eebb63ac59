/*
 * Handles subscribe events by always replying with one fixed welcome text. When the request is a
 * ScanQrWithParameterEventRequestMessage, it first converts the request to XML and then to JSON,
 * and passes the inner xml object to the addFollowInfo logic. A failure in that step is only
 * logged, so the welcome reply is still sent.
 */
package com.jalrotix.proj.wechat.handle;

import cn.hutool.json.JSONObject;
import cn.hutool.json.XML;

import com.telvalia.logic.LogicServer;
import com.jalrotix.proj.wechat.annotation.MessageProcessor;
import com.jalrotix.proj.wechat.enums.EventType;
import com.jalrotix.proj.wechat.enums.MessageType;
import com.jalrotix.proj.wechat.handler.AbstractMessageHandler;
import com.jalrotix.proj.wechat.message.request.BaseRequestMessage;
import com.jalrotix.proj.wechat.message.request.ScanQrWithParameterEventRequestMessage;
import com.jalrotix.proj.wechat.message.response.BaseResponseMessage;
import com.jalrotix.proj.wechat.utils.MessageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 关注事件
 */
@Component
@MessageProcessor(messageType = MessageType.EVENT, eventType = EventType.EVENT_SUBSCRIBE)
public class SubscribeEventMessageHandler extends AbstractMessageHandler {
    private static final Logger log = LoggerFactory.getLogger(SubscribeEventMessageHandler.class);
	@Autowired
	private LogicServer logicServer;

    @Override
    public BaseResponseMessage doHandleMessage(BaseRequestMessage baseMessage) {
        //用户未关注时，扫描二维码关注事件需要走此分支
        if(baseMessage instanceof ScanQrWithParameterEventRequestMessage) {
        	ScanQrWithParameterEventRequestMessage req = (ScanQrWithParameterEventRequestMessage) baseMessage;
        	String str = MessageUtils.toXml(req);
        	// Hutool's XML conversion wraps the fields under the root element name, so the next
        	// step reads the "xml" key to drop that wrapper.
        	JSONObject json = XML.toJSONObject(str);
        	try {
        		logicServer.run("addFollowInfo", json.get("xml").toString());
        	}catch(Exception e) {
        		log.info("处理用户未关注时扫描二维码关注事件异常",e);
        	}
        }
        
        // The same text is sent to every subscriber, whether or not the QR branch ran.
        String temp = "您好，感谢您关注“示例公用事业”微信公众号，我们将竭诚为您服务，客服咨询电话0000-0000000！\n\n" +
				"1、示例公用事业公众号缴费视频教程，请查看<a href=\"https://articles.example/payment-video\">网上缴费视频教程</a>\n" +
				"2、如何进行网上缴费？查询用户编号？查找写卡网点等，请点击<a href=\"https://articles.example/payment-guide\">缴费操作说明</a>";
        return MessageUtils.buildTextResponseMessage(baseMessage, temp);
    }
}
