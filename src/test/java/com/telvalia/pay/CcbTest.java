/*
 * Pays orders end to end through the CCB channels. prePay creates an order, and the newest
 * t_weixinreturnxml row for the flag and filiale is then checked as timer, bank and due are
 * called. The URL flag starts lowercase, while the stored flag starts uppercase. Error cases check
 * the reply for a negative amount, a forged notification and a bad auth code.
 */
package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;

import java.net.http.HttpRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 建行通道 JsApiGongYi、JsApiLife、JsApiLifeYunCheng 与 MicroPayGongYi
 */
public class CcbTest {

	private static JSONObject latest(String flag, String filiale) throws Exception {
		// top 1 with order by id desc picks the newest row, and getJSONObject(0) throws when there
		// is none. The alias also exposes the order number as out_trade_no.
		return bean(SqlServer.class).query("select top 1 *, f_out_trade_no out_trade_no from t_weixinreturnxml where flag = ? and f_filiale = ? order by id desc",
				flag, filiale).getJSONObject(0);
	}

	private static void payAndBook(String flag, String filiale) throws Exception {
		String no = latest(flag, filiale).getString("out_trade_no");
		timer();
		// Before the bank reports payment, a timer run must leave the order unpaid, in either 已下单
		// or 待查询 depending on the channel.
		assertTrue(latest(flag, filiale).getString("f_order_state").matches("已下单|待查询"));
		bank("pay", "ccb", no);
		due(no);
		timer();
		// The flag and filiale in the message show which case failed when this runs inside a loop.
		assertEquals("已支付", latest(flag, filiale).getString("f_order_state"), flag + " " + filiale);
	}

	private static String prePay(String flag, JSONObject body) throws Exception {
		return post("/rs/pay/" + flag + "/prePay", body.toString());
	}

	@Test
	public void gongYiOrderFormAndExternalQuery() throws Exception {
		// Both filiale configurations take the same path and must end paid.
		for (String filiale : new String[] { "ccbgy", "ccbgyhttp" }) {
			// attach is sent as a JSON string, not as a nested object.
			JSONObject pay = new JSONObject(prePay("jsApiGongYi", new JSONObject().put("money", "10").put("openid", "oCCB")
					.put("attach", new JSONObject().put("f_userfiles_id", "GY1").toString()).put("filiale", filiale)));
			assertEquals("000000", pay.getString("ERRCODE"));
			payAndBook("JsApiGongYi", filiale);
		}
		// A negative amount yields an empty body instead of an error code.
		assertEquals("", prePay("jsApiGongYi", new JSONObject().put("money", "-1").put("openid", "o").put("attach", "{}").put("filiale", "ccbgy")));
	}

	@Test
	public void lifeBillImportAndQuery() throws Exception {
		JSONObject bill = new JSONObject(prePay("jsApiLife", new JSONObject().put("money", "25").put("openid", "oLife").put("filiale", "ccblife")
				.put("attach", new JSONObject().put("f_user_id", "U1").put("f_user_name", "张三").put("f_address", "示例路").put("f_balance_amount", "0")
						.put("f_userfiles_id", "LF1").toString())));
		assertEquals("000020", bill.getString("secID"));
		payAndBook("JsApiLife", "ccblife");
	}

	@Test
	public void yunChengBillAndNotification() throws Exception {
		JSONObject bill = new JSONObject(prePay("jsApiLifeYunCheng", new JSONObject().put("money", "18").put("openid", "oYC").put("filiale", "ccbyc")
				.put("attach", new JSONObject().put("f_userinfo_code", "C001").put("f_userfiles_id", "YC1").toString())));
		assertEquals("200", bill.getString("code"));
		// The YunCheng order is stored under flag JsApiLife with filiale ccbyc.
		String no = latest("JsApiLife", "ccbyc").getString("out_trade_no");
		// A notification with a bad auth value must not change the order.
		JSONObject forged = new JSONObject().put("txCode", "SXHYYY10004").put("data", "00").put("auth", "bad").put("secID", "000021");
		send(request("/rs/pay/jsApiLifeYunCheng/notify?f_filiale=ccbyc").POST(HttpRequest.BodyPublishers.ofString(forged.toString())));
		assertEquals("已下单", latest("JsApiLife", "ccbyc").getString("f_order_state"));
		// No timer run follows here: the bank's notification alone must book the payment, and its
		// acknowledgement echoes the order number.
		JSONObject paid = bank("pay", "ccb", no);
		assertEquals(no, paid.getJSONObject("notifyAck").getString("orderno"));
		assertEquals("已支付", latest("JsApiLife", "ccbyc").getString("f_order_state"));
	}

	@Test
	public void barcodePayWritesPaidItself() throws Exception {
		// The barcode channel first answers 支付结果未知; the payment is confirmed later through the
		// timer in payAndBook.
		JSONObject pay = new JSONObject(prePay("microPayGongYi", new JSONObject().put("money", "5").put("auth_code", "134567890123456789")
				.put("attach", new JSONObject().put("f_userfiles_id", "MP1").toString()).put("filiale", "ccbgy")));
		assertEquals("支付结果未知", pay.getString("result_msg"));
		payAndBook("MicroPayGongYi", "ccbgy");
		// 附加信息为空：银行受理的订单照样保存
		JSONObject plain = new JSONObject(prePay("microPayGongYi", new JSONObject().put("money", "5").put("auth_code", "134567890123456788")
				.put("attach", "").put("filiale", "ccbgy")));
		assertEquals("支付结果未知", plain.getString("result_msg"));
		assertEquals("待查询", row(plain.getString("f_out_trade_no")).getString("f_order_state"));
		// An invalid auth_code is refused at once with 支付确认失败.
		assertEquals("支付确认失败", new JSONObject(prePay("microPayGongYi", new JSONObject().put("money", "5").put("auth_code", "bad")
				.put("attach", "{}").put("filiale", "ccbgy"))).getString("result_msg"));
	}
}
