package standin;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：农行 TrustPay 网关（/abc/trustpay：UnifiedPaymentReq 公众号支付、PaymentReq 收款码、QueryOrderReq 查询）。
 * 请求的 Message 以商户证书验签（SHA1withRSA），答复以 TrustPay 私钥签名；商户与证书取自农行 SDK 的设置文件。
 */
class Abc extends Bank {

	private final Map<String, PublicKey> merchants = new HashMap<>();
	private final PrivateKey trustPayKey;

	Abc() throws Exception {
		super("abc");
		Properties settings = new Properties();
		try (FileReader in = new FileReader("src/main/resources/TrustMerchant.properties", StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		String[] ids = settings.getProperty("MerchantID").split(",");
		for (int i = 0; i < ids.length; i++) {
			merchants.put(ids[i].trim(), certificate(settings.getProperty("MerchantCertFile").split(",")[i].trim(),
					settings.getProperty("MerchantCertPassword").split(",")[i].trim(), "CN=" + ids[i].trim()).getPublicKey());
		}
		String trustPay = settings.getProperty("TrustPayCertFile").replaceAll("\\.cer$", ".p12");
		trustPayKey = (PrivateKey) keyStore(trustPay, "trustpay123", "CN=TrustPay").getKey("merchant", "trustpay123".toCharArray());
	}

	@Override
	boolean handle(Request r) throws Exception {
		if (!r.path.equals("/abc/trustpay")) {
			return false;
		}
		JSONObject envelope = r.json();
		JSONObject message = new JSONObject(envelope.getString("Message"));
		PublicKey merchantKey = merchants.get(message.getJSONObject("Merchant").optString("MerchantID"));
		JSONObject response;
		Signature verify = Signature.getInstance("SHA1withRSA");
		if (merchantKey == null) {
			response = new JSONObject().put("ReturnCode", "1102").put("ErrorMessage", "商户不存在");
		} else {
			verify.initVerify(merchantKey);
			verify.update(envelope.getString("Message").getBytes(StandardCharsets.UTF_8));
			response = verify.verify(Base64.getDecoder().decode(envelope.getString("Signature")))
					? answer(message.getJSONObject("TrxRequest")) : new JSONObject().put("ReturnCode", "1301").put("ErrorMessage", "签名验证失败");
		}
		String text = new JSONObject().put("TrxResponse", response).toString();
		Signature sign = Signature.getInstance("SHA1withRSA");
		sign.initSign(trustPayKey);
		sign.update(text.getBytes(StandardCharsets.UTF_8));
		r.json(new JSONObject().put("Message", text).put("Signature", Base64.getEncoder().encodeToString(sign.sign())));
		return true;
	}

	private JSONObject answer(JSONObject req) {
		String type = req.getString("TrxType");
		if ("QueryOrderReq".equals(type)) {
			JSONObject order = order(req.optString("OrderNo"));
			if (order == null) {
				return new JSONObject().put("ReturnCode", "2302").put("ErrorMessage", "订单不存在");
			}
			JSONObject detail = new JSONObject().put("OrderNo", order.getString("orderNo")).put("OrderAmount", order.getString("OrderAmount"))
					.put("OrderDate", order.getString("OrderDate")).put("OrderTime", order.getString("OrderTime"))
					.put("Status", "UNPAID".equals(order.getString("status")) ? "01" : "04")
					.put("OrderItems", new JSONArray().put(order.getJSONObject("OrderItems")));
			if (!"UNPAID".equals(order.getString("status"))) {
				detail.put("ThirdOrderNo", order.getString("transactionId")).put("iRspRef", order.getString("transactionId"));
			}
			return new JSONObject().put("ReturnCode", "0000").put("ErrorMessage", "交易成功")
					.put("Order", Base64.getEncoder().encodeToString(detail.toString().getBytes(StandardCharsets.UTF_8)));
		}
		JSONObject o = req.getJSONObject("Order");
		if (order(o.optString("OrderNo")) != null || !o.optString("OrderAmount").matches("[0-9]+(\\.[0-9]{1,2})?")
				|| Double.parseDouble(o.optString("OrderAmount")) <= 0) {
			return new JSONObject().put("ReturnCode", "2201").put("ErrorMessage", "订单号重复或金额有误");
		}
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		newOrder(o.getString("OrderNo"), new JSONObject().put("OrderAmount", o.getString("OrderAmount"))
				.put("OrderDate", o.optString("OrderDate", now.substring(0, 10))).put("OrderTime", o.optString("OrderTime", now.substring(11)))
				.put("OrderItems", o.optJSONObject("OrderItems") == null ? new JSONObject() : o.getJSONObject("OrderItems")));
		JSONObject reply = new JSONObject().put("ReturnCode", "0000").put("ErrorMessage", "交易成功").put("OrderNo", o.getString("OrderNo"));
		if ("UnifiedPaymentReq".equals(type)) {
			String pkg = "prepay_id=wx" + UUID.randomUUID().toString().replace("-", "");
			// paySign here is only the Base64 of the package string, while the real gateway
			// returns an RSA signature made over the app id, time stamp, nonce and package, as
			// signType says.
			reply.put("JSAPI", new JSONObject().put("appId", o.optString("AccountNo")).put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000))
					.put("nonceStr", UUID.randomUUID().toString().replace("-", "")).put("package", pkg).put("signType", "RSA")
					.put("paySign", Base64.getEncoder().encodeToString(pkg.getBytes(StandardCharsets.UTF_8))).toString());
		} else {
			reply.put("PaymentURL", "http://127.0.0.1:18000/abc/pay?order=" + o.getString("OrderNo"))
					.put("OneQRForAll", "https://qr.abchina.example/" + o.getString("OrderNo"));
		}
		return reply;
	}
}
