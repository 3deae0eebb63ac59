package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 陕西信合通道 JsApiJingYang
 */
public class JingYangTest {

	@Test
	public void payNotifyQueryRefundAndRecordFile() throws Exception {
		JSONObject form = new JSONObject(post("/rs/pay/jsApiJingYang/prePay", new JSONObject().put("money", "20").put("openid", "oSX")
				.put("attach", new JSONObject().put("f_userfiles_id", "SX1")).put("filiale", "sxnxs").put("userid", "U9").toString()));
		// 前端把表单提交到网关
		String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(form.getString("payUrl")))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("transData="
						+ URLEncoder.encode(form.getString("transData"), StandardCharsets.UTF_8) + "&signMsg="
						+ URLEncoder.encode(form.getString("signMsg"), StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page.contains("000000"), page);
		String no = page.replaceAll("(?s).*merchOrderId=([0-9]+).*", "$1");
		assertEquals("已下单", row(no).getString("f_order_state"));
		timer();
		assertEquals("已下单", row(no).getString("f_order_state"));

		JSONObject paid = bank("pay", "sxnxs", no);
		assertTrue(paid.getBoolean("notifyAckSigned"));
		assertTrue(paid.getString("notifyAck").contains("retCode=000000"));
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));
		assertEquals(1, bean(SqlServer.class).query("select id from t_sellinggas where f_out_trade_no = ?", no).length());

		assertEquals("FAIL", new JSONObject(post("/rs/pay/jsApiJingYang/refund", row(no).put("f_total_fee", "1").toString())).getString("trade_state"));
		assertEquals("退款中", new JSONObject(post("/rs/pay/jsApiJingYang/refund", row(no).toString())).getString("result_msg"));
		due(no);
		timer();
		assertEquals("退款中", row(no).getString("f_order_state"));
		bank("refund", "sxnxs", no);
		due(no);
		timer();
		assertEquals("已退款", row(no).getString("f_order_state"));

		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		JSONObject file = new JSONObject(post("/rs/pay/jsApiJingYang/recordFile", new JSONObject().put("f_filiale", "sxnxs").put("txnDate", today).toString()));
		assertEquals("SUCCESS", file.getString("result_code"));
		assertTrue(Files.readString(Path.of("target/mendRecord/SX0000001/" + today + "/record.txt")).contains(no + "|"));
	}
}
