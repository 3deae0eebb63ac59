package standin;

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
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：交行开放平台（/bocom/MPNG210005 下单、MPNG020702 查询、MPNG020701 退款、MPNG020703 退款查询、
 * DownloadNewPosStmt 对账单）。表单参数按名排序以商户公钥验签，答复 {rsp_biz_content, sign} 以网关私钥签名。
 */
class Bocom extends Bank {

	private final PrivateKey gatewayKey;
	private final PublicKey merchantKey;
	/** 退款单号 -> 订单号 */
	private final Map<String, String> refunds = new HashMap<>();

	Bocom() throws Exception {
		super("bocom");
		Map<String, String> keys = keys("stubs/keys/bocom.txt");
		gatewayKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.get("gatewayPrivateKey"))));
		merchantKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.get("merchantPublicKey"))));
	}

	@Override
	boolean handle(Request r) throws Exception {
		if (!r.path.startsWith("/bocom/")) {
			return false;
		}
		Map<String, String> params = new TreeMap<>(form(r.text()));
		String sign = params.remove("sign");
		StringBuilder text = new StringBuilder();
		params.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(merchantKey);
		verify.update(text.toString().getBytes(StandardCharsets.UTF_8));
		JSONObject content;
		if (sign == null || !verify.verify(Base64.getDecoder().decode(sign))) {
			content = new JSONObject().put("rsp_code", "OPEN0005").put("rsp_msg", "签名验证失败");
		} else {
			JSONObject biz = new JSONObject(params.get("biz_content"));
			content = answer(r.path.substring("/bocom/".length()), biz.optJSONObject("reqBody") == null ? biz : biz.getJSONObject("reqBody"));
		}
		String reply = content.toString();
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(gatewayKey);
		signer.update(reply.getBytes(StandardCharsets.UTF_8));
		r.json(new JSONObject().put("rsp_biz_content", reply).put("sign", Base64.getEncoder().encodeToString(signer.sign())));
		return true;
	}

	private static JSONObject ok(String status, String message) {
		return new JSONObject().put("rsp_code", "0000").put("rsp_msg", "成功").put("rsp_head", new JSONObject().put("response_status", status)
				.put("response_code", "S".equals(status) ? "CIPP0000" : "CIPP9999").put("response_msg", message)
				.put("response_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
	}

	private JSONObject answer(String service, JSONObject body) throws Exception {
		JSONObject order = order(body.optString("payMerTranNo"));
		switch (service) {
			case "MPNG210005":
				if (order != null || new java.math.BigDecimal(body.optString("totalAmount", "0")).signum() <= 0) {
					return ok("F", "订单号重复或金额有误");
				}
				newOrder(body.getString("payMerTranNo"), new JSONObject().put("totalAmount", body.getString("totalAmount")));
				// tran_package carries a random prepay_id that WeChat never issued, so a JSAPI
				// payment opened with it cannot go through; only the control call pays the order.
				return ok("S", "交易成功").put("rsp_body", new JSONObject().put("tran_package", "prepay_id=wx" + UUID.randomUUID().toString().replace("-", "")));
			case "MPNG020702":
				if (order == null) {
					return ok("F", "订单不存在");
				}
				return ok("S", "交易成功").put("rsp_body", new JSONObject().put("order_status", "UNPAID".equals(order.getString("status")) ? "WAITPAY" : "PAIED")
						.put("tran_state_msg", order.getString("status")).put("pay_mer_tran_no", order.getString("orderNo")));
			case "MPNG020701":
				if (order == null || !"PAID".equals(order.getString("status"))
						|| new java.math.BigDecimal(body.optString("amount", "0")).compareTo(new java.math.BigDecimal(order.getString("totalAmount"))) != 0) {
					return ok("F", "原交易不存在或退款金额不符");
				}
				order.put("status", "REFUNDING");
				refunds.put(body.optString("refundMerTranNo"), order.getString("orderNo"));
				return ok("S", "退款受理");
			case "MPNG020703": {
				JSONObject refunded = order(String.valueOf(refunds.get(body.optString("refundMerTranNo"))));
				if (refunded == null) {
					return ok("F", "退款不存在");
				}
				return ok("S", "查询成功").put("rsp_body", new JSONObject().put("order_status", "REFUNDED".equals(refunded.getString("status")) ? "REFUNDALL" : "REFUNDING")
						.put("tran_state_msg", refunded.getString("status")));
			}
			case "DownloadNewPosStmt": {
				StringBuilder lines = new StringBuilder("订单号|交易流水|金额|状态\n");
				for (Map.Entry<String, JSONObject> e : orders.entrySet()) {
					if (e.getKey().startsWith(name + "/") && !"UNPAID".equals(e.getValue().getString("status"))) {
						lines.append(e.getValue().getString("orderNo")).append('|').append(e.getValue().optString("transactionId")).append('|')
								.append(e.getValue().getString("totalAmount")).append('|').append(e.getValue().getString("status")).append('\n');
					}
				}
				// stmtDate only names the file: the statement lists every non-UNPAID bocom order
				// held in memory, of any date, as plain Base64 text rather than a dated bank
				// statement.
				return new JSONObject().put("rsp_code", "0000").put("rsp_msg", "下载成功").put("file_name", "stmt_" + body.optString("stmtDate") + ".txt")
						.put("file_content", Base64.getEncoder().encodeToString(lines.toString().getBytes(StandardCharsets.UTF_8)));
			}
			default:
				return new JSONObject().put("rsp_code", "OPEN0404").put("rsp_msg", "服务不存在");
		}
	}
}
