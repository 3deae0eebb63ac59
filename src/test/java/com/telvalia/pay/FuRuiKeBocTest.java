package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 中国银行（富瑞克）通道 JsApiFuRuiKeBoc
 */
public class FuRuiKeBocTest {

	private static JSONObject row(String qr) throws Exception {
		return bean(SqlServer.class).query("select *, f_out_trade_no out_trade_no from t_weixinreturnxml where f_qrcode_info = ?", qr).getJSONObject(0);
	}

	private static void due(String qr) throws Exception {
		bean(SqlServer.class).runSQL("update t_weixinreturnxml set f_next_inquiry_time = null where f_qrcode_info = ?", qr);
	}

	private static JSONObject prePay(String money) throws Exception {
		return new JSONObject(post("/rs/pay/jsApiFuRuiKeBoc/prePay", new JSONObject().put("money", money).put("openid", "oBOC")
				.put("attach", new JSONObject().put("f_userfiles_id", "BOC1")).put("filiale", "bocfrk").put("userid", "U1").toString()));
	}

	@Test
	public void payNotifyQueryRefund() throws Exception {
		JSONObject pay = prePay("50");
		assertEquals("200", pay.getString("code"));
		String qr = pay.getString("url");
		assertEquals("5000", row(qr).getString("f_total_fee"));
		timer();
		assertEquals("已下单", row(qr).getString("f_order_state"));
		assertEquals(204, bank("pay", "bocfrk", qr).getInt("notifyStatus"));
		due(qr);
		timer();
		assertEquals("已支付", row(qr).getString("f_order_state"));
		assertEquals("WEIX", row(qr).getString("f_bank_type"));

		assertEquals("FAIL", new JSONObject(post("/rs/pay/jsApiFuRuiKeBoc/refund", row(qr).put("f_total_fee", "1").toString())).getString("trade_state"));
		assertEquals("退款中", new JSONObject(post("/rs/pay/jsApiFuRuiKeBoc/refund", row(qr).toString())).getString("result_msg"));
		due(qr);
		timer();
		assertEquals("退款中", row(qr).getString("f_order_state"));
		bank("refund", "bocfrk", qr);
		due(qr);
		timer();
		assertEquals("已退款", row(qr).getString("f_order_state"));
		assertEquals("null", post("/rs/pay/jsApiFuRuiKeBoc/recordFile", new JSONObject().put("f_filiale", "bocfrk").toString()));

		assertEquals("100001", prePay("0").getString("code"));
	}
}
