/*
 * Runs the template-message endpoints of the WeChat module against the test server and checks what
 * reaches the message record and the tables. templates() runs once before the tests: titles
 * missing from the account's private template list are registered, autoRefreshTemplate copies them
 * into t_template for org 1001, and each template gets first, keyword1 and url expressions plus a
 * branch balance rule. The tests then find template ids through template(). Each test makes its
 * own users through user(), whose random openids keep its messages apart from other tests', and
 * reads sent messages back with messagesTo, which polls the record.
 */
package com.telvalia.weixin;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;
import com.telvalia.weixin.timer.msgpush.MessagePush;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * 模板消息：模板、推送数据、发送与定时推送
 */
public class MessagePushTest {

	/**
	 * Set by templates() before any test runs; every helper and test uses it.
	 */
	private static SqlServer sql;

	/**
	 * Two placeholders, first and keyword1; the first test expects getTemplateKeys on this text to
	 * give first, keyword1 and url, so url is listed even though it has no placeholder here.
	 */
	private static final String CONTENT = "{{first.DATA}}\n内容：{{keyword1.DATA}}";

	/** 定时推送的模板标题与其表达式 keyword1 的值 */
	private static final String[][] TEMPLATES = { { "账单催缴提醒", "欠费<f_owe_money>元" }, { "缴费提醒", "请缴<f_owe_money>元" },
			{ "燃气险到期提醒", "保单<f_insurance_no>" }, { "账单提醒", "账单<f_money>元" }, { "缴费成功通知", "缴费<f_collection>元" },
			{ "燃气隐患整改通知", "隐患<f_defect>" }, { "燃气账单已生成提醒", "读数<f_reading>" }, { "燃气欠费提醒", "应缴<f_money>元" },
			{ "电池电量不足通知", "电量<f_battery>" }, { "发票开具成功通知", "发票<f_invoice_no>" }, { "余额提醒", "余额<f_balance>元" },
			{ "预约成功提醒", "预约<f_order_type>" } };

	/**
	 * The order matters: missing templates must be registered before autoRefreshTemplate, and
	 * t_template must hold the org 1001 rows before template() can find the ids used for the
	 * expression and branch rows.
	 */
	@BeforeAll
	public static void templates() throws Exception {
		sql = bean(SqlServer.class);
		// The raw JSON text of the account's private templates is kept only so the loop below can
		// search it for titles.
		String held = cn.hutool.http.HttpUtil.get("https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token="
				+ bean(com.telvalia.util.WechatApiUtil.class).getAuthToken(FILIALE));
		for (String[] t : TEMPLATES) {
			// A title counts as present if it appears in quotes anywhere in the response, so only
			// missing titles are registered.
			if (held.contains("\"" + t[0] + "\"")) {
				continue;
			}
			// The balance reminder always gets this fixed id; every other title gets "tmpl" plus a
			// dashless random UUID, 36 characters in all.
			String id = "余额提醒".equals(t[0]) ? "tmplBalanceRemind0000000000000000000000000" : "tmpl" + UUID.randomUUID().toString().replace("-", "");
			// Title and content are URL-encoded because they carry Chinese text, braces and a
			// newline.
			standin("/standin/template?appid=" + APPID + "&template_id=" + id + "&title=" + encode(t[0]) + "&content=" + encode(CONTENT));
		}
		assertEquals("成功", post("/rs/weixin/autoRefreshTemplate", ""));
		for (String[] t : TEMPLATES) {
			// Each template gets three expressions: first greets by f_user_name in red, keyword1
			// comes from TEMPLATES and url is fixed; the <field> parts are filled per user, so
			// f_owe_money 30 later gives "欠费30.00元".
			String id = template(t[0]);
			sql.runSQL("insert into t_template_expression (f_template_id, f_key, f_value, f_mark) values (?, 'first', '尊敬的<f_user_name>', '#FF0000'), "
					+ "(?, 'keyword1', ?, null), (?, 'url', 'http://127.0.0.1:8080/index.html', null)", id, id, t[1], id);
		}
		// One enabled 余额提醒 rule for org 1001 with thresholds 10 and 50; the branchBalanceRemind
		// check sets a balance of 3, below both.
		sql.runSQL("insert into t_branch_push (f_alias, f_orgid, f_push_type, f_basics_money, f_noncivil_basics_money, f_template_id, f_state) "
				+ "values (?, '1001', '余额提醒', 10, 50, ?, '启用')", FILIALE, template("余额提醒"));
	}

	private static String encode(String text) {
		return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Uses the first matching row; with no row getJSONObject(0) throws a JSONException, failing
	 * the caller.
	 */
	private static String template(String title) {
		return sql.query("select f_template_id from t_template where f_title = ? and f_orgid = '1001'", title).getJSONObject(0).getString("f_template_id");
	}

	/** 一个用户：name 的 openid 关注了公众号（follow 为真时） */
	private static String user(String name, boolean follow) throws Exception {
		// For example "o甲" followed by eight hex digits, so records can be told apart by openid
		// across tests.
		String openid = "o" + name + UUID.randomUUID().toString().substring(0, 8);
		if (follow) {
			// Only followers are registered; a user made with follow false is the one whose push
			// is expected to fail with "invalid openid".
			standin("/standin/follower?appid=" + APPID + "&openid=" + openid);
		}
		// The openid doubles as f_userinfo_id and f_userfiles_id, so tests can update the user's
		// rows by openid alone.
		sql.runSQL("insert into t_userinfo (f_userinfo_id, f_user_name, f_open_id, f_user_type, f_orgid, f_filialeid) values (?, ?, ?, '民用', '1001', '1001')",
				openid, name, openid);
		// Balance 100, no debt and battery 90: each scheduled check changes just one of these to
		// make a user due.
		sql.runSQL("insert into t_userfiles (f_userfiles_id, f_userinfo_id, f_balance, f_owe_money, f_battery) values (?, ?, 100, 0, 90)", openid, openid);
		return openid;
	}

	/** 发给 openid 的模板消息 */
	private static JSONArray messagesTo(String openid) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 s), rebuilding the list each round and
		// returning as soon as any message to openid exists; if none arrives it returns an empty
		// array, which the callers' length assertions turn into a failure.
		JSONArray sent = new JSONArray();
		for (int i = 0; i < 100; i++) {
			sent = new JSONArray();
			for (Object m : standin("/standin/record?name=template").getJSONArray("records")) {
				if (openid.equals(((JSONObject) m).getString("touser"))) {
					sent.put(m);
				}
			}
			if (sent.length() > 0) {
				break;
			}
			Thread.sleep(100);
		}
		return sent;
	}

	@Test
	public void templatesAreRefreshedAndExpressionsMakeTheData() throws Exception {
		// token 已失效时微信答复错误，已有的模板不丢
		int held = sql.query("select id from t_template").length();
		// With the cached token set to "expired", refreshTemp answers empty text; the key is
		// deleted before the row count is checked so later calls no longer see it.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.set("wechatApiToken@" + APPID, "expired");
			assertEquals("", post("/rs/weixin/refreshTemp", ""));
			jedis.del("wechatApiToken@" + APPID);
		}
		// A failed refresh must leave the existing t_template rows in place.
		assertEquals(held, sql.query("select id from t_template").length());
		assertEquals("成功", post("/rs/weixin/refreshTemp", ""));
		// refreshTemp yields one org-less row per title, while autoRefreshTemplate below yields
		// rows for org 1001 carrying the filiale name.
		assertEquals(TEMPLATES.length, sql.query("select id from t_template where f_orgid is null").length());
		// Emptying the table also removes what templates() set up; the refresh right after puts
		// org 1001 rows back so template() keeps working for the other tests.
		sql.runSQL("delete from t_template");
		assertEquals("成功", post("/rs/weixin/autoRefreshTemplate", ""));
		assertEquals(TEMPLATES.length, sql.query("select id from t_template where f_orgid = '1001' and f_orgname = ?", FILIALE).length());
		String item = post("/rs/weixin/getmsgpushItem", new JSONArray()
				.put(new JSONObject().put("f_key", "first").put("f_value", "尊敬的<f_user_name>").put("f_mark", "#FF0000"))
				.put(new JSONObject().put("f_key", "keyword1").put("f_value", "固定"))
				.put(new JSONObject().put("f_key", "url").put("f_value", "http://x")).toString());
		// Worked from the input: <f_user_name> becomes '+f_user_name+', f_mark becomes color,
		// keyword1 with no mark gets #173177, and the url entry is left out of the data.
		assertEquals("'{\"first\":{\"value\":\"尊敬的'+f_user_name+'\",\"color\":\"#FF0000\"},\"keyword1\":{\"value\":\"固定\",\"color\":\"#173177\"}}'", item);
		assertEquals(List.of("first", "keyword1", "url"), MessagePush.getTemplateKeys(CONTENT));
	}

	@Test
	public void pushRowsAreMadeAndSent() throws Exception {
		String a = user("甲", true);
		String refused = user("乙", false);
		sql.runSQL("update t_userfiles set f_owe_money = 30 where f_userfiles_id in (?, ?)", a, refused);
		String id = template("账单催缴提醒");
		String number = "n" + UUID.randomUUID();
		// A fresh f_push_number ties the rows made by msgpushDate to the condition msgPush sends
		// below.
		JSONObject tempInfo = new JSONObject().put("f_send_type", "Owner's bill").put("f_template_id", id).put("f_url", "").put("f_push_number", number);
		String dataStr = post("/rs/weixin/getmsgpushItem", sql.query("select * from t_template_expression where f_template_id = ?", id).toString());
		// The named query getOweUser, limited by the condition to the two users of debt 30, makes
		// one push row each, so the answer is "2".
		assertEquals("2", post("/rs/weixin/msgpushDate", new JSONObject().put("sql", "getOweUser").put("dataStr", dataStr).put("tempInfo", tempInfo)
				.put("params", new JSONObject().put("condition", "f_userinfo_id in ('" + a + "', '" + refused + "')")).toString()));
		assertEquals("推送请求发送成功", post("/rs/weixin/msgPush", new JSONObject().put("sql", "getTemplatePush").put("filiale", FILIALE)
				.put("params", new JSONObject().put("condition", "f_push_number = '" + number + "'")).toString()));
		JSONObject data = messagesTo(a).getJSONObject(0).getJSONObject("data");
		assertEquals("尊敬的甲", data.getJSONObject("first").getString("value"));
		assertEquals("欠费30.00元", data.getJSONObject("keyword1").getString("value"));
		// Waits up to 50 × 100 ms for the non-follower's row to reach 推送失败 before reading it.
		for (int i = 0; i < 50 && sql.query("select id from t_template_push where f_open_id = ? and f_send_state = '推送失败'", refused).length() == 0; i++) {
			Thread.sleep(100);
		}
		JSONObject failed = sql.query("select * from t_template_push where f_open_id = ?", refused).getJSONObject(0);
		assertEquals("推送失败", failed.getString("f_send_state"));
		assertEquals("invalid openid", failed.getString("f_fail_cause"));
		assertEquals("已推送", sql.query("select * from t_template_push where f_open_id = ?", a).getJSONObject(0).getString("f_send_state"));
	}

	@Test
	public void pushToAllFollowers() throws Exception {
		String a = user("丙", true);
		String b = user("丁", true);
		String id = template("缴费提醒");
		// dataStr is an SQL-quoted literal with a doubled quote; the stored f_data checked below
		// has the outer quotes removed and '' collapsed, giving O'Brien.
		assertEquals("1", post("/rs/weixin/msgpushDateAll", new JSONObject().put("dataStr", "'{\"first\":{\"value\":\"O''Brien\"}}'")
				.put("tempInfo", new JSONObject().put("f_send_type", "Owner's 群发").put("f_template_id", id).put("f_url", "")).toString()));
		// 'Owner''s 群发' is the SQL form of Owner's 群发; the newest row is the one made just above.
		JSONObject pushed = sql.query("select * from t_template_push where f_send_type = 'Owner''s 群发' order by id desc").getJSONObject(0);
		assertEquals("{\"first\":{\"value\":\"O'Brien\"}}", pushed.getString("f_data"));
		int row = pushed.getInt("id");
		// template_id here carries the push row's id, not a WeChat template id; with isall true
		// both followers are expected to get exactly one message, and the reply itself is not
		// checked.
		post("/rs/weixin/msgPushByTemplateId", new JSONObject().put("template_id", String.valueOf(row)).put("filiale", FILIALE).put("isall", true).toString());
		assertEquals(1, messagesTo(a).length());
		assertEquals(1, messagesTo(b).length());
	}

	@Test
	public void paymentAndOrderMessages() throws Exception {
		String a = user("戊", true);
		sql.runSQL("insert into t_sellinggas (f_userfiles_id, f_collection, f_fee_type, f_operate_date, f_state, f_charge_state, f_filialeids) "
				+ "values (?, 25, '燃气收费', getdate(), '有效', '有效', '1001')", a);
		String feeId = String.valueOf(sql.query("select id from t_sellinggas where f_userfiles_id = ?", a).getJSONObject(0).get("id"));
		// Leaves only 缴费成功通知 for org 1001 so posMsgPush must use it; the finally block refreshes
		// templates again even when the assertion fails, because the other tests look templates up
		// by title.
		sql.runSQL("delete from t_template where f_orgid = '1001' and f_title <> '缴费成功通知'");
		try {
			assertEquals("推送成功", new JSONObject(post("/rs/weixin/posMsgPush", new JSONObject().put("sellingGas_id", feeId).toString())).getString("msg"));
		} finally {
			post("/rs/weixin/autoRefreshTemplate", "");
		}
		assertEquals(1, messagesTo(a).length());
		// An unknown fee id gives 推送失败 in msg rather than an HTTP error.
		assertEquals("推送失败", new JSONObject(post("/rs/weixin/posMsgPush", new JSONObject().put("sellingGas_id", "999999").toString())).getString("msg"));

		assertEquals("推送成功", new JSONObject(post("/rs/weixin/wxPayMsgPush", new JSONObject().put("sellingGas_id", feeId)
				.put("template_id", template("缴费成功通知")).toString())).getString("msg"));
		assertEquals("推送失败", new JSONObject(post("/rs/weixin/wxPayMsgPush", new JSONObject().put("sellingGas_id", "999999")
				.put("template_id", template("缴费成功通知")).toString())).getString("msg"));

		String b = user("己", true);
		sql.runSQL("insert into t_order_center (f_userinfo_id, f_order_type, f_order_date) values (?, '安检预约', getdate())", b);
		String orderId = String.valueOf(sql.query("select id from t_order_center where f_userinfo_id = ?", b).getJSONObject(0).get("id"));
		assertEquals("推送成功", new JSONObject(post("/rs/weixin/wxOrderMsgPush", new JSONObject().put("orderId", orderId)
				.put("template_id", template("预约成功提醒")).toString())).getString("msg"));
		// The keyword1 expression 预约<f_order_type> with order type 安检预约 gives "预约安检预约".
		assertTrue(messagesTo(b).get(0).toString().contains("预约安检预约"));
		assertEquals("推送失败", new JSONObject(post("/rs/weixin/wxOrderMsgPush", new JSONObject().put("orderId", "999999")
				.put("template_id", template("预约成功提醒")).toString())).getString("msg"));
	}

	@Test
	public void scheduledPushesReachOnlyTheirUsers() throws Exception {
		// Each scheduled method is called directly on the bean; check gives each one a fresh pair
		// of followers, so earlier checks' users do not count.
		MessagePush push = bean(MessagePush.class);
		check(push::oweUserMsgPush, a -> sql.runSQL("update t_userfiles set f_owe_money = 12 where f_userfiles_id = ?", a));
		check(push::heatOweUserMsgPush, a -> sql.runSQL("update t_userfiles set f_owe_money = 12 where f_userfiles_id = ?", a));
		check(push::gasInsureExpire, a -> sql.runSQL("insert into t_insurance (f_userinfo_id, f_insurance_no, f_end_date) values (?, 'P1', dateadd(day, 10, getdate()))", a));
		check(push::billRemind, a -> sql.runSQL("insert into t_bill (f_userfiles_id, f_bill_date, f_gas, f_money) values (?, dateadd(month, -1, getdate()), 10, 30)", a));
		check(push::payFeeSuccess, a -> sql.runSQL("insert into t_sellinggas (f_userfiles_id, f_collection, f_fee_type, f_operate_date, f_state) values (?, 5, '燃气收费', getdate(), '有效')", a));
		check(push::safeCheckDefectsDetail, a -> sql.runSQL("insert into t_check_defect (f_userinfo_id, f_defect, f_check_date, f_state) values (?, '软管老化', getdate(), '未整改')", a));
		check(push::machineHandPlan, a -> sql.runSQL("insert into t_handplan (f_userfiles_id, f_plan_date, f_reading, f_money, f_state) values (?, getdate(), 120, 36, '已缴费')", a));
		check(push::machineOweUser, a -> sql.runSQL("insert into t_handplan (f_userfiles_id, f_plan_date, f_reading, f_money, f_state) values (?, dateadd(day, -40, getdate()), 100, 30, '未缴费')", a));
		check(push::electricityRemind, a -> sql.runSQL("update t_userfiles set f_battery = 5 where f_userfiles_id = ?", a));
		check(push::invoiceIssuance, a -> sql.runSQL("insert into t_invoice (f_userinfo_id, f_invoice_no, f_money, f_issue_date) values (?, 'FP1', 30, getdate())", a));
		// balanceRemind is made due through the user's own f_remind_money 5 against a balance of
		// 1; branchBalanceRemind below relies on the branch rule from templates().
		check(push::balanceRemind, a -> sql.runSQL("update t_userfiles set f_balance = 1, f_remind_money = 5 where f_userfiles_id = ?", a));
		check(push::branchBalanceRemind, a -> sql.runSQL("update t_userfiles set f_balance = 3 where f_userfiles_id = ?", a));
	}

	/** 满足条件的用户收到，其他关注者收不到 */
	private static void check(Runnable method, Consumer<String> makeDue) throws Exception {
		// Both users follow, so makeDue is the only difference between them.
		String due = user("due", true);
		String other = user("other", true);
		makeDue.accept(due);
		method.run();
		assertEquals(1, messagesTo(due).length());
		// Searches the whole record text, not just touser, for the other openid; the ternary only
		// turns contains into a number for assertEquals.
		assertEquals(0, standin("/standin/record?name=template").toString().contains(other) ? 1 : 0);
	}
}
