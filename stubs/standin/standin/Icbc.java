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

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：工行。API 网关的扫码支付（/icbc/scannedpay，付款中直到桩支付）与状态查询（/icbc/paystatus）：
 * 表单参数按名排序以应用公钥验 RSA2 签名，答复 {response_biz_content, sign} 以网关私钥签名。
 * 渭南通道的支付页（/icbc/weinan/pay）与查询（/icbc/weinan/query）：以商户证书验 signature。
 */
class Icbc extends Bank {

	private final PrivateKey gatewayKey;
	private final PublicKey appKey;
	private final PublicKey weinanKey;

	Icbc() throws Exception {
		super("icbc");
		Map<String, String> keys = keys("stubs/keys/icbc.txt");
		gatewayKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.get("gatewayPrivateKey"))));
		appKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.get("appPublicKey"))));
		weinanKey = certificate("target/standin/weinan-merchant.p12", "weinan123", "CN=WN000001").getPublicKey();
	}

	@Override
	boolean handle(Request r) throws Exception {
		switch (r.path) {
			case "/icbc/scannedpay":
			case "/icbc/paystatus":
				gateway(r);
				return true;
			case "/icbc/weinan/pay":
				weinanPay(r);
				return true;
			case "/icbc/weinan/query":
				weinanQuery(r);
				return true;
			default:
				return false;
		}
	}

	private static boolean verify(PublicKey key, Map<String, String> fields, String signField, String sign) throws Exception {
		StringBuilder text = new StringBuilder();
		new TreeMap<>(fields).forEach((k, v) -> {
			if (!signField.equals(k)) {
				text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v);
			}
		});
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(key);
		signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
		try {
			return sign != null && signature.verify(Base64.getDecoder().decode(sign));
		} catch (IllegalArgumentException | java.security.SignatureException e) {
			return false;
		}
	}

	private void gateway(Request r) throws Exception {
		Map<String, String> params = form(r.text());
		JSONObject content = new JSONObject();
		if (!verify(appKey, params, "sign", params.get("sign"))) {
			content.put("return_code", 1).put("return_msg", "签名验证失败");
		} else {
			JSONObject biz = new JSONObject(params.get("biz_content"));
			JSONObject order = order(biz.optString("outTradeNo"));
			if (r.path.endsWith("scannedpay")) {
				if (order != null || !biz.optString("qrCode").matches("[0-9]{18}")) {
					content.put("return_code", 2).put("return_msg", "付款码无效或订单号重复").put("pay_status", -1);
				} else {
					newOrder(biz.getString("outTradeNo"), new JSONObject().put("orderAmt", biz.getString("orderAmt")));
					content.put("return_code", 0).put("return_msg", "用户支付中").put("pay_status", 0).put("channel", 91);
				}
			} else if (order == null) {
				content.put("return_code", 3).put("return_msg", "订单不存在");
			} else {
				content.put("return_code", 0).put("return_msg", "成功").put("pay_status", "UNPAID".equals(order.getString("status")) ? "0" : "1");
			}
		}
		String text = content.toString();
		Signature sign = Signature.getInstance("SHA256withRSA");
		sign.initSign(gatewayKey);
		sign.update(text.getBytes(StandardCharsets.UTF_8));
		r.json(new JSONObject().put("response_biz_content", text).put("sign", Base64.getEncoder().encodeToString(sign.sign())));
	}

	private void weinanPay(Request r) throws Exception {
		Map<String, String> fields = form(r.query.getOrDefault("DATA", ""));
		String page;
		if (!verify(weinanKey, fields, "signature", r.query.get("SIGNATURE"))) {
			page = "签名错误";
		} else {
			if (order(fields.get("ORDER_NO")) == null) {
				newOrder(fields.get("ORDER_NO"), new JSONObject().put("PAY_AMT", fields.get("PAY_AMT")));
			}
			// The page only shows the order number and amount and offers no way to pay, so the
			// order stays UNPAID until the control call.
			page = "渭南收银台 订单 " + fields.get("ORDER_NO") + " 金额(分) " + fields.get("PAY_AMT");
		}
		r.reply(200, "text/html; charset=utf-8", ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private void weinanQuery(Request r) throws Exception {
		JSONObject req = new JSONObject(r.text());
		Map<String, String> fields = new HashMap<>();
		fields.put("ORDER_NO", req.optString("ORDER_NO"));
		fields.put("MCHNT_NO", req.optString("MCHNT_NO"));
		JSONObject order = order(req.optString("ORDER_NO"));
		JSONObject reply = new JSONObject();
		if (!verify(weinanKey, fields, "signature", req.optString("SIGNATURE"))) {
			reply.put("H_RSP_CODE", "9001").put("H_RSP_MSG", "验签失败");
		} else if (order == null) {
			reply.put("H_RSP_CODE", "1004").put("H_RSP_MSG", "订单不存在");
		} else if ("UNPAID".equals(order.getString("status"))) {
			reply.put("H_RSP_CODE", "0000").put("H_RSP_MSG", "未支付").put("ORDER_STATUS", "0");
		} else {
			reply.put("H_RSP_CODE", "0000").put("H_RSP_MSG", "成功").put("ORDER_STATUS", "1").put("PAY_LOG_ID", order.getString("transactionId"))
					.put("PAY_TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(order.getLong("payTime")))).put("ORDER_AMT", order.getString("PAY_AMT"));
		}
		r.json(reply);
	}
}
