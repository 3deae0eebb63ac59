package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 邢台银行通道 JsApiPingXiang（HTTPS 网关）
 */
public class PingXiangTest {

	private static String prePay(String money) throws Exception {
		return post("/rs/pay/jsApiPingXiang/prePay", new JSONObject().put("money", money).put("openid", "oXT")
				.put("attach", new JSONObject().put("f_userfiles_id", "XT1")).put("filiale", "xingtai").put("userfilesid", "XT1").toString());
	}

	@Test
	public void signedPayAndQuery() throws Exception {
		JSONObject pay = new JSONObject(prePay("15"));
		assertEquals(200, pay.getInt("code"));
		assertTrue(pay.getString("package").startsWith("prepay_id="));
		String no = pay.getString("f_out_trade_no");
		timer();
		assertEquals("已下单", row(no).getString("f_order_state"));
		bank("pay", "xingtai", no);
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));
		assertEquals("15.00", bean(SqlServer.class).query("select f_collection from t_sellinggas where f_out_trade_no = ?", no)
				.getJSONObject(0).get("f_collection").toString());
		assertEquals("3001", new JSONObject(prePay("0")).get("code").toString());
	}
}
