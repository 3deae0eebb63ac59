/*
 * Runs the JsApiShanXian channel through payment and refund. The prePay reply holds a page url,
 * and the order number is read from that page. After each bank report, due and timer run, the
 * order must move from 已下单 to 已支付, then through 退款中 to 已退款.
 */
package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 银联开放平台通道 JsApiShanXian
 */
public class ShanXianTest {

	/**
	 * Fetches a page with a fresh default client.
	 */
	private static String open(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void payPageQueryRefund() throws Exception {
		String url = new JSONObject(post("/rs/pay/jsApiShanXian/prePay", new JSONObject().put("money", "8.8").put("openid", "oCup")
				.put("attach", new JSONObject().put("f_userfiles_id", "CUP1")).put("filiale", "cup").toString())).getString("url");
		String page = open(url);
		assertTrue(page.contains("金额(分) 880"), page);
		// \S+ also accepts order numbers that contain non-digits, unlike the ICBC page regex.
		String no = page.replaceAll(".*订单 (\\S+) .*", "$1").trim();
		timer();
		assertEquals("已下单", row(no).getString("f_order_state"));
		bank("pay", "cup", no);
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));

		// A refund for an amount other than the paid total is refused with trade_state FAIL and
		// leaves the order paid.
		assertEquals("FAIL", new JSONObject(post("/rs/pay/jsApiShanXian/refund", row(no).put("f_total_fee", "1").toString())).getString("trade_state"));
		assertEquals("已支付", row(no).getString("f_order_state"));
		// Posting the stored row unchanged asks for a refund of the full total.
		post("/rs/pay/jsApiShanXian/refund", row(no).toString());
		assertEquals("退款中", row(no).getString("f_order_state"));
		// Without the bank's refund report, a timer run keeps the order at 退款中.
		due(no);
		timer();
		assertEquals("退款中", row(no).getString("f_order_state"));
		bank("refund", "cup", no);
		due(no);
		timer();
		assertEquals("已退款", row(no).getString("f_order_state"));
	}
}
