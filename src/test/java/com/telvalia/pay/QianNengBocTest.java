package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 中国银行（潜能）通道 JsApiQianNengBoc：公众号、付款码与二维码支付，查询、退款与对账
 */
public class QianNengBocTest {

	private static JSONObject order(String method, JSONObject extra) throws Exception {
		return new JSONObject(post("/rs/pay/jsApiQianNengBoc/" + method, extra.put("money", "12").put("openid", "oQN").put("filiale", "qianneng")
				.put("attach", new JSONObject().put("f_userfiles_id", "QN1")).toString()));
	}

	@Test
	public void jsapiPayRefundAndRecordFile() throws Exception {
		JSONObject pay = order("prePay", new JSONObject().put("userfilesid", "QN1"));
		assertEquals(200, pay.getInt("code"));
		String no = pay.getString("out_trade_no");
		timer();
		assertEquals("已下单", row(no).getString("f_order_state"));
		bank("pay", "qianneng", no);
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));

		assertEquals("退款失败", new JSONObject(post("/rs/pay/jsApiQianNengBoc/refund", row(no).put("f_total_fee", "1").toString())).getString("result_msg"));
		assertEquals("退款中", new JSONObject(post("/rs/pay/jsApiQianNengBoc/refund", row(no).toString())).getString("result_msg"));
		due(no);
		timer();
		assertEquals("退款中", row(no).getString("f_order_state"));
		bank("refund", "qianneng", no);
		due(no);
		timer();
		assertEquals("已退款", row(no).getString("f_order_state"));

		JSONObject file = new JSONObject(post("/rs/pay/jsApiQianNengBoc/recordFile", new JSONObject().put("f_filiale", "qianneng").toString()));
		assertEquals("success", file.getString("status"));
		// hutool 把相对路径放在类路径下
		assertTrue(Files.readString(cn.hutool.core.io.FileUtil.file(file.getString("path")).toPath()).contains(no));
	}

	@Test
	public void barcodeWaitsForThePayerAndQrCodeIsBookedByItsNotification() throws Exception {
		String authCode = "1345678901234" + System.nanoTime() % 100000;
		CompletableFuture<JSONObject> paying = CompletableFuture.supplyAsync(() -> {
			try {
				return order("microPay", new JSONObject().put("auth_code", authCode));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Thread.sleep(1000);
		assertFalse(paying.isDone());
		bank("pay", "qianneng", authCode);
		JSONObject paid = paying.get();
		assertEquals("SUCCESS", paid.getString("trade_state"));
		assertFalse(paid.getString("transaction_id").isEmpty());

		JSONObject qr = order("codePay", new JSONObject());
		assertTrue(qr.getString("url").startsWith("weixin://"));
		String no = qr.getString("url").replaceAll(".*pr=", "");
		assertEquals("SUCCESS", bank("pay", "qianneng", no).getString("notifyReply"));
		assertEquals("QN1", bean(SqlServer.class).query("select f_userfiles_id from t_sellinggas where f_out_trade_no = ?", no)
				.getJSONObject(0).getString("f_userfiles_id"));
		assertEquals(500, send(authorized("/rs/pay/jsApiYuanTiao/microPay").POST(java.net.http.HttpRequest.BodyPublishers.ofString("{}"))).statusCode());
	}
}
