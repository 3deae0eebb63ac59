package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：建设银行。
 * 公义：下单表单（/ccb/order，校验 MAC）与其 PAYURL（/ccb/payurl）；外联平台的订单查询 5W1002（127.0.0.1:18001，
 * 原始 TCP 或 HTTP 表单 requestXml，GB18030 的 XML）；付款码 PAY100 与查询 PAY101（/ccb/micropay，ccbParam 以商户公钥末 30 位解密）。
 * 悦生活：账单导入 IPSPT10003、查询 IPSPT10011 与运城的账单推送 SXHYYY10003（/ccb/life/bill、/ccb/life/query，SM4 数据与 MD5 auth），
 * 运城订单支付后发 SM4 加密、MD5 签名的支付通知。
 */
class Ccb extends Bank {

	private static final Charset GB18030 = Charset.forName("GB18030");

	private final JSONObject filiales;
	private final HttpClient client = HttpClient.newHttpClient();

	Ccb(JSONObject filiales) throws Exception {
		super("ccb");
		this.filiales = filiales;
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		ServerSocket server = new ServerSocket(18001, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					query(socket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "ccb-5W1002");
		thread.setDaemon(true);
		thread.start();
	}

	/** 设置里某键为某值的分公司 */
	private JSONObject config(String key, String value) {
		for (String name : filiales.keySet()) {
			if (value != null && value.equals(filiales.getJSONObject(name).optString(key))) {
				return filiales.getJSONObject(name);
			}
		}
		return null;
	}

	@Override
	boolean handle(Request r) throws Exception {
		switch (r.path) {
			case "/ccb/order":
				r.json(order(form(new String(r.body, StandardCharsets.UTF_8))));
				return true;
			case "/ccb/payurl": {
				JSONObject order = order(r.query.get("order"));
				String pkg = "prepay_id=wx" + UUID.randomUUID().toString().replace("-", "");
				// paySign here is only the uppercase MD5 of the package string, while the real
				// gateway's MD5 paySign covers the app id, time stamp, nonce, package and sign
				// type together with a merchant key.
				r.json(order == null ? new JSONObject().put("SUCCESS", "false").put("ERRCODE", "404").put("ERRMSG", "订单不存在")
						: new JSONObject().put("SUCCESS", "true").put("ERRCODE", "000000").put("appId", order.getString("SUB_APPID"))
								.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000)).put("nonceStr", UUID.randomUUID().toString().replace("-", ""))
								.put("package", pkg).put("signType", "MD5").put("paySign", md5(pkg).toUpperCase()));
				return true;
			}
			case "/ccb/micropay":
				r.json(micropay(r));
				return true;
			case "/ccb/life/bill":
			case "/ccb/life/query":
				r.json(life(r.json()));
				return true;
			case "/ccb/life/pay":
				r.reply(200, "text/html; charset=utf-8", "<html><body>建行悦生活收银台</body></html>".getBytes(StandardCharsets.UTF_8));
				return true;
			default:
				return false;
		}
	}

	/** 公义下单：MAC 为 MERCHANTID 至 SUB_OPENID 的 K=V&... 的 MD5 */
	private JSONObject order(Map<String, String> form) throws Exception {
		StringBuilder mac = new StringBuilder();
		boolean on = false;
		for (Map.Entry<String, String> e : form.entrySet()) {
			on |= "MERCHANTID".equals(e.getKey());
			if (on && !"MAC".equals(e.getKey())) {
				mac.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		JSONObject config = config("MERCHANTID", form.get("MERCHANTID"));
		if (config == null || mac.length() == 0 || !md5(mac.substring(0, mac.length() - 1)).equals(form.get("MAC"))
				|| !config.getString("PUBKEY").endsWith(String.valueOf(form.get("PUB")))) {
			return new JSONObject().put("SUCCESS", "false").put("ERRCODE", "0130Z1103001").put("ERRMSG", "MAC 校验失败");
		}
		newOrder(form.get("ORDERID"), new JSONObject().put("PAYMENT", form.get("PAYMENT")).put("SUB_APPID", String.valueOf(form.get("SUB_APPID"))));
		return new JSONObject().put("SUCCESS", "true").put("PAYURL", "http://127.0.0.1:18000/ccb/payurl?order=" + form.get("ORDERID"));
	}

	/** 5W1002 订单查询：原始 TCP（写完即半关闭）或 HTTP 表单 requestXml */
	private void query(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		boolean http = false;
		int n;
		while ((n = in.read(buf)) > 0) {
			data.write(buf, 0, n);
			String text = data.toString(StandardCharsets.ISO_8859_1);
			http = text.startsWith("POST ");
			if (http && text.contains("\r\n\r\n")) {
				Matcher m = Pattern.compile("(?i)content-length:\\s*(\\d+)").matcher(text);
				if (m.find() && data.size() - text.indexOf("\r\n\r\n") - 4 >= Integer.parseInt(m.group(1))) {
					break;
				}
			}
		}
		String request = new String(data.toByteArray(), GB18030);
		String xml = http ? URLDecoder.decode(request.substring(request.indexOf("\r\n\r\n") + 4).replaceFirst("^requestXml=", "")
				.replace("+", "%2B"), GB18030) : request;
		byte[] reply = answer(xml).getBytes(GB18030);
		OutputStream out = socket.getOutputStream();
		if (http) {
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml;charset=GB18030\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
		}
		out.write(reply);
		out.flush();
	}

	private String answer(String xml) {
		String cust = tag(xml, "CUST_ID");
		JSONObject config = config("MERCHANTID", cust);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"GB18030\" standalone=\"yes\"?><TX><REQUEST_SN>")
				.append(tag(xml, "REQUEST_SN")).append("</REQUEST_SN><CUST_ID>").append(cust).append("</CUST_ID><TX_CODE>5W1002</TX_CODE>");
		if (config == null || !config.getString("USER_ID").equals(tag(xml, "USER_ID")) || !config.getString("PASSWORD").equals(tag(xml, "PASSWORD"))) {
			return sb.append("<RETURN_CODE>0130Z1101004</RETURN_CODE><RETURN_MSG>操作员或密码错误</RETURN_MSG></TX>").toString();
		}
		JSONObject order = order(tag(xml, "ORDER"));
		if (order == null) {
			return sb.append("<RETURN_CODE>YBLA10001112</RETURN_CODE><RETURN_MSG>流水记录不存在</RETURN_MSG></TX>").toString();
		}
		boolean paid = !"UNPAID".equals(order.getString("status"));
		return sb.append("<RETURN_CODE>000000</RETURN_CODE><RETURN_MSG></RETURN_MSG><TX_INFO><LIST><ORDER>").append(order.getString("orderNo"))
				.append("</ORDER><ORDER_STATUS>").append(paid ? "1" : "0").append("</ORDER_STATUS><PAY_MODE>CFT</PAY_MODE><TRAN_DATE>")
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(order.optLong("payTime", System.currentTimeMillis()))))
				.append("</TRAN_DATE><PAYMENT_MONEY>").append(order.getString("PAYMENT")).append("</PAYMENT_MONEY></LIST></TX_INFO></TX>").toString();
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/** 付款码：PAY100 下单（支付中），PAY101 查询 */
	private JSONObject micropay(Request r) throws Exception {
		Map<String, String> form = form(new String(r.body, StandardCharsets.UTF_8));
		String merchantId = r.query.getOrDefault("MERCHANTID", form.get("MERCHANTID"));
		JSONObject config = config("MERCHANTID2", merchantId);
		String pub = config == null ? "" : config.getString("PUBKEY2");
		String plain;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5")
					.digest(pub.substring(Math.max(0, pub.length() - 30)).getBytes(StandardCharsets.UTF_8)), "AES"));
			plain = new String(cipher.doFinal(Hex.decode(r.query.getOrDefault("ccbParam", form.get("ccbParam")))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return new JSONObject().put("RESULT", "N").put("ERRMSG", "ccbParam 解密失败");
		}
		Map<String, String> fields = form(plain);
		if ("PAY100".equals(fields.get("TXCODE"))) {
			if (!String.valueOf(fields.get("QRCODE")).matches("[0-9]{18}") || order(fields.get("ORDERID")) != null) {
				return new JSONObject().put("RESULT", "N").put("ERRMSG", "付款码无效或订单号重复");
			}
			newOrder(fields.get("ORDERID"), new JSONObject().put("AMOUNT", fields.get("AMOUNT")));
			return new JSONObject().put("RESULT", "U").put("ORDERID", fields.get("ORDERID")).put("AMOUNT", fields.get("AMOUNT")).put("QRCODETYPE", "2");
		}
		JSONObject order = order(fields.get("ORDERID"));
		if (order == null) {
			return new JSONObject().put("RESULT", "N").put("ERRMSG", "订单不存在");
		}
		return new JSONObject().put("RESULT", "UNPAID".equals(order.getString("status")) ? "U" : "Y").put("ORDERID", order.getString("orderNo"))
				.put("AMOUNT", order.getString("AMOUNT")).put("QRCODETYPE", fields.get("QRCODETYPE"));
	}

	/** 悦生活：IPSPT10003 账单导入、IPSPT10011 查询、SXHYYY10003 运城账单推送 */
	private JSONObject life(JSONObject env) throws Exception {
		String txCode = env.optString("txCode");
		boolean yuncheng = txCode.startsWith("SXHYYY");
		JSONObject config = yuncheng ? null : config("thirdSysID", env.optString("thirdSysID"));
		if (yuncheng) {
			for (String name : filiales.keySet()) {
				JSONObject f = filiales.getJSONObject(name);
				if (f.has("secID") && f.has("MD5Key") && md5(txCode + env.optString("data") + f.getString("MD5Key")).equals(env.optString("auth"))) {
					config = f;
				}
			}
		} else if (config != null && !md5(config.getString("thirdSysID") + txCode + env.optString("data") + config.getString("MD5Key")
				+ env.optString("transID")).equals(env.optString("auth"))) {
			config = null;
		}
		if (config == null) {
			return new JSONObject().put("txCode", txCode).put("returnCode", "E001").put("returnMess", "auth 校验失败");
		}
		String key = config.getString("sm4Key");
		JSONObject data = new JSONObject(sm4(Cipher.DECRYPT_MODE, key, env.getString("data")));
		JSONObject reply = new JSONObject().put("status", "1");
		if ("IPSPT10003".equals(txCode)) {
			JSONObject bill = data.getJSONArray("billSet").getJSONObject(0);
			newOrder(bill.getString("billId_thirdSys"), new JSONObject().put("amount", bill.getString("duepay_amt")));
			reply.put("billIDMap", new JSONArray().put(new JSONObject().put("billId", "B" + System.nanoTime()).put("billId_thirdSys", bill.getString("billId_thirdSys"))));
		} else if ("IPSPT10011".equals(txCode)) {
			JSONObject order = order(data.optString("billId_thirdSys"));
			JSONArray flows = new JSONArray();
			if (order == null) {
				reply.put("status", "0").put("returnCode", "E404").put("returnMess", "账单不存在");
			} else if (!"UNPAID".equals(order.getString("status"))) {
				flows.put(new JSONObject().put("status", "01").put("paymentFlowNo", order.getString("transactionId")).put("txnamt", order.getString("amount"))
						.put("gatewayReturnTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(order.getLong("payTime")))));
			}
			reply.put("paymentFlow", flows);
		} else {
			newOrder(data.getString("orderno"), new JSONObject().put("amount", data.getString("payamt")).put("yuncheng", true));
			reply.put("orderno", data.getString("orderno"));
		}
		String replyData = sm4(Cipher.ENCRYPT_MODE, key, reply.toString());
		return new JSONObject().put("txCode", txCode).put("data", replyData).put("secID", env.optString("secID")).put("transID", env.optString("transID"))
				.put("auth", yuncheng ? md5(txCode + replyData + config.getString("MD5Key"))
						: md5(config.getString("thirdSysID") + txCode + replyData + config.getString("MD5Key") + env.optString("transID")));
	}

	/** 运城订单支付后的通知：程序的答复以同样方式校验 */
	@Override
	void paid(JSONObject order) throws Exception {
		if (!order.optBoolean("yuncheng")) {
			return;
		}
		JSONObject config = filiales.getJSONObject("ccbyc");
		String data = sm4(Cipher.ENCRYPT_MODE, config.getString("sm4Key"), new JSONObject().put("orderno", order.getString("orderNo")).put("status", "1")
				.put("paymentFlowNo", order.getString("transactionId"))
				.put("payTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(order.getLong("payTime")))).toString());
		order.put("notifyAck", notify(config, data, md5("SXHYYY10004" + data + config.getString("MD5Key"))));
	}

	/** 发出运城的支付通知，返回程序答复中解密的内容（auth 不符时为空） */
	JSONObject notify(JSONObject config, String data, String auth) throws Exception {
		JSONObject body = new JSONObject().put("txCode", "SXHYYY10004").put("data", data).put("auth", auth).put("secID", config.getString("secID"));
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/rs/pay/jsApiLifeYunCheng/notify?f_filiale=ccbyc"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
		JSONObject ack = new JSONObject(response.body());
		return md5(ack.getString("txCode") + ack.getString("data") + config.getString("MD5Key")).equals(ack.getString("auth"))
				? new JSONObject(sm4(Cipher.DECRYPT_MODE, config.getString("sm4Key"), ack.getString("data"))) : new JSONObject();
	}

	private static String sm4(int mode, String hexKey, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", "BC");
		cipher.init(mode, new SecretKeySpec(Hex.decode(hexKey), "SM4"));
		return mode == Cipher.ENCRYPT_MODE ? Hex.toHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
				: new String(cipher.doFinal(Hex.decode(text)), StandardCharsets.UTF_8);
	}

	static String md5(String text) throws Exception {
		return Hex.toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
