package standin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：陕西信合网关（/sxnxs/pay、query、refund、recordFile）。报文 {transData: k=v&..., signMsg}，
 * 商户签名用商户证书验，答复用网关私钥签（SHA256withRSA，对报文的 SHA-256 摘要）。订单支付后向 payNotifyUrl 发签名的支付通知。
 */
class Sxnxs extends Bank {

	private final PrivateKey gatewayKey;
	private final PublicKey merchantKey;
	private final String notifyUrl;
	private final HttpClient client = HttpClient.newHttpClient();

	Sxnxs(JSONObject config) throws Exception {
		super("sxnxs");
		merchantKey = certificate(config.getString("privatePfxPath"), config.getString("certPassword"), "CN=" + config.getString("merchId")).getPublicKey();
		String gateway = config.getString("gatewayPublicCerPath").replaceAll("\\.cer$", ".p12");
		gatewayKey = (PrivateKey) keyStore(gateway, "gateway123", "CN=sxnxs-gateway").getKey("merchant", "gateway123".toCharArray());
		notifyUrl = config.getString("payNotifyUrl");
	}

	@Override
	boolean handle(Request r) throws Exception {
		if (!r.path.startsWith("/sxnxs/")) {
			return false;
		}
		JSONObject envelope = r.text().trim().startsWith("{") ? r.json() : new JSONObject(form(r.text()));
		String transData = envelope.optString("transData");
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("versionNo", "1.0.0");
		if (!digestVerify(merchantKey, transData, envelope.optString("signMsg"))) {
			reply.put("retCode", "900001");
			reply.put("retMsg", "验签失败");
		} else {
			answer(r.path.substring("/sxnxs/".length()), form(transData), reply);
		}
		if (r.path.equals("/sxnxs/pay")) {
			r.reply(200, "text/html; charset=utf-8", ("<html><body>陕西信合收银台 " + reply + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			r.json(signed(reply));
		}
		return true;
	}

	private JSONObject signed(Map<String, String> fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		fields.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(v));
		return new JSONObject().put("transData", sb.toString()).put("signMsg", digestSign(gatewayKey, sb.toString()));
	}

	private void answer(String service, Map<String, String> req, Map<String, String> reply) throws Exception {
		JSONObject order = order(req.getOrDefault("merchOrderId", req.getOrDefault("primMerchOrderId", "")));
		reply.put("retCode", "000000");
		reply.put("retMsg", "交易成功");
		switch (service) {
			case "pay":
				newOrder(req.get("merchOrderId"), new JSONObject().put("txnAmt", req.get("txnAmt")).put("merchDate", req.get("merchDate")));
				reply.put("merchOrderId", req.get("merchOrderId"));
				break;
			case "query":
				reply.put("merchOrderId", req.get("merchOrderId"));
				if (order == null) {
					reply.put("txnStat", "04");
				} else if ("01".equals(req.get("orderType"))) {
					reply.put("txnStat", "UNPAID".equals(order.getString("status")) ? "01" : "02");
					reply.put("txnSeq", order.optString("transactionId"));
					reply.put("txnDate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(order.optLong("payTime", System.currentTimeMillis()))));
				} else {
					reply.put("txnStat", "REFUNDED".equals(order.getString("status")) ? "02" : "01");
				}
				break;
			case "refund":
				if (order == null || !"PAID".equals(order.getString("status"))
						|| Double.parseDouble(req.get("refundAmt")) != Double.parseDouble(order.getString("txnAmt"))) {
					reply.put("retCode", "100002");
					reply.put("retMsg", "原交易不存在或退款金额不符");
				} else {
					order.put("status", "REFUNDING");
					reply.put("merchOrderId", req.get("refundMerchOrderId"));
				}
				break;
			case "recordFile":
				reply.put("fileData", recordFile());
				break;
			default:
				reply.put("retCode", "100404");
				reply.put("retMsg", "无此交易");
		}
	}

	/** 对账文件：当日已支付订单，zip 后 deflate 再 Base64 */
	private String recordFile() throws Exception {
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<String, JSONObject> entry : orders.entrySet()) {
			JSONObject order = entry.getValue();
			if (entry.getKey().startsWith(name + "/") && !"UNPAID".equals(order.getString("status"))) {
				lines.append(order.getString("orderNo")).append('|').append(order.optString("transactionId")).append('|')
						.append(order.optString("txnAmt")).append('|').append(order.getString("status")).append('\n');
			}
		}
		return zipDeflateBase64("record.txt", lines.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** 支付通知：签名的表单，程序的答复须有网关可验的签名 */
	@Override
	void paid(JSONObject order) throws Exception {
		Map<String, String> notice = new LinkedHashMap<>();
		notice.put("versionNo", "1.0.0");
		notice.put("merchOrderId", order.getString("orderNo"));
		notice.put("txnSeq", order.getString("transactionId"));
		notice.put("txnStat", "02");
		JSONObject body = signed(notice);
		String form = "transData=" + java.net.URLEncoder.encode(body.getString("transData"), StandardCharsets.UTF_8) + "&signMsg="
				+ java.net.URLEncoder.encode(body.getString("signMsg"), StandardCharsets.UTF_8);
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(notifyUrl))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
		JSONObject ack = new JSONObject(response.body());
		order.put("notifyAck", ack.getString("transData")).put("notifyAckSigned", digestVerify(merchantKey, ack.getString("transData"), ack.getString("signMsg")));
	}
}
