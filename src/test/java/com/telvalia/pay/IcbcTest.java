/*
 * Pays orders through the two ICBC channels. A barcode payment stays 待查询 until the bank reports
 * it. A JS-API payment's prePay reply is a payment page address, and the order number is read from
 * that page. Both must end in 已支付 after bank, due and a timer run.
 */
package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 工行通道 MicroPayGaoMi（API SDK）与 JsApiWeinan（签名的支付地址）
 */
public class IcbcTest {

	@Test
	public void scannedPayWritesPaidItself() throws Exception {
		JSONObject pay = new JSONObject(post("/rs/pay/microPayGaoMi/prePay", new JSONObject().put("filiale", "icbcgm").put("money", "9")
				.put("auth_code", "134567890123456789").put("attach", new JSONObject().put("f_userfiles_id", "GM1").toString()).toString()));
		String no = pay.getString("f_out_trade_no");
		// The row exists as soon as prePay returns, already marked with bank type 微信.
		assertEquals("待查询", row(no).getString("f_order_state"));
		assertEquals("微信", row(no).getString("f_bank_type"));
		// A timer run before the bank pays leaves the order at 待查询.
		timer();
		assertEquals("待查询", row(no).getString("f_order_state"));
		bank("pay", "icbc", no);
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));
		assertTrue(new JSONObject(post("/rs/pay/microPayGaoMi/prePay", new JSONObject().put("filiale", "icbcgm").put("money", "9")
				.put("auth_code", "bad").put("attach", "{}").toString())).getString("result_msg").contains("付款码无效"));
	}

	@Test
	public void weinanPayUrlAndQuery() throws Exception {
		// Here attach is a nested JSON object, not a string, and the reply body is the page
		// address itself.
		String url = post("/rs/pay/jsApiWeinan/prePay", new JSONObject().put("money", "7.5").put("openid", "oWN")
				.put("attach", new JSONObject().put("f_userfiles_id", "WN1")).put("filiale", "icbcwn").toString());
		String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
		// 7.5 yuan must appear on the page as 750 fen.
		assertTrue(page.contains("金额(分) 750"), page);
		// The regex keeps the digits after "订单 ". Since . does not match line breaks, this
		// extraction works only on a one-line page.
		String no = page.replaceAll(".*订单 (\\d+) .*", "$1").trim();
		timer();
		assertEquals("已下单", row(no).getString("f_order_state"));
		bank("pay", "icbc", no);
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));
		// Exactly one t_sellinggas row shows that the payment was booked only once.
		assertEquals(1, bean(SqlServer.class).query("select id from t_sellinggas where f_out_trade_no = ?", no).length());
	}
}
