package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 邮储通道 JsApiAnCheng（SM2）
 */
public class AnChengTest {

	@Test
	public void sm2PayConfirmAndReconcile() throws Exception {
		JSONObject pay = new JSONObject(post("/rs/pay/jsApiAnCheng/prePay", new JSONObject().put("money", "12.5").put("openid", "oPS")
				.put("attach", new JSONObject().put("f_userfiles_id", "PS1")).put("filiale", "psbc").toString()));
		assertEquals("success", pay.getString("stute"));
		String no = pay.getString("cashierHtml").replaceAll(".*订单 (\\d+).*", "$1");
		timer();
		assertEquals("已下单", row(no).getString("f_order_state"));
		bank("pay", "psbc", no);
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));

		JSONObject query = new JSONObject().put("f_filiale", "psbc").put("txnDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		post("/rs/pay/jsApiAnCheng/recordFile", query.toString());
		post("/rs/pay/jsApiAnCheng/recordFile", query.toString());
		JSONObject record = bean(SqlServer.class).query("select * from t_bank_payment where f_trade_number = ?", no).getJSONObject(0);
		assertEquals(1, bean(SqlServer.class).query("select id from t_bank_payment where f_trade_number = ?", no).length());
		assertEquals("12.50", record.get("f_total_charge").toString());
		assertEquals("微信公众号", record.getString("f_payment"));
		assertEquals("中国邮政储蓄银行", record.getString("f_bank_name"));

		assertEquals("fail", new JSONObject(post("/rs/pay/jsApiAnCheng/prePay", new JSONObject().put("money", "0").put("openid", "oPS")
				.put("attach", new JSONObject()).put("filiale", "psbc").toString())).getString("stute"));
	}
}
