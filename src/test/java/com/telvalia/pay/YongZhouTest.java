package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 交行通道 JsApiYongZhou（开放平台 SDK）
 */
public class YongZhouTest {

	@Test
	public void payQueryRefundAndStatement() throws Exception {
		JSONObject pay = new JSONObject(post("/rs/pay/jsApiYongZhou/prePay", new JSONObject().put("money", "40").put("openid", "oYZ")
				.put("attach", new JSONObject().put("f_userfiles_id", "YZ1")).put("filiale", "bocom").put("userfilesid", "YZ1").toString()));
		assertEquals("200", pay.getString("code"));
		String no = pay.getString("f_out_trade_no");
		timer();
		assertEquals("已下单", row(no).getString("f_order_state"));
		bank("pay", "bocom", no);
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));

		post("/rs/pay/jsApiYongZhou/refund", row(no).put("f_total_fee", "1").toString());
		assertEquals("已支付", row(no).getString("f_order_state"));
		post("/rs/pay/jsApiYongZhou/refund", row(no).toString());
		assertEquals("退款中", row(no).getString("f_order_state"));
		due(no);
		timer();
		assertEquals("退款中", row(no).getString("f_order_state"));
		bank("refund", "bocom", no);
		due(no);
		timer();
		assertEquals("已退款", row(no).getString("f_order_state"));

		JSONObject file = new JSONObject(post("/rs/pay/jsApiYongZhou/recordFile", new JSONObject().put("f_filiale", "bocom").toString()));
		assertEquals("success", file.getString("status"));
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86_400_000L));
		assertTrue(Files.readString(Path.of("target/mendRecord/stmt_" + yesterday + ".txt")).contains(no));

	}
}
