/*
 * Sends WeChat template messages for rows chosen by a named query. Each row goes either to its own
 * f_open_id or, when isAll is set, to every follower. The outcome is written back to
 * t_template_push, and the counts are returned as {"count", "sent"}.
 */
package com.telvalia.logic;

import com.telvalia.sql.SqlServer;
import com.telvalia.util.WechatApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import cn.hutool.core.date.DateUtil;
import cn.hutool.http.HttpUtil;

/**
 * 模板消息推送：按命名 SQL 取待推送的消息，逐条发送并记下结果
 */
@Component
public class PushLogic {

	private static final Logger log = LoggerFactory.getLogger(PushLogic.class);

	@Autowired
	private SqlServer sqlServer;

	@Autowired
	private WechatApiUtil wechatApiUtil;

	/**
	 * params：sql、params、appId、appSecret，isAll 时发给全部关注者
	 */
	public Object push(JSONObject params) {
		String token = wechatApiUtil.getAuthToken(params.getString("appId"), params.getString("appSecret"));
		// A missing or non-object params entry becomes an empty object.
		JSONArray rows = sqlServer.query(params.getString("sql"), params.optJSONObject("params") == null ? new JSONObject() : params.getJSONObject("params"));
		// Followers are fetched once and reused for every row.
		List<String> followers = params.optBoolean("isAll") ? followers(token) : null;
		int sent = 0;
		for (Object item : rows) {
			JSONObject row = (JSONObject) item;
			String cause = "";
			// Without isAll, each row gets one recipient; an absent f_open_id becomes an empty
			// string.
			for (String openid : followers == null ? List.of(row.optString("f_open_id")) : followers) {
				JSONObject message = new JSONObject().put("touser", openid).put("template_id", row.getString("f_template_id"))
						.put("url", row.optString("f_url")).put("data", new JSONObject(row.getString("f_data")));
				JSONObject result = new JSONObject(HttpUtil.post(
						"https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=" + token, message.toString()));
				// A missing errcode reads as 0 and counts as success. Across many recipients,
				// cause keeps only the last error.
				if (result.optInt("errcode") != 0) {
					cause = result.optString("errmsg", result.toString());
				}
			}
			// One failed recipient marks the whole row as 推送失败, with a null cause when it
			// succeeded.
			sqlServer.runSQL("update t_template_push set f_send_state = ?, f_fail_cause = ?, f_send_date = ? where id = ?",
					cause.isEmpty() ? "已推送" : "推送失败", cause.isEmpty() ? null : cause, DateUtil.now(), row.get("id"));
			sent += cause.isEmpty() ? 1 : 0;
		}
		log.debug("模板消息推送 {} 条，成功 {} 条", rows.length(), sent);
		return new JSONObject().put("count", rows.length()).put("sent", sent);
	}

	/**
	 * 全部关注者的 openid（每次最多一万个，取满一页时接着取）
	 */
	private List<String> followers(String token) {
		List<String> openids = new ArrayList<>();
		JSONObject page;
		do {
			page = new JSONObject(HttpUtil.get("https://api.weixin.qq.com/cgi-bin/user/get?access_token=" + token
					+ "&next_openid=" + (openids.isEmpty() ? "" : openids.get(openids.size() - 1))));
			// A page without data, such as an empty account, adds nothing.
			if (page.optJSONObject("data") != null) {
				page.getJSONObject("data").getJSONArray("openid").forEach(openid -> openids.add(openid.toString()));
			}
		} while (page.optInt("count") >= 10000);
		return openids;
	}
}
