/*
 * Answers incoming text messages by serializing the request to XML, turning that into JSON and
 * passing the content under "xml" to the logic script "TextMessageHandler". The script's "reply"
 * field becomes a text response; an empty reply or any exception yields null, meaning no response.
 * keywordProcess separately finds the first enabled keyword rule that matches an input.
 */
package com.jalrotix.proj.wechat.handle;

import cn.hutool.json.JSONObject;
import cn.hutool.json.XML;

import com.af.plugins.JsonTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.sql.SqlServer;
import com.jalrotix.proj.wechat.annotation.MessageProcessor;
import com.jalrotix.proj.wechat.enums.MessageType;
import com.jalrotix.proj.wechat.handler.AbstractMessageHandler;
import com.jalrotix.proj.wechat.message.request.BaseRequestMessage;
import com.jalrotix.proj.wechat.message.request.TextRequestMessage;
import com.jalrotix.proj.wechat.message.response.BaseResponseMessage;
import com.jalrotix.proj.wechat.utils.MessageUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 文本消息处理器
 */
@Component
@MessageProcessor(messageType = MessageType.TEXT_MESSAGE)
public class TextMessageHandler extends AbstractMessageHandler {
    private static final Logger log = LoggerFactory.getLogger(TextMessageHandler.class);
    @Autowired
    private SqlServer sqlServer;
	@Autowired
	private LogicServer logicServer;

    @Override
    public BaseResponseMessage doHandleMessage(BaseRequestMessage baseRequestMessage) {
    	// This cast sits outside the try, so a request that is not a TextRequestMessage throws
    	// instead of returning null.
    	TextRequestMessage req = (TextRequestMessage) baseRequestMessage;
    	String str = MessageUtils.toXml(req);
    	JSONObject json = XML.toJSONObject(str);
    	try {
    		// String.valueOf makes a null script result the text "null" rather than throwing here.
    		String res=String.valueOf(logicServer.run("TextMessageHandler", json.get("xml").toString()));
    		org.json.JSONObject ret = JsonTools.convertToJson(res);
    		// optString gives "" when "reply" is absent, so a missing key also means no response.
    		String reply = ret.optString("reply");
    		if("".equals(reply)){//当没有规则时是空，不响应
    			return null;
    		}
    		return MessageUtils.buildTextResponseMessage(baseRequestMessage, reply);
    	}catch(Exception e) {
    		log.info("文本消息处理器异常:",e);
    		return null;
    	}
    }

	/**
     * 关键字处理
     * @param keyword 用户输入的关键字
     * @return 匹配到的回复类型和内容，无匹配时为null
     */
    public org.json.JSONObject keywordProcess(String keyword) {
    	org.json.JSONObject json = null;
    	try {
    		// Reads every enabled rule on each call; the first row that matches, in the order the
    		// query returns, decides the reply.
    		JSONArray data = sqlServer.query("select * from t_keywordreply where f_state = '启用'");
    		Iterator it = data.iterator();
    		while (it.hasNext()) {
    			org.json.JSONObject o = (org.json.JSONObject) it.next();
    			String f_keyword = o.getString("f_keyword");
    			String f_type = o.getString("f_type");
    			String f_autoreply_info = o.getString("f_autoreply_info");
    			json = new org.json.JSONObject();
    			// An "equal" row matches only identical text: keyword "ab" matches input "ab" but
    			// not "xab".
    			if ("equal".equals(o.getString("f_match_mode").toString())&&keyword.equals(f_keyword)) {
    				json.put("f_type", f_type);
    				json.put("f_autoreply_info", f_autoreply_info);
    				return json;
    			} else {
    				// Only rows not in "equal" mode match by substring, so "ab" is matched by input
    				// "xaby".
    				if (!"equal".equals(o.getString("f_match_mode")) && keyword.contains(f_keyword)) {
    					json.put("f_type", f_type);
    					json.put("f_autoreply_info", f_autoreply_info);
    					return json;
    				}
    			}
    		}
    		// Reached when no row matches, including when no rule is enabled.
    		return null;
    	}catch(Exception e) {
    		log.error("关键字处理异常:",e);
    		return null;
    	}
    }
}
