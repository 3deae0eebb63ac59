package standin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：中国银行（潜能）聚合支付平台（/qianneng/jspay、micropay、query、refund、refundquery、recon）。
 * 请求 {"data": {...}}，答复 {status, msg, body}。付款码支付在桩支付前保持“支付中”（至多等 20 秒）；二维码支付在桩支付后
 * 向下单的 notifyUrl 发微信格式的支付通知。
 */
class QianNeng extends Bank {

	private final HttpClient client = HttpClient.newHttpClient();

	QianNeng() {
		super("qianneng");
	}

	private static JSONObject reply(int status, String msg, JSONObject body) {
		return new JSONObject().put("status", status).put("msg", msg).put("body", body);
	}

	@Override
	boolean handle(Request r) throws Exception {
		// The date in the file path is ignored: the CSV lists every paid or refunded order of this
		// bank, unlike a real daily statement.
		if (r.path.startsWith("/qianneng/file/")) {
			StringBuilder csv = new StringBuilder("outTradeNo,transactionId,totalAmount,status\n");
			for (Map.Entry<String, JSONObject> e : orders.entrySet()) {
				if (e.getKey().startsWith(name + "/") && !"UNPAID".equals(e.getValue().getString("status"))) {
					csv.append(e.getValue().getString("orderNo")).append(',').append(e.getValue().getString("transactionId")).append(',')
							.append(e.getValue().getString("totalAmount")).append(',').append(e.getValue().getString("status")).append('\n');
				}
			}
			r.reply(200, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		}
		if (!r.path.startsWith("/qianneng/")) {
			return false;
		}
		JSONObject data = r.json().optJSONObject("data");
		r.json(data == null ? reply(400, "缺少 data", new JSONObject()) : answer(data));
		return true;
	}

	private JSONObject answer(JSONObject data) throws Exception {
		JSONObject order = order(data.optString("outTradeNo"));
		switch (data.optString("service")) {
			case "wxJsPay":
			case "nativePay":
			case "microPay": {
				if (order != null || !data.optString("totalAmount").matches("[1-9][0-9]*")) {
					return reply(500, "订单号重复或金额有误", new JSONObject());
				}
				order = newOrder(data.getString("outTradeNo"), new JSONObject().put("totalAmount", data.getString("totalAmount"))
						.put("notifyUrl", data.optString("notifyUrl")).put("attach", data.optString("f_attach")).put("authCode", data.optString("authCode")));
				if ("wxJsPay".equals(data.getString("service"))) {
					String prepay = "wx" + UUID.randomUUID().toString().replace("-", "");
					return reply(200, "成功", new JSONObject().put("tradeNo", "QN" + System.nanoTime()).put("Message", "下单成功").put("prepayId", prepay)
							.put("payInfo", new JSONObject().put("appId", data.optString("wxAppid")).put("package", "prepay_id=" + prepay).toString()));
				}
				if ("nativePay".equals(data.getString("service"))) {
					return reply(200, "成功", new JSONObject().put("url", "weixin://wxpay/bizpayurl?pr=" + data.getString("outTradeNo")));
				}
				// 付款码：用户输入密码前保持支付中
				for (int i = 0; i < 200 && "UNPAID".equals(order.getString("status")); i++) {
					Thread.sleep(100);
				}
				if ("UNPAID".equals(order.getString("status"))) {
					return reply(202, "用户支付中", new JSONObject().put("outTradeNo", order.getString("orderNo")));
				}
				return reply(200, "支付成功", paidBody(order));
			}
			case "queryOrder":
				if (order == null) {
					return reply(404, "订单不存在", new JSONObject());
				}
				return "UNPAID".equals(order.getString("status")) ? reply(201, "订单未支付", new JSONObject()) : reply(200, "已支付", paidBody(order));
			case "refundOrder":
				// Only a refund of the whole order amount is accepted here, whereas real aggregate
				// payment platforms also take partial refunds.
				if (order == null || !"PAID".equals(order.getString("status")) || !order.getString("totalAmount").equals(data.optString("refundAmount"))) {
					return reply(500, "原订单未支付或退款金额不符", new JSONObject());
				}
				order.put("status", "REFUNDING");
				return reply(200, "退款受理", new JSONObject().put("outRefundNo", data.optString("outRefundNo")));
			case "refundQuery":
				if (order == null) {
					return reply(501, "退款不存在", new JSONObject());
				}
				// refundTime is the time of this query, not a recorded time of the refund.
				return "REFUNDED".equals(order.getString("status")) ? reply(200, "退款成功", new JSONObject().put("outRefundNo", order.getString("orderNo"))
						.put("refundTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))) : reply(502, "退款处理中", new JSONObject());
			case "reconDownload":
				return reply(200, "成功", new JSONObject().put("downFileName", "http://127.0.0.1:18000/qianneng/file/" + data.optString("billdate") + ".csv"));
			default:
				return reply(404, "服务不存在", new JSONObject());
		}
	}

	private static JSONObject paidBody(JSONObject order) {
		return new JSONObject().put("transactionId", order.getString("transactionId")).put("outTradeNo", order.getString("orderNo"))
				.put("tradeTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(order.getLong("payTime"))))
				.put("totalAmount", order.getString("totalAmount")).put("toAcctName", "中国银行");
	}

	/** 二维码订单支付后：微信格式的支付通知 */
	@Override
	void paid(JSONObject order) throws Exception {
		if (order.optString("notifyUrl").isEmpty() || !order.optString("authCode").isEmpty()) {
			return;
		}
		String xml = "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><out_trade_no>" + order.getString("orderNo")
				+ "</out_trade_no><transaction_id>" + order.getString("transactionId") + "</transaction_id><total_fee>" + order.getString("totalAmount")
				+ "</total_fee><time_end>" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(order.getLong("payTime"))) + "</time_end><attach><![CDATA["
				+ order.getString("attach") + "]]></attach><trade_type>NATIVE</trade_type></xml>";
		order.put("notifyReply", client.send(HttpRequest.newBuilder(URI.create(order.getString("notifyUrl"))).header("Content-Type", "text/xml")
				.POST(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString()).body());
	}
}
