/*
 * Business steps for WeChat messages: keyword replies delegate to TextMessageHandler's rules, and
 * follow events become rows in t_followinfo through SqlServer.
 */
package com.telvalia.logic;

import com.jalrotix.proj.wechat.handle.TextMessageHandler;
import com.telvalia.sql.SqlServer;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import cn.hutool.core.date.DateUtil;

/**
 * 微信消息的业务逻辑：关键字回复、记录关注
 */
@Component
public class MessageLogic {

	@Autowired
	private TextMessageHandler textMessageHandler;

	@Autowired
	private SqlServer sqlServer;

	/**
	 * 按关键字规则回复：匹配时 {"reply": 回复内容}，否则 {}
	 */
	public JSONObject keywordReply(String text) {
		// keywordProcess returns the matched rule row or null; a null text skips the lookup.
		JSONObject rule = text == null ? null : textMessageHandler.keywordProcess(text);
		// getString throws if the rule row has no f_autoreply_info.
		return rule == null ? new JSONObject() : new JSONObject().put("reply", rule.getString("f_autoreply_info"));
	}

	/**
	 * 扫描带参数二维码关注：记录 openid、场景值与时间
	 */
	public Object addFollowInfo(JSONObject message) {
		// The prefix is removed only at the start, so qrscene_42 is stored as 42; a missing
		// EventKey is stored as an empty string.
		return sqlServer.runSQL("insert into t_followinfo (f_openid, f_scene_key, f_follow_time) values (?, ?, ?)",
				message.optString("FromUserName"), message.optString("EventKey").replaceFirst("^qrscene_", ""),
				DateUtil.now());
	}
}
