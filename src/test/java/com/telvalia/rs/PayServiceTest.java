package com.telvalia.rs;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.util.WxSign;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 支付通道的入口 /rs/pay/{flag}
 */
public class PayServiceTest {

	@Test
	public void flagNamesTheChannel() throws Exception {
		HttpResponse<String> none = send(authorized("/rs/pay/noSuchChannel/prePay").POST(HttpRequest.BodyPublishers.ofString("{}")));
		assertEquals(500, none.statusCode());
		assertTrue(none.body().contains("没有此支付通道"));
		// WeiXinService 有 prePay（PaySuper），没有退款（RefundSuper）
		assertTrue(send(authorized("/rs/pay/WeiXinService/refund").POST(HttpRequest.BodyPublishers.ofString("{}"))).body().contains("没有此支付通道"));
		JSONObject order = new JSONObject(send(authorized("/rs/pay/WeiXinService/prePay").POST(HttpRequest.BodyPublishers.ofString(new JSONObject()
				.put("appId", APPID).put("key", "standinMerchantKey00000000000001").put("mchId", "1900000109").put("wechatNotify", BASE + "/rs/weixin/notify")
				.put("money", "1").put("openid", "oChannel").put("attach", "{}").put("ip", "127.0.0.1").put("filiale", FILIALE).toString()))).body());
		assertEquals(200, order.getInt("code"));
	}

	@Test
	public void v3SignatureVerifiesWithThePublicKey() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Path pem = Files.createTempFile("key", ".pem");
		Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n");
		String message = "wx1\n1700000000\nnonce\nprepay_id=p1\n";
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(pair.getPublic());
		verify.update(message.getBytes(StandardCharsets.UTF_8));
		assertTrue(verify.verify(Base64.getDecoder().decode(WxSign.getSign(message, pem.toString()))));
	}
}
