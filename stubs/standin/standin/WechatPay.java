package standin;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）的微信支付 v2 部分（api.mch.weixin.qq.com，MD5 签名的 XML）：统一下单（JSAPI、NATIVE、MWEB）、
 * 查询、付款码、退款（要求商户证书）、退款查询。订单未支付（付款码为 USERPAYING），
 * 只有控制调用 /standin/pay?out_trade_no=... 使其支付，并把签名的支付通知发到订单的 notify_url。
 */
class WechatPay {

	/** 商户号/商户订单号 -> 订单 */
	private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
	/** 商户号/退款单号 -> 退款 */
	private final Map<String, Map<String, String>> refunds = new ConcurrentHashMap<>();

	private final HttpClient client = HttpClient.newHttpClient();

	boolean handle(Request r) throws IOException {
		switch (r.path) {
			case "/pay/unifiedorder":
			case "/pay/orderquery":
			case "/pay/micropay":
			case "/secapi/pay/refund":
			case "/pay/refundquery":
				break;
			case "/standin/pay":
				r.json(pay(r.query.get("out_trade_no")));
				return true;
			default:
				return false;
		}
		Map<String, String> req = parseXml(r.text());
		JSONObject merchant = StandIn.merchant(String.valueOf(req.get("mch_id")));
		Map<String, String> res = new LinkedHashMap<>();
		if (merchant == null || !merchant.optString("appId").equals(req.get("appid"))
				&& !merchant.optString("miniAppId").equals(req.get("appid"))) {
			res.put("return_code", "FAIL");
			res.put("return_msg", "appid和mch_id不匹配");
		} else if (!sign(req, merchant.getString("key")).equals(req.get("sign"))) {
			res.put("return_code", "FAIL");
			res.put("return_msg", "签名错误");
		} else if (r.path.equals("/secapi/pay/refund") && !hasClientCert(r)) {
			res.put("return_code", "FAIL");
			res.put("return_msg", "证书不存在");
		} else {
			res.put("return_code", "SUCCESS");
			res.put("return_msg", "OK");
			res.put("appid", req.get("appid"));
			res.put("mch_id", req.get("mch_id"));
			res.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
			switch (r.path) {
				case "/pay/unifiedorder":
					unifiedOrder(req, res);
					break;
				case "/pay/orderquery":
					orderQuery(req, res);
					break;
				case "/pay/micropay":
					microPay(req, res);
					break;
				case "/secapi/pay/refund":
					refund(req, res);
					break;
				default:
					refundQuery(req, res);
			}
			res.put("sign", sign(res, merchant.getString("key")));
		}
		r.xml(toXml(res));
		return true;
	}

	private static boolean hasClientCert(Request r) {
		return r.req.getAttribute("javax.servlet.request.X509Certificate") != null;
	}

	private static void fail(Map<String, String> res, String code, String des) {
		res.put("result_code", "FAIL");
		res.put("err_code", code);
		res.put("err_code_des", des);
	}

	private void unifiedOrder(Map<String, String> req, Map<String, String> res) {
		for (String field : new String[] { "body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url", "trade_type" }) {
			if (isEmpty(req.get(field))) {
				fail(res, "PARAM_ERROR", "缺少参数" + field);
				return;
			}
		}
		String tradeType = req.get("trade_type");
		if ("JSAPI".equals(tradeType) && isEmpty(req.get("openid"))) {
			fail(res, "PARAM_ERROR", "JSAPI支付必须传openid");
			return;
		}
		if (!req.get("total_fee").matches("[1-9][0-9]*")) {
			fail(res, "PARAM_ERROR", "total_fee 不是正整数");
			return;
		}
		String key = req.get("mch_id") + "/" + req.get("out_trade_no");
		Map<String, String> old = orders.get(key);
		if (old != null) {
			fail(res, "SUCCESS".equals(old.get("trade_state")) ? "ORDERPAID" : "OUT_TRADE_NO_USED",
					"SUCCESS".equals(old.get("trade_state")) ? "该订单已支付" : "商户订单号重复");
			return;
		}
		Map<String, String> order = new LinkedHashMap<>(req);
		order.remove("sign");
		order.put("trade_state", "NOTPAY");
		order.put("prepay_id", "wx" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 8));
		orders.put(key, order);
		res.put("result_code", "SUCCESS");
		res.put("trade_type", tradeType);
		res.put("prepay_id", order.get("prepay_id"));
		if ("NATIVE".equals(tradeType)) {
			res.put("code_url", "weixin://wxpay/bizpayurl?pr=" + order.get("prepay_id"));
		} else if ("MWEB".equals(tradeType)) {
			res.put("mweb_url", "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + order.get("prepay_id"));
		}
	}

	private Map<String, String> find(Map<String, String> req) {
		if (!isEmpty(req.get("out_trade_no"))) {
			return orders.get(req.get("mch_id") + "/" + req.get("out_trade_no"));
		}
		for (Map<String, String> order : orders.values()) {
			if (order.get("mch_id").equals(req.get("mch_id")) && req.get("transaction_id") != null
					&& req.get("transaction_id").equals(order.get("transaction_id"))) {
				return order;
			}
		}
		return null;
	}

	private void orderQuery(Map<String, String> req, Map<String, String> res) {
		Map<String, String> order = find(req);
		if (order == null) {
			fail(res, "ORDERNOTEXIST", "订单不存在");
			return;
		}
		res.put("result_code", "SUCCESS");
		res.put("out_trade_no", order.get("out_trade_no"));
		res.put("trade_state", order.get("trade_state"));
		res.put("trade_type", order.get("trade_type"));
		res.put("total_fee", order.get("total_fee"));
		res.put("fee_type", "CNY");
		putIfPresent(res, order, "attach", "openid", "transaction_id", "time_end", "bank_type", "cash_fee", "is_subscribe");
		res.put("trade_state_desc", "SUCCESS".equals(order.get("trade_state")) ? "支付成功"
				: "USERPAYING".equals(order.get("trade_state")) ? "需要用户输入支付密码" : "订单未支付");
	}

	private void microPay(Map<String, String> req, Map<String, String> res) {
		if (isEmpty(req.get("auth_code")) || !req.get("auth_code").matches("1[0-5][0-9]{16}")) {
			fail(res, "AUTH_CODE_INVALID", "付款码无效");
			return;
		}
		if (isEmpty(req.get("out_trade_no")) || isEmpty(req.get("total_fee"))) {
			fail(res, "PARAM_ERROR", "缺少参数");
			return;
		}
		Map<String, String> order = new LinkedHashMap<>(req);
		order.remove("sign");
		order.put("trade_type", "MICROPAY");
		order.put("trade_state", "USERPAYING");
		order.put("openid", "o" + Integer.toHexString(req.get("auth_code").hashCode()));
		orders.put(req.get("mch_id") + "/" + req.get("out_trade_no"), order);
		fail(res, "USERPAYING", "需要用户输入支付密码");
	}

	private void refund(Map<String, String> req, Map<String, String> res) {
		Map<String, String> order = find(req);
		if (order == null) {
			fail(res, "ORDERNOTEXIST", "订单不存在");
			return;
		}
		if (!"SUCCESS".equals(order.get("trade_state")) && !"REFUND".equals(order.get("trade_state"))) {
			fail(res, "TRADE_STATE_ERROR", "订单状态错误");
			return;
		}
		if (isEmpty(req.get("out_refund_no")) || !order.get("total_fee").equals(req.get("total_fee"))) {
			fail(res, "INVALID_REQUEST", "订单金额或退款单号错误");
			return;
		}
		int refunded = Integer.parseInt(order.getOrDefault("refunded_fee", "0"));
		int fee = Integer.parseInt(String.valueOf(req.get("refund_fee")));
		if (fee <= 0 || refunded + fee > Integer.parseInt(order.get("total_fee"))) {
			fail(res, "NOTENOUGH", "退款金额超过订单可退金额");
			return;
		}
		order.put("refunded_fee", String.valueOf(refunded + fee));
		order.put("trade_state", "REFUND");
		Map<String, String> refund = new LinkedHashMap<>();
		refund.put("out_refund_no", req.get("out_refund_no"));
		refund.put("refund_id", "50" + System.currentTimeMillis());
		refund.put("refund_fee", String.valueOf(fee));
		refund.put("out_trade_no", order.get("out_trade_no"));
		refunds.put(req.get("mch_id") + "/" + req.get("out_refund_no"), refund);
		res.put("result_code", "SUCCESS");
		res.put("transaction_id", order.get("transaction_id"));
		res.put("out_trade_no", order.get("out_trade_no"));
		res.put("out_refund_no", refund.get("out_refund_no"));
		res.put("refund_id", refund.get("refund_id"));
		res.put("refund_fee", refund.get("refund_fee"));
		res.put("total_fee", order.get("total_fee"));
		res.put("cash_fee", order.get("total_fee"));
	}

	private void refundQuery(Map<String, String> req, Map<String, String> res) {
		int n = 0;
		for (Map<String, String> refund : refunds.values()) {
			if (refund.get("out_refund_no").equals(req.get("out_refund_no")) || refund.get("out_trade_no").equals(req.get("out_trade_no"))) {
				res.put("out_refund_no_" + n, refund.get("out_refund_no"));
				res.put("refund_id_" + n, refund.get("refund_id"));
				res.put("refund_fee_" + n, refund.get("refund_fee"));
				res.put("refund_status_" + n, "SUCCESS");
				res.put("out_trade_no", refund.get("out_trade_no"));
				n++;
			}
		}
		if (n == 0) {
			fail(res, "REFUNDNOTEXIST", "退款订单查询失败");
			return;
		}
		res.put("result_code", "SUCCESS");
		res.put("refund_count", String.valueOf(n));
	}

	/** 控制调用：订单支付成功，并发出支付通知 */
	private JSONObject pay(String outTradeNo) {
		Map<String, String> order = null;
		for (Map<String, String> o : orders.values()) {
			if (o.get("out_trade_no").equals(outTradeNo)) {
				order = o;
			}
		}
		if (order == null) {
			return new JSONObject().put("error", "订单不存在: " + outTradeNo);
		}
		if (!"SUCCESS".equals(order.get("trade_state"))) {
			order.put("trade_state", "SUCCESS");
			order.put("transaction_id", "42" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + System.nanoTime() % 10000000000L);
			order.put("time_end", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			order.put("bank_type", "CMC");
			order.put("cash_fee", order.get("total_fee"));
			order.put("is_subscribe", "Y");
			if (!order.containsKey("openid")) {
				order.put("openid", "o" + Integer.toHexString(outTradeNo.hashCode()));
			}
		}
		JSONObject result = new JSONObject().put("out_trade_no", outTradeNo).put("transaction_id", order.get("transaction_id"));
		if (!isEmpty(order.get("notify_url"))) {
			Map<String, String> notify = new LinkedHashMap<>();
			notify.put("return_code", "SUCCESS");
			notify.put("result_code", "SUCCESS");
			notify.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
			putIfPresent(notify, order, "appid", "mch_id", "openid", "is_subscribe", "trade_type", "bank_type", "total_fee",
					"cash_fee", "transaction_id", "out_trade_no", "attach", "time_end");
			notify.put("fee_type", "CNY");
			notify.put("sign", sign(notify, StandIn.merchant(order.get("mch_id")).getString("key")));
			try {
				HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(order.get("notify_url")))
						.header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(toXml(notify)))
						.build(), HttpResponse.BodyHandlers.ofString());
				result.put("notify_status", response.statusCode()).put("notify_reply", response.body());
			} catch (IOException | InterruptedException e) {
				result.put("notify_error", e.toString());
			}
		}
		return result;
	}

	private static void putIfPresent(Map<String, String> to, Map<String, String> from, String... keys) {
		for (String k : keys) {
			if (from.get(k) != null) {
				to.put(k, from.get(k));
			}
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** MD5 签名：非空参数按 ASCII 排序，k=v&...&key=KEY，大写 */
	static String sign(Map<String, String> params, String key) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			if (!"sign".equals(e.getKey()) && !isEmpty(e.getValue())) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		sb.append("key=").append(key);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> parseXml(String xml) {
		Map<String, String> map = new LinkedHashMap<>();
		Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)\\]\\]>|([^<]*))</\\1>", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			if (!"xml".equals(m.group(1))) {
				map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).trim());
			}
		}
		return map;
	}

	static String toXml(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("<xml>");
		map.forEach((k, v) -> sb.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
		return sb.append("</xml>").toString();
	}
}
