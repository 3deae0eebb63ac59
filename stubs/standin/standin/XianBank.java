package standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：西安银行“西银惠付”（/xianbank/micropay 付款码支付、/xianbank/query 查询）。请求 {data, sign}：
 * 以商户 RSA 公钥验 sign，以通信密钥（appsecret 的 MD5）AES 解密；答复同样加密并附 HMAC-SHA256。付款码订单为 USERPAYING，直到桩支付。
 */
class XianBank extends Bank {

	private final PublicKey merchantKey;
	private final String appsecret;

	XianBank(JSONObject config) throws Exception {
		super("xianbank");
		appsecret = config.getString("openpl_appsecret");
		merchantKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys("stubs/keys/xianbank.txt").get("merchantPublicKey"))));
	}

	@Override
	boolean handle(Request r) throws Exception {
		if (!r.path.startsWith("/xianbank/")) {
			return false;
		}
		JSONObject req = r.json();
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(merchantKey);
		verify.update(req.getString("data").getBytes(StandardCharsets.UTF_8));
		JSONObject reply;
		if (!verify.verify(Base64.getDecoder().decode(req.getString("sign")))) {
			reply = new JSONObject().put("H_RSP_CODE", "9001").put("H_RSP_MSG", "验签失败");
		} else {
			JSONObject body = new JSONObject(new String(aes(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(req.getString("data"))), StandardCharsets.UTF_8));
			reply = r.path.endsWith("/micropay") ? pay(body) : query(body);
		}
		String data = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE).doFinal(reply.toString().getBytes(StandardCharsets.UTF_8)));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(appsecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		r.json(new JSONObject().put("data", data).put("mac", Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))));
		return true;
	}

	private JSONObject pay(JSONObject body) {
		if (!body.optString("AUTH_CODE").matches("1[0-9]{17}") || !body.optString("TOTAL_FEE").matches("[1-9][0-9]*")) {
			return new JSONObject().put("H_RSP_CODE", "0000").put("TRADE_STATE", "PAYERROR").put("H_RSP_MSG", "付款码或金额无效");
		}
		newOrder(body.getString("OUT_TRADE_NO"), new JSONObject().put("TOTAL_FEE", body.getString("TOTAL_FEE")).put("OPENPL_APPID", body.optString("OPENPL_APPID")));
		return new JSONObject().put("H_RSP_CODE", "0000").put("H_RSP_MSG", "成功").put("TRADE_STATE", "USERPAYING").put("MCHNT_NO", "XA000001")
				.put("TOTAL_FEE", body.getString("TOTAL_FEE")).put("PAY_PASS", "010");
	}

	private JSONObject query(JSONObject body) {
		JSONObject order = order(body.optString("OUT_TRADE_NO"));
		if (order == null || !order.getString("OPENPL_APPID").equals(body.optString("OPENPL_APPID"))) {
			return new JSONObject().put("H_RSP_CODE", "1004").put("H_RSP_MSG", "订单不存在");
		}
		JSONObject reply = new JSONObject().put("H_RSP_CODE", "0000").put("H_RSP_MSG", "成功").put("MCHNT_NO", "XA000001").put("PAY_PASS", "010")
				.put("TOTAL_FEE", order.getString("TOTAL_FEE")).put("CASH_FEE", order.getString("TOTAL_FEE"));
		if ("UNPAID".equals(order.getString("status"))) {
			return reply.put("TRADE_STATE", "USERPAYING");
		}
		// In this stub, OPENID is built from the hash code of the order number; a live gateway
		// reports the payer's own identifier instead.
		return reply.put("TRADE_STATE", "SUCCESS").put("TRANSACTION_ID", order.getString("transactionId")).put("OPENID", "oXA" + order.getString("orderNo").hashCode())
				.put("TIME_END", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(order.getLong("payTime"))));
	}

	private Cipher aes(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(appsecret.getBytes(StandardCharsets.UTF_8)), "AES"));
		return cipher;
	}
}
