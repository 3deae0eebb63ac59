/*
 * Pays through the xianbank barcode channel, where the order stays 待查询 until the bank reports
 * payment and a timer run books it, and checks that secretKeyWithRSA returns a key pair.
 */
package com.telvalia.pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.pay.ceb.xinkang.secretKeyWithRSA;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 西安银行付款码通道 MicroPayTongChuan，及光大的 secretKeyWithRSA
 */
public class TongChuanTest {

	/**
	 * The shared order request: only auth_code varies, and "bad" must be refused.
	 */
	private static JSONObject prePay(String authCode) throws Exception {
		return new JSONObject(post("/rs/pay/microPayTongChuan/prePay", new JSONObject().put("money", "6").put("auth_code", authCode)
				.put("attach", new JSONObject().put("f_userfiles_id", "XA1").toString()).put("filiale", "xianbank").put("doorId", "D01")
				.put("openplAppId", "XAAPP01").toString()));
	}

	@Test
	public void barcodePayWrittenPaidByTheTimer() throws Exception {
		JSONObject pay = prePay("134567890123456789");
		assertEquals("支付结果未知", pay.getString("result_msg"));
		String no = pay.getString("f_out_trade_no");
		assertEquals("待查询", row(no).getString("f_order_state"));
		// A timer run before the bank pays leaves the order at 待查询.
		timer();
		assertEquals("待查询", row(no).getString("f_order_state"));
		bank("pay", "xianbank", no);
		due(no);
		timer();
		assertEquals("已支付", row(no).getString("f_order_state"));
		assertEquals("微信", row(no).getString("f_bank_type"));
		assertEquals("支付确认失败", prePay("bad").getString("result_msg"));
	}

	@Test
	public void keyPairIsMade() {
		// The returned JSON uses the keys "pubKey:" and "priKey:", colons included.
		JSONObject keys = new JSONObject(secretKeyWithRSA.setKeyWithRSA());
		// 2048 位的 RSA 公钥
		assertTrue(keys.getString("pubKey:").startsWith("MIIBIj"));
		// Only the length of the private key text is checked.
		assertTrue(keys.getString("priKey:").length() > 600);
	}
}
