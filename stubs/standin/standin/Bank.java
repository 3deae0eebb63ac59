/*
 * Keeps the orders of the simulated bank gateways in one shared map keyed by bank name and order
 * number, and subclasses serve their own paths through handle, creating orders as UNPAID. control,
 * reached by the pay and refund control calls, finds an order by number or by its authCode, moves
 * UNPAID to PAID through markPaid, which then calls the paid hook, and REFUNDING to REFUNDED; with
 * no order it answers an error object. The static helpers read key files and PEM text, sign and
 * verify SHA-256 hex digests with RSA, build Base64 deflated zips and parse form text.
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：银行网关的公共部分——各银行的订单（未支付，直到控制调用
 * /standin/bank/pay?bank=&order= 使其支付；/standin/bank/refund 完成退款）与密钥的读取。
 */
abstract class Bank {

	/** 银行/订单号 -> 订单 */
	static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

	final String name;

	Bank(String name) {
		this.name = name;
	}

	abstract boolean handle(Request r) throws Exception;

	JSONObject order(String no) {
		return orders.get(name + "/" + no);
	}

	JSONObject newOrder(String no, JSONObject fields) {
		orders.put(name + "/" + no, fields.put("status", "UNPAID").put("orderNo", no));
		return fields;
	}

	/** 控制调用：支付、退款完成 */
	static JSONObject control(Map<String, Bank> banks, Request r) throws Exception {
		Bank bank = banks.get(r.query.get("bank"));
		JSONObject order = bank == null ? null : bank.order(r.query.get("order"));
		// 付款码订单也可按付款码找到
		for (Map.Entry<String, JSONObject> e : orders.entrySet()) {
			if (order == null && bank != null && e.getKey().startsWith(bank.name + "/") && e.getValue().optString("authCode").equals(r.query.get("order"))) {
				order = e.getValue();
			}
		}
		if (order == null) {
			return new JSONObject().put("error", "no such order");
		}
		if (r.path.endsWith("/pay")) {
			bank.markPaid(order);
		} else if (r.path.endsWith("/refund") && "REFUNDING".equals(order.getString("status"))) {
			order.put("status", "REFUNDED");
		}
		return order;
	}

	/** 控制调用：未支付的订单支付成功 */
	void markPaid(JSONObject order) throws Exception {
		if ("UNPAID".equals(order.getString("status"))) {
			order.put("status", "PAID").put("transactionId", name.toUpperCase() + System.nanoTime())
					.put("payTime", System.currentTimeMillis());
			paid(order);
		}
	}

	/** 支付后（有通知的银行在此发出通知） */
	void paid(JSONObject order) throws Exception {
	}

	/** 测试密钥文件（stubs/keys）：名=值，# 开头为说明 */
	static Map<String, String> keys(String path) throws Exception {
		Map<String, String> keys = new java.util.HashMap<>();
		for (String line : Files.readAllLines(Paths.get(path))) {
			if (!line.startsWith("#") && line.contains("=")) {
				keys.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		return keys;
	}

	static String pem(String path) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.startsWith("-----")) {
				sb.append(line.trim());
			}
		}
		return sb.toString();
	}

	static PrivateKey rsaPrivateKey(String pemPath) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem(pemPath))));
	}

	/** PKCS12（没有时由 keytool 生成，证书另存为 .cer），别名 merchant */
	static KeyStore keyStore(String p12, String password, String dname) throws Exception {
		if (!new java.io.File(p12).exists()) {
			StandIn.keytool("-genkeypair", "-alias", "merchant", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", dname, "-storetype", "PKCS12", "-keystore", p12, "-storepass", password);
			StandIn.keytool("-exportcert", "-rfc", "-alias", "merchant", "-keystore", p12, "-storepass", password,
					"-file", p12.replaceAll("\\.p12$", ".cer"));
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}

	static Certificate certificate(String p12, String password, String dname) throws Exception {
		return keyStore(p12, password, dname).getCertificate("merchant");
	}

	/** SHA256withRSA，对数据的 SHA-256 摘要（十六进制）签名 */
	static String digestSign(PrivateKey key, String data) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(sha256Hex(data).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	static boolean digestVerify(PublicKey key, String data, String sign) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(key);
		signature.update(sha256Hex(data).getBytes(StandardCharsets.UTF_8));
		return signature.verify(Base64.getDecoder().decode(sign));
	}

	static String sha256Hex(String data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** 对账文件：一个文件的 zip，deflate 后 Base64（程序以 FileUtils.decodeFileContent 还原） */
	static String zipDeflateBase64(String fileName, byte[] content) throws Exception {
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(zip)) {
			zos.putNextEntry(new java.util.zip.ZipEntry(fileName));
			zos.write(content);
		}
		java.util.zip.Deflater deflater = new java.util.zip.Deflater();
		deflater.setInput(zip.toByteArray());
		deflater.finish();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** 表单或 k=v&... 文本（值做 URL 解码） */
	static Map<String, String> form(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(java.net.URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}
}
