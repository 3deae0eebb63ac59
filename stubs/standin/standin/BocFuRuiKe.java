/*
 * Answers a bank's JSON payment gateway under /bocfrk/: each request's Sign over
 * MerId|TermId|PayLs|TranId is checked with the merchant public key, and every reply, error or
 * not, is signed with the bank private key over the same four fields. TranId 203001 creates an
 * UNPAID order keyed by a new QR code, 203003 reports its payment state, 203004 accepts a full
 * refund of a PAID order found by transaction id and marks it REFUNDING, and 203007 reports refund
 * progress by the refund's PayLs. Once marked paid, paid posts a signed 203002 notice to the
 * order's CallbackUrl and records the HTTP status.
 */
package standin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：中国银行（富瑞克）网关（/bocfrk/pay 203001、query 203003、refund 203004、refundQuery 203007）。
 * 请求的 Sign（SHA256withRSA，MerId|TermId|PayLs|TranId）以商户公钥验，答复以中行私钥签；支付后向 CallbackUrl 发支付通知。
 */
class BocFuRuiKe extends Bank {

	private final PrivateKey bankKey;
	private final PublicKey merchantKey;
	/** 退款流水号 -> 订单的二维码 */
	private final Map<String, String> refunds = new HashMap<>();
	private final HttpClient client = HttpClient.newHttpClient();

	BocFuRuiKe() throws Exception {
		super("bocfrk");
		Map<String, String> keys = keys("stubs/keys/boc-furuike.txt");
		bankKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.get("bankPrivateKey"))));
		merchantKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.get("merchantPublicKey"))));
	}

	@Override
	boolean handle(Request r) throws Exception {
		if (!r.path.startsWith("/bocfrk/")) {
			return false;
		}
		JSONObject req = r.json();
		String content = req.optString("MerId") + "|" + req.optString("TermId") + "|" + req.optString("PayLs") + "|" + req.optString("TranId");
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(merchantKey);
		verify.update(content.getBytes(StandardCharsets.UTF_8));
		JSONObject reply = new JSONObject().put("MerId", req.optString("MerId")).put("TermId", req.optString("TermId"))
				.put("PayLs", req.optString("PayLs")).put("TranId", req.optString("TranId"));
		if (!verify.verify(Base64.getDecoder().decode(req.optString("Sign")))) {
			fail(reply, "900001", "验签失败");
		} else {
			answer(req, reply);
		}
		r.json(signed(reply));
		return true;
	}

	private JSONObject signed(JSONObject reply) throws Exception {
		Signature sign = Signature.getInstance("SHA256withRSA");
		sign.initSign(bankKey);
		sign.update((reply.optString("MerId") + "|" + reply.optString("TermId") + "|" + reply.optString("PayLs") + "|" + reply.optString("TranId"))
				.getBytes(StandardCharsets.UTF_8));
		return reply.put("Sign", Base64.getEncoder().encodeToString(sign.sign()));
	}

	/** 错误答复（中行的错误码与说明用小写的键） */
	private static void fail(JSONObject reply, String code, String message) {
		reply.put("RespCode", code).put("respCode", code).put("respMsg", message);
	}

	private void answer(JSONObject req, JSONObject reply) {
		switch (req.optString("TranId")) {
			case "203001": {
				long amount = Long.parseLong(req.optString("TranAmt", "0"));
				if (amount <= 0) {
					fail(reply, "100001", "交易金额有误");
					return;
				}
				String qr = "BOCQR" + System.nanoTime();
				newOrder(qr, new JSONObject().put("TranAmt", amount).put("CallbackUrl", req.optString("CallbackUrl")).put("MerOrderNo", req.optString("MerOrderNo")));
				reply.put("RespCode", "000000").put("RespMsg", "成功").put("QrCode", qr);
				return;
			}
			case "203003": {
				JSONObject order = order(req.optString("QrCode"));
				if (order == null) {
					fail(reply, "100404", "订单不存在");
					return;
				}
				reply.put("RespCode", "000000");
				if ("UNPAID".equals(order.getString("status"))) {
					reply.put("OldRespCode", "100002").put("OldRespMsg", "未支付");
				} else {
					Date paid = new Date(order.getLong("payTime"));
					reply.put("OldRespCode", "000000").put("OldQrOrderNo", order.getString("transactionId")).put("OldPayType", "WEIX")
							.put("OldBankDate", new SimpleDateFormat("yyyyMMdd").format(paid)).put("OldBankTime", new SimpleDateFormat("HHmmss").format(paid));
				}
				return;
			}
			case "203004": {
				JSONObject order = null;
				for (Map.Entry<String, JSONObject> e : orders.entrySet()) {
					if (e.getKey().startsWith(name + "/") && e.getValue().optString("transactionId").equals(req.optString("OldQrOrderNo"))) {
						order = e.getValue();
					}
				}
				if (order == null || !"PAID".equals(order.getString("status")) || Long.parseLong(req.optString("RefundAmt", "0")) != order.getLong("TranAmt")) {
					fail(reply, "100003", "原交易不存在或退款金额不符");
					return;
				}
				order.put("status", "REFUNDING");
				refunds.put(req.optString("PayLs"), order.getString("orderNo"));
				reply.put("RespCode", "000000").put("RespMsg", "退款受理");
				return;
			}
			case "203007": {
				JSONObject order = order(String.valueOf(refunds.get(req.optString("OldPayLs"))));
				if (order == null) {
					fail(reply, "100404", "退款不存在");
				} else if (!"REFUNDED".equals(order.getString("status"))) {
					// 查询成功，退款本身的结果在 OldRespCode
					reply.put("RespCode", "000000").put("OldRespCode", "200001").put("OldRespMsg", "退款处理中");
				} else {
					reply.put("RespCode", "000000").put("RespMsg", "退款成功").put("OldRespCode", "000000");
				}
				return;
			}
			default:
				fail(reply, "100000", "交易码不支持");
		}
	}

	/** 支付通知：签名的 JSON，发到下单时的 CallbackUrl */
	@Override
	void paid(JSONObject order) throws Exception {
		JSONObject notice = signed(new JSONObject().put("MerId", "").put("TermId", "").put("PayLs", order.getString("orderNo")).put("TranId", "203002")
				.put("RespCode", "000000").put("QrCode", order.getString("orderNo")).put("MerOrderNo", order.optString("MerOrderNo"))
				.put("QrOrderNo", order.getString("transactionId")).put("TranAmt", order.getLong("TranAmt")));
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(order.getString("CallbackUrl")))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(notice.toString())).build(),
				HttpResponse.BodyHandlers.ofString());
		order.put("notifyStatus", response.statusCode());
	}
}
