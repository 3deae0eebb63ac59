package standin;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：远眺开放式缴费平台（/yuantiao/pay、query、refund）。请求的 encryptData 用平台私钥解开，
 * signData 用商户证书验（SHA256withRSA，对 encryptData 的 SHA-256 摘要）；答复 {code, data, message} 用平台私钥加密。
 */
class Yuantiao extends Bank {

	private final PrivateKey platformKey;
	private final PublicKey merchantKey;

	Yuantiao(JSONObject config) throws Exception {
		super("yuantiao");
		platformKey = rsaPrivateKey("stubs/keys/yuantiao-platform.pem");
		merchantKey = certificate(config.getString("pfxPath"), config.getString("pfxPassWord"), "CN=" + config.getString("merchantNo")).getPublicKey();
	}

	@Override
	boolean handle(Request r) throws Exception {
		if (!r.path.startsWith("/yuantiao/")) {
			return false;
		}
		JSONObject envelope = r.json();
		JSONObject reply;
		if (!digestVerify(merchantKey, envelope.getString("encryptData"), envelope.getString("signData"))) {
			reply = new JSONObject().put("code", 401).put("message", "验签失败");
		} else {
			JSONObject body = new JSONObject(new String(rsa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(envelope.getString("encryptData")), 256),
					StandardCharsets.UTF_8));
			reply = answer(r.path.substring("/yuantiao/".length()), body);
		}
		r.json(new JSONObject().put("encryptData", Base64.getEncoder().encodeToString(
				rsa(Cipher.ENCRYPT_MODE, reply.toString().getBytes(StandardCharsets.UTF_8), 245))));
		return true;
	}

	private JSONObject answer(String service, JSONObject body) {
		String no = body.optString("machinePayNumber");
		JSONObject order = order(no);
		switch (service) {
			case "pay":
				if (order != null) {
					return new JSONObject().put("code", 400).put("message", "订单号重复");
				}
				newOrder(no, new JSONObject().put("transAccount", body.getString("transAccount")).put("machineTime", body.getString("machineTime")));
				return new JSONObject().put("code", 200).put("message", "成功").put("data", new JSONObject().put("html",
						"<form action=\"http://127.0.0.1:18000/yuantiao/cashier\"><input name=\"order\" value=\"" + no + "\"/></form>").toString());
			case "query":
				if (order == null || !order.getString("machineTime").equals(body.optString("machineTime"))) {
					return new JSONObject().put("code", 404).put("message", "订单不存在");
				}
				// 0 已支付；1 未支付；3 已退款
				int status = "UNPAID".equals(order.getString("status")) ? 1 : "REFUNDED".equals(order.getString("status")) ? 3 : 0;
				return new JSONObject().put("code", 200).put("message", "成功").put("data", new JSONObject().put("orderStatus", status)
						.put("serverOrderNumber", order.optString("transactionId")).put("transAccount", order.getString("transAccount")).toString());
			case "refund":
				if (order == null || !"PAID".equals(order.getString("status"))) {
					return new JSONObject().put("code", 400).put("message", "订单未支付");
				}
				if (new java.math.BigDecimal(body.optString("transAccount", "0")).compareTo(new java.math.BigDecimal(order.getString("transAccount"))) != 0) {
					return new JSONObject().put("code", 400).put("message", "退款金额与订单金额不符");
				}
				order.put("status", "REFUNDING");
				return new JSONObject().put("code", 200).put("message", "退款受理").put("data", "{}");
			default:
				return new JSONObject().put("code", 404).put("message", "无此服务");
		}
	}

	private byte[] rsa(int mode, byte[] data, int block) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, platformKey);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}
}
