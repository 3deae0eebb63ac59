/*
 * Routes the imitation v3 endpoints through handle, which accepts a request only after merchant()
 * verifies its Authorization and answers with reply() so every response is signed. Orders live in
 * the shared orders map through newOrder, order and find. The /standin/pay control path marks an
 * order paid, which in turn triggers paid() to post the notification.
 */
package standin;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）的微信支付 v3 部分（api.mch.weixin.qq.com/v3，JSON）：平台证书（以商户的 apiV3key 用 AEAD_AES_256_GCM
 * 加密）、JSAPI 下单、按商户订单号查询、退款与按退款单号查询。校验商户请求的 Authorization（商户 API 证书的公钥，
 * 证书序列号为设置中的 merchantSerialNumber），每个应答以平台私钥签名（Wechatpay-Timestamp/Nonce/Serial/Signature）。
 * 订单未支付，直到控制调用 /standin/pay?out_trade_no= 使其支付并发出加密的支付通知；退款处理中，直到
 * /standin/bank/refund?bank=wxpay&order=商户订单号。
 */
class WechatPayV3 extends Bank {

	private static final Pattern AUTHORIZATION = Pattern.compile("WECHATPAY2-SHA256-RSA2048 mchid=\"(.*?)\",nonce_str=\"(.*?)\","
			+ "timestamp=\"(\\d+)\",serial_no=\"(.*?)\",signature=\"(.*?)\"");

	private final PrivateKey platformKey;
	private final X509Certificate platform;
	private final String serial;
	private final HttpClient client = HttpClient.newHttpClient();

	WechatPayV3() throws Exception {
		super("wxpay");
		KeyStore store = keyStore(StandIn.DIR + "/platform.p12", StandIn.PASSWORD, "CN=Wechatpay Platform");
		platformKey = (PrivateKey) store.getKey("merchant", StandIn.PASSWORD.toCharArray());
		platform = (X509Certificate) store.getCertificate("merchant");
		serial = platform.getSerialNumber().toString(16).toUpperCase();
	}

	@Override
	boolean handle(Request r) throws Exception {
		JSONObject paying = r.path.equals("/standin/pay") ? order(r.query.get("out_trade_no")) : null;
		if (paying != null) {
			markPaid(paying);
			r.json(paying);
			return true;
		}
		if (!r.path.startsWith("/v3/")) {
			return false;
		}
		JSONObject merchant = merchant(r);
		if (merchant == null) {
			reply(r, 401, error("SIGN_ERROR", "签名错误"));
		} else if (r.path.equals("/v3/certificates")) {
			JSONObject data = new JSONObject().put("serial_no", serial).put("effective_time", time(platform.getNotBefore().getTime()))
					.put("expire_time", time(platform.getNotAfter().getTime())).put("encrypt_certificate", encrypt("-----BEGIN CERTIFICATE-----\n"
							+ Base64.getMimeEncoder().encodeToString(platform.getEncoded()) + "\n-----END CERTIFICATE-----\n", "certificate", merchant));
			reply(r, 200, new JSONObject().put("data", new JSONArray().put(data)));
		} else if (r.path.equals("/v3/pay/transactions/jsapi")) {
			prepay(r, merchant);
		} else if (r.path.startsWith("/v3/pay/transactions/out-trade-no/")) {
			JSONObject order = order(r.path.substring("/v3/pay/transactions/out-trade-no/".length()));
			if (order == null || !order.getString("mchid").equals(merchant.getString("mchId"))) {
				reply(r, 404, error("ORDER_NOT_EXIST", "订单不存在"));
			} else {
				reply(r, 200, transaction(order));
			}
		} else if (r.path.equals("/v3/refund/domestic/refunds")) {
			refund(r, merchant);
		} else if (r.path.startsWith("/v3/refund/domestic/refunds/")) {
			JSONObject order = find("outRefundNo", r.path.substring("/v3/refund/domestic/refunds/".length()), merchant);
			if (order == null) {
				reply(r, 404, error("RESOURCE_NOT_EXISTS", "退款单不存在"));
			} else {
				reply(r, 200, refundOf(order));
			}
		} else {
			reply(r, 404, error("NOT_FOUND", "no such path: " + r.path));
		}
		return true;
	}

	private void prepay(Request r, JSONObject merchant) throws Exception {
		JSONObject req = r.json();
		long total = req.optJSONObject("amount") == null ? 0 : req.getJSONObject("amount").optLong("total");
		if (!merchant.getString("mchId").equals(req.optString("mchid"))
				|| !req.optString("appid").equals(merchant.optString("appId")) && !req.optString("appid").equals(merchant.optString("miniAppId"))) {
			reply(r, 400, error("APPID_MCHID_NOT_MATCH", "appid和mch_id不匹配"));
		} else if (req.optString("out_trade_no").isEmpty() || req.optString("description").isEmpty() || req.optString("notify_url").isEmpty()
				|| req.optJSONObject("payer") == null || req.getJSONObject("payer").optString("openid").isEmpty()) {
			reply(r, 400, error("PARAM_ERROR", "缺少参数"));
		} else if (total <= 0) {
			reply(r, 400, error("PARAM_ERROR", "订单金额必须大于0"));
		} else if (order(req.getString("out_trade_no")) != null) {
			reply(r, 400, error("INVALID_REQUEST", "商户订单号重复"));
		} else {
			String prepayId = "wx" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 8);
			newOrder(req.getString("out_trade_no"), new JSONObject().put("mchid", req.getString("mchid")).put("appid", req.getString("appid"))
					.put("total", total).put("openid", req.getJSONObject("payer").getString("openid")).put("attach", req.optString("attach"))
					.put("notify_url", req.getString("notify_url")).put("prepay_id", prepayId));
			reply(r, 200, new JSONObject().put("prepay_id", prepayId));
		}
	}

	private void refund(Request r, JSONObject merchant) throws Exception {
		JSONObject req = r.json();
		JSONObject amount = req.optJSONObject("amount") == null ? new JSONObject() : req.getJSONObject("amount");
		JSONObject order = req.has("transaction_id") ? find("transactionId", req.getString("transaction_id"), merchant)
				: find("orderNo", req.optString("out_trade_no"), merchant);
		if (order == null) {
			reply(r, 404, error("RESOURCE_NOT_EXISTS", "订单不存在"));
		} else if (!"PAID".equals(order.getString("status"))) {
			reply(r, 403, error("TRADE_STATE_ERROR", "订单状态不允许退款"));
		} else if (req.optString("out_refund_no").isEmpty() || !"CNY".equals(amount.optString("currency"))) {
			reply(r, 400, error("PARAM_ERROR", "缺少退款单号或币种"));
		} else if (amount.optLong("total") != order.getLong("total") || amount.optLong("refund") <= 0 || amount.optLong("refund") > order.getLong("total")) {
			reply(r, 400, error("INVALID_REQUEST", "退款金额超过订单金额或订单金额不符"));
		} else {
			// Only one refund per order is possible here. The status leaves PAID at this step, so
			// any second request gets TRADE_STATE_ERROR, including a further partial refund that
			// the real service would accept while the refunded sum stays within the order total.
			order.put("status", "REFUNDING").put("outRefundNo", req.getString("out_refund_no")).put("refund", amount.getLong("refund"))
					.put("refundId", "50" + System.nanoTime()).put("refundTime", System.currentTimeMillis());
			reply(r, 200, refundOf(order));
		}
	}

	/** 支付后发出支付通知（资源以 apiV3key 加密，以平台私钥签名） */
	@Override
	void paid(JSONObject order) throws Exception {
		JSONObject notify = new JSONObject().put("id", UUID.randomUUID().toString()).put("create_time", time(System.currentTimeMillis()))
				.put("resource_type", "encrypt-resource").put("event_type", "TRANSACTION.SUCCESS").put("summary", "支付成功")
				.put("resource", encrypt(transaction(order).toString(), "transaction", StandIn.merchant(order.getString("mchid")))
						.put("original_type", "transaction"));
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(order.getString("notify_url"))).header("Content-Type", "application/json");
		sign(notify.toString()).forEach(request::header);
		try {
			// The notification is posted once, and only its status code or exception is recorded.
			// The real service retries a notification that the merchant does not acknowledge as
			// successful.
			order.put("notifyStatus", client.send(request.POST(HttpRequest.BodyPublishers.ofString(notify.toString())).build(),
					HttpResponse.BodyHandlers.discarding()).statusCode());
		} catch (IOException | InterruptedException e) {
			order.put("notifyError", e.toString());
		}
	}

	private JSONObject transaction(JSONObject order) {
		String status = order.getString("status");
		JSONObject t = new JSONObject().put("appid", order.getString("appid")).put("mchid", order.getString("mchid"))
				.put("out_trade_no", order.getString("orderNo")).put("attach", order.optString("attach")).put("trade_type", "JSAPI")
				.put("trade_state", "UNPAID".equals(status) ? "NOTPAY" : "PAID".equals(status) ? "SUCCESS" : "REFUND")
				.put("trade_state_desc", "UNPAID".equals(status) ? "订单未支付" : "PAID".equals(status) ? "支付成功" : "转入退款")
				.put("amount", new JSONObject().put("total", order.getLong("total")).put("currency", "CNY"))
				.put("payer", new JSONObject().put("openid", order.getString("openid")));
		if (!"UNPAID".equals(status)) {
			// bank_type is always the fixed value OTHERS, whereas the real service reports the
			// payer's actual bank type.
			t.put("transaction_id", order.getString("transactionId")).put("success_time", time(order.getLong("payTime"))).put("bank_type", "OTHERS");
			t.getJSONObject("amount").put("payer_total", order.getLong("total")).put("payer_currency", "CNY");
		}
		return t;
	}

	private static JSONObject refundOf(JSONObject order) {
		JSONObject refund = new JSONObject().put("refund_id", order.getString("refundId")).put("out_refund_no", order.getString("outRefundNo"))
				.put("transaction_id", order.getString("transactionId")).put("out_trade_no", order.getString("orderNo")).put("channel", "ORIGINAL")
				.put("user_received_account", "支付用户零钱").put("create_time", time(order.getLong("refundTime")))
				.put("status", "REFUNDED".equals(order.getString("status")) ? "SUCCESS" : "PROCESSING")
				.put("amount", new JSONObject().put("total", order.getLong("total")).put("refund", order.getLong("refund"))
						.put("payer_total", order.getLong("total")).put("payer_refund", order.getLong("refund")).put("currency", "CNY"));
		if ("REFUNDED".equals(order.getString("status"))) {
			// success_time is set to the current time on every query. The real service returns the
			// fixed moment at which the refund succeeded.
			refund.put("success_time", time(System.currentTimeMillis()));
		}
		return refund;
	}

	/** 该商户的 v3 订单中 field 为 value 的 */
	private JSONObject find(String field, String value, JSONObject merchant) {
		for (Map.Entry<String, JSONObject> e : orders.entrySet()) {
			JSONObject order = e.getValue();
			if (e.getKey().startsWith(name + "/") && value.equals(order.optString(field)) && order.getString("mchid").equals(merchant.getString("mchId"))) {
				return order;
			}
		}
		return null;
	}

	/** Authorization 校验通过时为商户的设置：商户号已知，序列号为其 API 证书的，时间在 5 分钟内，签名以证书公钥验证 */
	private static JSONObject merchant(Request r) throws Exception {
		Matcher m = AUTHORIZATION.matcher(String.valueOf(r.req.getHeader("Authorization")));
		JSONObject merchant = m.matches() ? StandIn.merchant(m.group(1)) : null;
		if (merchant == null || !m.group(4).equals(merchant.optString("merchantSerialNumber"))
				|| Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(m.group(3))) > 300) {
			return null;
		}
		String url = r.req.getRequestURI() + (r.req.getQueryString() == null ? "" : "?" + r.req.getQueryString());
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(certificate(merchant.getString("certificatePath"), merchant.getString("mchId"), null).getPublicKey());
		verify.update((r.method + "\n" + url + "\n" + m.group(3) + "\n" + m.group(2) + "\n" + r.text() + "\n").getBytes(StandardCharsets.UTF_8));
		return verify.verify(Base64.getDecoder().decode(m.group(5))) ? merchant : null;
	}

	/** 应答签名头：时间戳\n随机串\n应答体\n，SHA256withRSA（平台私钥） */
	private Map<String, String> sign(String body) throws Exception {
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = UUID.randomUUID().toString().replace("-", "");
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(platformKey);
		signature.update((timestamp + "\n" + nonce + "\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
		return Map.of("Wechatpay-Timestamp", timestamp, "Wechatpay-Nonce", nonce, "Wechatpay-Serial", serial,
				"Wechatpay-Signature", Base64.getEncoder().encodeToString(signature.sign()));
	}

	private void reply(Request r, int status, JSONObject body) throws Exception {
		sign(body.toString()).forEach(r.res::setHeader);
		r.res.setHeader("Request-ID", UUID.randomUUID().toString());
		r.reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** AEAD_AES_256_GCM，密钥为商户的 apiV3key */
	private static JSONObject encrypt(String text, String associatedData, JSONObject merchant) throws Exception {
		String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(merchant.getString("apiV3key").getBytes(StandardCharsets.UTF_8), "AES"),
				new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
		cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
		return new JSONObject().put("algorithm", "AEAD_AES_256_GCM").put("nonce", nonce).put("associated_data", associatedData)
				.put("ciphertext", Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))));
	}

	private static JSONObject error(String code, String message) {
		return new JSONObject().put("code", code).put("message", message);
	}

	/** RFC 3339，北京时间 */
	private static String time(long millis) {
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.ofHours(8))
				.truncatedTo(ChronoUnit.SECONDS));
	}
}
