/*
 * Answers an open-platform payment gateway under /cup/: /cup/pay checks a signature carried in
 * query parameters and shows an HTML cashier page, creating the order on first visit, while query
 * and refund check the OPEN-BODY-SIG authorization header over the raw body. A refund must be for
 * the full totalAmount of a PAID order and leaves it REFUNDING.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：银联开放平台（/cup/pay 支付页面、/cup/query、/cup/refund）。签名 OPEN-FORM-PARAM（地址参数）
 * 与 OPEN-BODY-SIG（authorization 头）：Base64(HMAC-SHA256(appKey, appId + timestamp + nonce + SHA-256(报文)))。
 */
class Cup extends Bank {

	private final String appId;
	private final String appKey;

	Cup(JSONObject config) {
		super("cup");
		appId = config.getString("bankAppid");
		appKey = config.getString("bankAppkey");
	}

	@Override
	boolean handle(Request r) throws Exception {
		if (!r.path.startsWith("/cup/")) {
			return false;
		}
		if (r.path.equals("/cup/pay")) {
			String content = r.query.getOrDefault("content", "");
			boolean ok = "OPEN-FORM-PARAM".equals(r.query.get("authorization")) && appId.equals(r.query.get("appId"))
					&& sign(r.query.get("timestamp"), r.query.get("nonce"), content).equals(r.query.get("signature"));
			if (!ok) {
				r.reply(401, "text/html; charset=utf-8", "<html><body>签名错误</body></html>".getBytes(StandardCharsets.UTF_8));
				return true;
			}
			JSONObject body = new JSONObject(content);
			if (order(body.getString("merOrderId")) == null) {
				newOrder(body.getString("merOrderId"), new JSONObject().put("totalAmount", Integer.parseInt(body.getString("totalAmount"))));
			}
			r.reply(200, "text/html; charset=utf-8", ("<html><body>银联收银台 订单 " + body.getString("merOrderId") + " 金额(分) "
					+ body.getString("totalAmount") + "</body></html>").getBytes(StandardCharsets.UTF_8));
			return true;
		}
		Matcher m = Pattern.compile("OPEN-BODY-SIG AppId=\"(.*?)\", Timestamp=\"(.*?)\", Nonce=\"(.*?)\", Signature=\"(.*?)\"")
				.matcher(String.valueOf(r.req.getHeader("authorization")));
		if (!m.matches() || !appId.equals(m.group(1)) || !sign(m.group(2), m.group(3), r.text()).equals(m.group(4))) {
			r.json(new JSONObject().put("errCode", "INVALID_SIGNATURE").put("errMsg", "签名错误"));
			return true;
		}
		JSONObject body = r.json();
		JSONObject order = order(body.optString("merOrderId"));
		if (order == null) {
			r.json(new JSONObject().put("errCode", "NO_ORDER_FOUND").put("errMsg", "订单不存在"));
		} else if (r.path.equals("/cup/query")) {
			String status = order.getString("status");
			r.json(new JSONObject().put("errCode", "SUCCESS").put("merOrderId", order.getString("orderNo"))
					.put("totalAmount", order.getInt("totalAmount")).put("status", "UNPAID".equals(status) ? "WAIT_BUYER_PAY" : "TRADE_SUCCESS")
					.put("refundStatus", "REFUNDED".equals(status) ? "SUCCESS" : "REFUNDING".equals(status) ? "PROCESSING" : "UNKNOWN"));
		} else if (r.path.equals("/cup/refund")) {
			if (!"PAID".equals(order.getString("status")) || !String.valueOf(order.getInt("totalAmount")).equals(body.optString("refundAmount"))) {
				r.json(new JSONObject().put("errCode", "REFUND_AMOUNT_ERROR").put("errMsg", "订单未支付或退款金额不符"));
			} else {
				order.put("status", "REFUNDING");
				r.json(new JSONObject().put("errCode", "SUCCESS").put("merOrderId", order.getString("orderNo")).put("refundStatus", "PROCESSING"));
			}
		} else {
			return false;
		}
		return true;
	}

	private String sign(String timestamp, String nonce, String body) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal((appId + timestamp + nonce + hex).getBytes(StandardCharsets.UTF_8)));
	}
}
