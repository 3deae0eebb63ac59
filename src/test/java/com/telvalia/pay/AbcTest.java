/*
 * Pays end to end through the three abc channel flags. Each order goes through prepay over HTTP,
 * then the order timer, the bank stub and the timer again. That must move the order to paid and
 * create exactly one gas sale row.
 */
package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 农行通道 JsApiFuRuiKe、JsApiMingGuang（公众号支付）与 JsApiJingTaiShuiWu（收款码）
 */
public class AbcTest {

	private static JSONObject latest(String flag) throws Exception {
		// Newest order for one flag; "top 1" relies on the MSSQLServer mode of the test database.
		return bean(SqlServer.class).query("select top 1 *, f_out_trade_no out_trade_no from t_weixinreturnxml where flag = ? order by id desc", flag)
				.getJSONObject(0);
	}

	private static String prePay(String flag, String money) throws Exception {
		// Fixed openid, user file id and branch abc, with the amount passed in.
		return post("/rs/pay/" + flag + "/prePay", new JSONObject().put("money", money).put("openid", "oABC")
				.put("attach", new JSONObject().put("f_userfiles_id", "ABC1")).put("filiale", "abc").toString());
	}

	@Test
	public void payAndQueryForEachClass() throws Exception {
		JSONObject jsapi = new JSONObject(prePay("jsApiFuRuiKe", "30")).getJSONObject("data");
		assertTrue(jsapi.getString("package").startsWith("prepay_id="));
		assertTrue(new JSONObject(prePay("jsApiMingGuang", "31")).getJSONObject("data").has("paySign"));
		// This flag returns a collection code URL rather than JSAPI parameters.
		assertTrue(new JSONObject(prePay("jsApiJingTaiShuiWu", "32")).getString("oneQRForAll").startsWith("https://"));
		for (String flag : new String[] { "JsApiFuRuiKe", "JsApiMingGuang", "JsApiJingTaiShuiWu" }) {
			String no = latest(flag).getString("out_trade_no");
			timer();
			// Before the bank reports payment, the timer leaves the order in the ordered state.
			assertEquals("已下单", latest(flag).getString("f_order_state"));
			bank("pay", "abc", no);
			// Makes the order due so the next timer run queries the bank at once.
			due(no);
			timer();
			assertEquals("已支付", latest(flag).getString("f_order_state"), flag);
			assertEquals(1, bean(SqlServer.class).query("select id from t_sellinggas where f_out_trade_no = ?", no).length());
		}
		// A zero amount yields an empty object instead of payment parameters.
		assertEquals("{}", prePay("jsApiFuRuiKe", "0"));
	}
}
