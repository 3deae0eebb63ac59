package standin;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：邢台银行网关（HTTPS，/xingtai/gateway，txnType 1006 下单、1009 查询）。报文字段按名排序拼成
 * k=v&... 以商户证书验 signature（SHA256withRSA）；下单答复 respData 为公众号支付参数。
 */
class Xingtai extends Bank {

	private final PublicKey merchantKey;

	Xingtai(JSONObject config) throws Exception {
		super("xingtai");
		merchantKey = certificate(config.getString("pfxPath"), config.getString("pfxPassWord"), "CN=" + config.getString("mer_id")).getPublicKey();
	}

	@Override
	boolean handle(Request r) throws Exception {
		if (!r.path.startsWith("/xingtai/")) {
			return false;
		}
		JSONObject req = r.json();
		Map<String, Object> fields = new TreeMap<>(req.toMap());
		String sign = String.valueOf(fields.remove("signature"));
		StringBuilder text = new StringBuilder();
		fields.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(merchantKey);
		verify.update(text.toString().getBytes(StandardCharsets.UTF_8));
		JSONObject reply = new JSONObject();
		if (!verify.verify(Base64.getDecoder().decode(sign))) {
			r.json(reply.put("respCode", "9001").put("respMsg", "验签失败"));
			return true;
		}
		String txnType = req.optString("txnType");
		if ("1006".equals(txnType)) {
			if (!req.optString("txnAmt").matches("[1-9][0-9]*")) {
				r.json(reply.put("respCode", "3001").put("respMsg", "交易金额有误"));
				return true;
			}
			newOrder(req.getString("txnOrderId"), new JSONObject().put("txnAmt", req.getString("txnAmt"))
					.put("txnOrderTime", req.getString("txnOrderTime")).put("appId", req.optString("secMerAppId")));
			String pkg = "prepay_id=wx" + UUID.randomUUID().toString().replace("-", "");
			// In this stub, paySign is only the Base64 text of the package string, not an RSA
			// signature over the payment parameters, which is what a live gateway would return
			// with signType RSA.
			reply.put("respCode", "0000").put("respMsg", "成功").put("respData", new JSONObject().put("appId", req.optString("secMerAppId"))
					.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000)).put("signType", "RSA").put("package", pkg)
					.put("nonceStr", UUID.randomUUID().toString().replace("-", "")).put("paySign", Base64.getEncoder().encodeToString(pkg.getBytes())).toString());
		} else if ("1009".equals(txnType)) {
			JSONObject order = order(req.optString("origTxnOrderId"));
			if (order == null || !order.getString("txnOrderTime").equals(req.optString("origTxnOrderTime"))) {
				reply.put("respCode", "0000").put("origRespCode", "2004").put("origRespMsg", "原交易不存在");
			} else if ("UNPAID".equals(order.getString("status"))) {
				reply.put("respCode", "0000").put("origRespCode", "1001").put("origRespMsg", "交易处理中");
			} else {
				reply.put("respCode", "0000").put("origRespCode", "0000").put("origRespMsg", "交易成功")
						.put("origRespTxnSsn", order.getString("transactionId")).put("origTxnOrderTime", order.getString("txnOrderTime"));
			}
		} else {
			reply.put("respCode", "1001").put("respMsg", "不支持的交易类型");
		}
		r.json(reply);
		return true;
	}
}
