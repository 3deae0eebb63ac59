package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.pay.yuantiao.SignUtil;
import com.telvalia.pay.yuantiao.ValidateUtil;
import com.telvalia.sql.SqlServer;

import java.net.http.HttpRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 远眺通道 JsApiYuanTiao
 */
public class YuanTiaoTest {

	private static String no(String cashierHtml) {
		return cashierHtml.replaceAll(".*value=\"([^\"]+)\".*", "$1");
	}

	@Test
	public void payQueryRefund() throws Exception {
		JSONObject pay = new JSONObject(post("/rs/pay/jsApiYuanTiao/prePay", new JSONObject().put("money", "12.5").put("openid", "oYT")
				.put("attach", new JSONObject().put("f_userfiles_id", "YT1")).put("filiale", "yuantiao").toString()));
		assertEquals("success", pay.getString("status"));
		String no = no(pay.getString("cashierHtml"));
		assertEquals("已下单", row(no).getString("f_order_state"));
		timer();
		assertEquals("已下单", row(no).getString("f_order_state"));

		bank("pay", "yuantiao", no);
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));
		assertEquals("12.50", bean(SqlServer.class).query("select f_collection from t_sellinggas where f_out_trade_no = ?", no)
				.getJSONObject(0).get("f_collection").toString());

		// 金额错了的退款被平台拒绝
		JSONObject wrong = row(no).put("f_total_fee", "1");
		assertEquals("退款失败", new JSONObject(post("/rs/pay/jsApiYuanTiao/refund", wrong.toString())).getString("result_msg"));
		assertEquals("退款中", new JSONObject(post("/rs/pay/jsApiYuanTiao/refund", row(no).toString())).getString("result_msg"));
		timer();
		assertEquals("退款中", row(no).getString("f_order_state"));
		bank("refund", "yuantiao", no);
		due(no);
		timer();
		assertEquals("已退款", row(no).getString("f_order_state"));

		assertEquals(500, send(authorized("/rs/pay/jsApiYuanTiao/prePay").POST(HttpRequest.BodyPublishers.ofString(
				new JSONObject().put("money", "1").put("openid", "o").put("attach", new JSONObject()).put("filiale", "").toString()))).statusCode());
	}

	@Test
	public void validateAcceptsOnlyWhatWasSigned() throws Exception {
		String sign = SignUtil.sign("target/standin/yuantiao-merchant.p12", "yuantiao123", "报文");
		assertTrue(ValidateUtil.validate("target/standin/yuantiao-merchant.cer", "报文", sign));
		assertFalse(ValidateUtil.validate("target/standin/yuantiao-merchant.cer", "改过的报文", sign));
	}
}
