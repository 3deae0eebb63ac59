package standin;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）的公众平台部分：access_token、jsapi ticket、网页授权、用户、菜单、素材、群发、发布、
 * 模板消息、语音识别（只保存所提交的，不能识别语音）、设备授权，以及 cccurl 的客服转发地址。
 * 控制调用（测试或试用者）：/standin/follower、/standin/template、/standin/article、/standin/record。
 */
class WechatApi {

	/** 已发出的 token -> appid，及到期时间 */
	private final Map<String, String> tokenApp = new ConcurrentHashMap<>();
	private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
	/** appid -> 当前 token */
	private final Map<String, String> appToken = new ConcurrentHashMap<>();
	private final Map<String, String> tickets = new ConcurrentHashMap<>();
	/** 授权码 -> {appid, openid} */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	/** appid -> openid -> 用户 */
	private final Map<String, Map<String, JSONObject>> users = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> menus = new ConcurrentHashMap<>();
	/** media_id -> 素材（appid, type, name, contentType, bytes, description） */
	private final Map<String, Object[]> materials = new ConcurrentHashMap<>();
	private final Map<String, List<JSONObject>> templates = new ConcurrentHashMap<>();
	private final Map<String, List<JSONObject>> articles = new ConcurrentHashMap<>();
	private final Map<String, byte[]> voices = new ConcurrentHashMap<>();
	/** 收到的消息：模板消息、群发、客服转发、设备授权 */
	private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();

	boolean handle(Request r) throws IOException {
		switch (r.path) {
			case "/cgi-bin/token":
				r.json(issueToken(r.query.get("appid"), r.query.get("secret"), false));
				return true;
			case "/cgi-bin/stable_token": {
				JSONObject body = r.json();
				r.json(issueToken(body.optString("appid"), body.optString("secret"), body.optBoolean("force_refresh")));
				return true;
			}
			case "/connect/oauth2/authorize":
				authorize(r);
				return true;
			case "/sns/oauth2/access_token":
				r.json(oauthToken(r));
				return true;
			case "/standin/follower": {
				JSONObject user = follow(r.query.get("appid"), r.query.get("openid"), r.query.get("nickname"));
				r.json(user);
				return true;
			}
			case "/standin/template": {
				JSONObject t = new JSONObject().put("template_id", r.query.getOrDefault("template_id", UUID.randomUUID().toString().replace("-", "")))
						.put("title", r.query.get("title")).put("content", r.query.get("content"))
						.put("example", r.query.getOrDefault("example", "")).put("primary_industry", "能源")
						.put("deputy_industry", "燃气");
				templates.computeIfAbsent(r.query.get("appid"), k -> new CopyOnWriteArrayList<>()).add(t);
				r.json(t);
				return true;
			}
			case "/standin/article": {
				JSONObject a = new JSONObject().put("article_id", UUID.randomUUID().toString().replace("-", ""))
						.put("update_time", System.currentTimeMillis() / 1000)
						.put("content", new JSONObject().put("news_item", new JSONArray().put(new JSONObject()
								.put("title", r.query.get("title")).put("content", r.query.get("content"))
								.put("author", r.query.getOrDefault("author", "")).put("url", ""))));
				articles.computeIfAbsent(r.query.get("appid"), k -> new CopyOnWriteArrayList<>()).add(a);
				r.json(a);
				return true;
			}
			case "/standin/record":
				r.json(new JSONObject().put("records", new JSONArray(records.getOrDefault(r.query.get("name"), List.of()))));
				return true;
			case "/standin/aes": {
				// 加密通信的对端：解密收到的 data，把收到的内容加密后答复
				String key = StandIn.readJson("src/main/resources/system.json").getJSONObject("dataSecurity").getString("aesKey");
				JSONObject body = r.json();
				String plain = com.af.plugins.AESUtil.decrypt(body.getString("data"), key);
				JSONObject reply = new JSONObject().put("received", plain).put("length", plain.length()).put("marker", body.optString("aoteEncrypt"));
				r.reply(200, "text/plain; charset=utf-8", com.af.plugins.AESUtil.encrypt(reply.toString(), key).getBytes(StandardCharsets.UTF_8));
				return true;
			}
			case "/standin/ccc": {
				String app = tokenApp.get(String.valueOf(r.query.get("ak")));
				if (app == null) {
					r.reply(401, "text/plain", "invalid ak".getBytes(StandardCharsets.UTF_8));
				} else {
					record("ccc", new JSONObject().put("appid", app).put("body", r.text()));
					r.reply(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
				}
				return true;
			}
		}
		if (r.path.startsWith("/standin/media/")) {
			Object[] m = materials.get(r.path.substring("/standin/media/".length()));
			if (m == null) {
				r.reply(404, "text/plain", new byte[0]);
			} else {
				r.reply(200, String.valueOf(m[3]), (byte[]) m[4]);
			}
			return true;
		}
		if (!r.path.startsWith("/cgi-bin/") && !r.path.startsWith("/device/")) {
			return false;
		}
		String appid = appOf(r.query.get("access_token"));
		if (appid == null) {
			r.json(StandIn.error(40001, "invalid credential, access_token is invalid or not latest"));
			return true;
		}
		switch (r.path) {
			case "/cgi-bin/clear_quota":
				r.json(appid.equals(r.json().optString("appid")) ? StandIn.ok() : StandIn.error(40013, "invalid appid"));
				return true;
			case "/cgi-bin/ticket/getticket": {
				String ticket = tickets.computeIfAbsent(r.query.get("access_token"), k -> UUID.randomUUID().toString().replace("-", ""));
				r.json(StandIn.ok().put("ticket", ticket).put("expires_in", 7200));
				return true;
			}
			case "/cgi-bin/user/info": {
				JSONObject user = users.getOrDefault(appid, Map.of()).get(r.query.get("openid"));
				r.json(user == null ? StandIn.error(40003, "invalid openid") : user);
				return true;
			}
			case "/cgi-bin/user/get": {
				List<String> openids = new ArrayList<>(users.getOrDefault(appid, Map.of()).keySet());
				r.json(new JSONObject().put("total", openids.size()).put("count", openids.size())
						.put("data", new JSONObject().put("openid", new JSONArray(openids)))
						.put("next_openid", openids.isEmpty() ? "" : openids.get(openids.size() - 1)));
				return true;
			}
			case "/cgi-bin/menu/create": {
				JSONObject menu = r.json();
				if (!menu.has("button")) {
					r.json(StandIn.error(40016, "invalid button size"));
				} else {
					menus.put(appid, menu);
					r.json(StandIn.ok());
				}
				return true;
			}
			case "/cgi-bin/menu/get": {
				JSONObject menu = menus.get(appid);
				r.json(menu == null ? StandIn.error(46003, "menu no exist") : new JSONObject().put("menu", menu));
				return true;
			}
			case "/cgi-bin/material/add_material":
				addMaterial(r, appid);
				return true;
			case "/cgi-bin/material/batchget_material": {
				JSONObject body = r.json();
				List<JSONObject> items = new ArrayList<>();
				materials.forEach((id, m) -> {
					if (m[0].equals(appid) && m[1].equals(body.optString("type"))) {
						items.add(new JSONObject().put("media_id", id).put("name", m[2]).put("update_time", (long) m[6] / 1000));
					}
				});
				items.sort((a, b) -> Long.compare(a.getLong("update_time"), b.getLong("update_time")));
				int from = Math.min(body.optInt("offset"), items.size());
				int to = Math.min(from + body.optInt("count", 20), items.size());
				r.json(new JSONObject().put("total_count", items.size()).put("item_count", to - from)
						.put("item", new JSONArray(items.subList(from, to))));
				return true;
			}
			case "/cgi-bin/material/get_material":
			case "/cgi-bin/media/get": {
				String mediaId = r.path.endsWith("media/get") ? r.query.get("media_id") : r.json().optString("media_id");
				Object[] m = materials.get(String.valueOf(mediaId));
				if (m == null || !m[0].equals(appid)) {
					r.json(StandIn.error(40007, "invalid media_id"));
				} else if ("video".equals(m[1]) && r.path.endsWith("get_material")) {
					JSONObject d = new JSONObject(String.valueOf(m[5]));
					r.json(new JSONObject().put("title", d.optString("title")).put("description", d.optString("introduction"))
							.put("down_url", "https://api.weixin.qq.com/standin/media/" + mediaId));
				} else {
					r.res.setHeader("Content-disposition", "attachment; filename=\"" + m[2] + "\"");
					r.reply(200, String.valueOf(m[3]), (byte[]) m[4]);
				}
				return true;
			}
			case "/cgi-bin/material/del_material": {
				Object[] m = materials.get(r.json().optString("media_id"));
				if (m == null || !m[0].equals(appid)) {
					r.json(StandIn.error(40007, "invalid media_id"));
				} else {
					materials.remove(r.json().optString("media_id"));
					r.json(StandIn.ok());
				}
				return true;
			}
			case "/cgi-bin/message/mass/sendall": {
				JSONObject body = r.json();
				String mediaId = body.optJSONObject("mpnews") == null ? "" : body.getJSONObject("mpnews").optString("media_id");
				if (!materials.containsKey(mediaId)) {
					r.json(StandIn.error(40007, "invalid media_id"));
				} else {
					long msgId = System.nanoTime();
					record("mass", body.put("appid", appid).put("msg_id", msgId));
					r.json(StandIn.error(0, "send job submission success").put("msg_id", msgId).put("msg_data_id", msgId));
				}
				return true;
			}
			case "/cgi-bin/freepublish/batchget": {
				JSONObject body = r.json();
				List<JSONObject> list = articles.getOrDefault(appid, List.of());
				int from = Math.min(body.optInt("offset"), list.size());
				int to = Math.min(from + body.optInt("count", 20), list.size());
				JSONArray items = new JSONArray();
				for (JSONObject a : list.subList(from, to)) {
					JSONObject item = new JSONObject(a.toString());
					if ("1".equals(body.optString("no_content"))) {
						for (Object n : item.getJSONObject("content").getJSONArray("news_item")) {
							((JSONObject) n).remove("content");
						}
					}
					items.put(item);
				}
				r.json(new JSONObject().put("total_count", list.size()).put("item_count", items.length()).put("item", items));
				return true;
			}
			case "/cgi-bin/freepublish/getarticle": {
				String id = r.json().optString("article_id");
				JSONObject found = null;
				for (JSONObject a : articles.getOrDefault(appid, List.of())) {
					if (a.getString("article_id").equals(id)) {
						found = a;
					}
				}
				r.json(found == null ? StandIn.error(53600, "Article ID 无效")
						: new JSONObject().put("news_item", found.getJSONObject("content").getJSONArray("news_item")));
				return true;
			}
			case "/cgi-bin/template/get_all_private_template":
				r.json(new JSONObject().put("template_list", new JSONArray(templates.getOrDefault(appid, List.of()))));
				return true;
			case "/cgi-bin/message/template/send":
				sendTemplate(r, appid);
				return true;
			case "/cgi-bin/media/voice/addvoicetorecofortext":
				voices.put(appid + "/" + r.query.get("voice_id"), r.body);
				r.json(StandIn.ok());
				return true;
			case "/cgi-bin/media/voice/queryrecoresultfortext": {
				byte[] voice = voices.get(appid + "/" + r.query.get("voice_id"));
				// 不能识别语音：结果为空文本
				r.json(voice == null ? StandIn.error(40007, "invalid voice_id") : new JSONObject().put("result", ""));
				return true;
			}
			case "/device/getqrcode": {
				String deviceId = r.query.get("product_id") + "_" + UUID.randomUUID().toString().substring(0, 8);
				r.json(new JSONObject().put("base_resp", StandIn.ok()).put("deviceid", deviceId)
						.put("qrticket", "http://we.qq.com/d/" + deviceId));
				return true;
			}
			case "/device/authorize_device": {
				JSONObject body = r.json();
				JSONArray resp = new JSONArray();
				for (Object d : body.optJSONArray("device_list") == null ? new JSONArray() : body.getJSONArray("device_list")) {
					resp.put(new JSONObject().put("base_info", new JSONObject().put("device_type", appid)
							.put("device_id", ((JSONObject) d).optString("id"))).put("errcode", 0).put("errmsg", "ok"));
				}
				record("device", body.put("appid", appid));
				r.json(new JSONObject().put("resp", resp));
				return true;
			}
		}
		return false;
	}

	private void record(String name, JSONObject item) {
		records.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(item);
	}

	private JSONObject issueToken(String appid, String secret, boolean force) {
		JSONObject account = StandIn.accountByAppId(appid);
		if (account == null) {
			return StandIn.error(40013, "invalid appid");
		}
		if (!account.optString("appSecret").equals(secret)) {
			return StandIn.error(40125, "invalid appsecret");
		}
		String token = appToken.get(appid);
		if (force || token == null || tokenExpiry.get(token) < System.currentTimeMillis()) {
			token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
			tokenApp.put(token, appid);
			tokenExpiry.put(token, System.currentTimeMillis() + 7200_000L);
			appToken.put(appid, token);
		}
		return new JSONObject().put("access_token", token)
				.put("expires_in", (tokenExpiry.get(token) - System.currentTimeMillis()) / 1000);
	}

	private String appOf(String token) {
		if (token == null || !tokenApp.containsKey(token) || tokenExpiry.get(token) < System.currentTimeMillis()) {
			return null;
		}
		return tokenApp.get(token);
	}

	private JSONObject follow(String appid, String openid, String nickname) {
		if (openid == null || openid.isEmpty()) {
			openid = "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 27);
		}
		String id = openid;
		return users.computeIfAbsent(appid, k -> new ConcurrentHashMap<>()).computeIfAbsent(openid, k -> new JSONObject()
				.put("subscribe", 1).put("openid", id).put("nickname", nickname == null ? id : nickname)
				.put("language", "zh_CN").put("subscribe_time", System.currentTimeMillis() / 1000));
	}

	/** 网页授权：用户同意（openid 参数可指定试用的用户），带 code 与 state 回到 redirect_uri */
	private void authorize(Request r) throws IOException {
		String appid = r.query.get("appid");
		String redirect = r.query.get("redirect_uri");
		if (StandIn.accountByAppId(appid) == null || redirect == null) {
			r.json(StandIn.error(10003, "redirect_uri or appid invalid"));
			return;
		}
		JSONObject user = follow(appid, r.query.get("openid"), null);
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, new String[] { appid, user.getString("openid") });
		r.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state="
				+ URLEncoder.encode(r.query.getOrDefault("state", ""), StandardCharsets.UTF_8));
	}

	private JSONObject oauthToken(Request r) {
		String appid = r.query.get("appid");
		JSONObject account = StandIn.accountByAppId(appid);
		if (account == null || !account.optString("appSecret").equals(r.query.get("secret"))) {
			return StandIn.error(40125, "invalid appsecret");
		}
		String[] grant = codes.remove(String.valueOf(r.query.get("code")));
		if (grant == null || !grant[0].equals(appid)) {
			return StandIn.error(40029, "invalid code");
		}
		return new JSONObject().put("access_token", UUID.randomUUID().toString().replace("-", "")).put("expires_in", 7200)
				.put("refresh_token", UUID.randomUUID().toString().replace("-", "")).put("openid", grant[1])
				.put("scope", "snsapi_base");
	}

	private void addMaterial(Request r, String appid) throws IOException {
		String type = r.query.get("type");
		if (!Arrays.asList("image", "voice", "video", "thumb").contains(type)) {
			r.json(StandIn.error(40004, "invalid media type"));
			return;
		}
		String contentType = r.req.getHeader("Content-Type");
		Map<String, Object[]> parts = Multipart.parse(contentType, r.body);
		Object[] media = parts.get("media");
		if (media == null) {
			r.json(StandIn.error(41005, "media data missing"));
			return;
		}
		Object[] description = parts.get("description");
		if ("video".equals(type) && description == null) {
			r.json(StandIn.error(40097, "invalid args: description missing"));
			return;
		}
		String mediaId = UUID.randomUUID().toString().replace("-", "");
		String mediaType = "application/octet-stream".equals(media[1]) && media[0] != null
				? URLConnection.guessContentTypeFromName(String.valueOf(media[0])) : String.valueOf(media[1]);
		materials.put(mediaId, new Object[] { appid, type, media[0], mediaType == null ? media[1] : mediaType, media[2],
				description == null ? "" : new String((byte[]) description[2], StandardCharsets.UTF_8),
				System.currentTimeMillis() });
		JSONObject result = new JSONObject().put("media_id", mediaId);
		if ("image".equals(type)) {
			result.put("url", "https://api.weixin.qq.com/standin/media/" + mediaId);
		}
		r.json(result);
	}

	private void sendTemplate(Request r, String appid) throws IOException {
		JSONObject body = r.json();
		boolean known = false;
		for (JSONObject t : templates.getOrDefault(appid, List.of())) {
			known |= t.getString("template_id").equals(body.optString("template_id"));
		}
		if (!known) {
			r.json(StandIn.error(40037, "invalid template_id"));
		} else if (!users.getOrDefault(appid, Map.of()).containsKey(body.optString("touser"))) {
			r.json(StandIn.error(40003, "invalid openid"));
		} else {
			long msgId = System.nanoTime();
			record("template", body.put("appid", appid).put("msgid", msgId));
			r.json(StandIn.ok().put("msgid", msgId));
		}
	}
}
