package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONObject;

/**
 * 桩程序（stubs/，不打进 war）：代替无法访问的服务器——微信公众平台接口 api.weixin.qq.com（含网页授权
 * open.weixin.qq.com 与客服转发地址 cccurl）和微信支付 api.mch.weixin.qq.com（v2 与 v3）。
 * 在 127.0.0.1:443 以 HTTPS 服务（Jetty，应答头保持原样的大小写）；证书在启动时由 keytool 生成（target/standin），程序的 JVM 以
 * -Djdk.net.hosts.file=stubs/hosts 与该信任库访问它。它在内存中保存状态（发出的 token、菜单、素材、订单……），
 * 按所收与所存作答；支付订单只由桩自己的 /standin/... 调用（测试或试用者发起）改为已支付。
 * 启动：mvn -q test-compile exec:java@standin
 */
public class StandIn {

	static final String DIR = "target/standin";
	static final String PASSWORD = "changeit";

	/** 程序的设置：公众号与商户的密钥 */
	static final JSONObject settings = readJson("src/main/resources/weixin.json");

	public static void main(String[] args) throws Exception {
		makeKeys();
		WechatApi api = new WechatApi();
		WechatPay pay = new WechatPay();
		// 银行网关：HTTP 在 127.0.0.1:18000，HTTPS 的（邢台银行）与微信同在 443
		Map<String, Bank> banks = new LinkedHashMap<>();
		JSONObject filiales = settings.getJSONObject("filiales");
		banks.put("yuantiao", new Yuantiao(filiales.getJSONObject("yuantiao")));
		banks.put("sxnxs", new Sxnxs(filiales.getJSONObject("sxnxs")));
		banks.put("cup", new Cup(filiales.getJSONObject("cup")));
		banks.put("xingtai", new Xingtai(filiales.getJSONObject("xingtai")));
		banks.put("psbc", new Psbc(filiales.getJSONObject("psbc")));
		banks.put("bocfrk", new BocFuRuiKe());
		banks.put("abc", new Abc());
		banks.put("xianbank", new XianBank(filiales.getJSONObject("xianbank")));
		banks.put("icbc", new Icbc());
		banks.put("bocom", new Bocom());
		banks.put("ccb", new Ccb(filiales));
		banks.put("qianneng", new QianNeng());
		// 微信支付 v3 的订单也由银行的控制调用退款（bank=wxpay）
		banks.put("wxpay", new WechatPayV3());
		serve(443, sslContext(), request -> {
			if (!api.handle(request) && !banks.get("wxpay").handle(request) && !pay.handle(request) && !banks.get("xingtai").handle(request)) {
				request.reply(404, "text/plain", ("no such path: " + request.path).getBytes(StandardCharsets.UTF_8));
			}
		});
		serve(18000, null, request -> {
			if (request.path.startsWith("/standin/bank/")) {
				request.json(Bank.control(banks, request));
				return;
			}
			for (Bank bank : banks.values()) {
				if (bank.handle(request)) {
					return;
				}
			}
			request.reply(404, "text/plain", ("no such path: " + request.path).getBytes(StandardCharsets.UTF_8));
		});
		System.out.println("stand-in listening on https://127.0.0.1:443 and http://127.0.0.1:18000");
	}

	interface Handler {
		void handle(Request request) throws Exception;
	}

	/** 在 127.0.0.1:port 上的 Jetty；有 ssl 时为 HTTPS，要求（可选）客户端证书——退款接口要求商户证书 */
	static void serve(int port, SSLContext ssl, Handler handler) throws Exception {
		Server server = new Server();
		HttpConfiguration config = new HttpConfiguration();
		ServerConnector connector;
		if (ssl == null) {
			connector = new ServerConnector(server, new HttpConnectionFactory(config));
		} else {
			SslContextFactory.Server tls = new SslContextFactory.Server();
			tls.setSslContext(ssl);
			tls.setWantClientAuth(true);
			SecureRequestCustomizer secure = new SecureRequestCustomizer();
			secure.setSniHostCheck(false);
			config.addCustomizer(secure);
			connector = new ServerConnector(server, tls, new HttpConnectionFactory(config));
		}
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, org.eclipse.jetty.server.Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
				base.setHandled(true);
				try {
					handler.handle(new Request(target, req, res));
				} catch (Exception e) {
					e.printStackTrace();
					res.setStatus(500);
				}
			}
		});
		server.start();
	}

	static JSONObject readJson(String path) {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** 公众号 appid -> 分公司设置 */
	static JSONObject accountByAppId(String appid) {
		JSONObject filiales = settings.getJSONObject("filiales");
		for (String name : filiales.keySet()) {
			JSONObject f = filiales.getJSONObject(name);
			// 银行分公司的设置里也有公众号的 appId，公众号的密钥只在有 appSecret 的那份设置里
			if (f.has("appSecret") && (f.optString("appId").equals(appid) || f.optString("miniAppId").equals(appid))) {
				return f;
			}
		}
		return null;
	}

	/** 商户号 -> 分公司设置 */
	static JSONObject merchant(String mchId) {
		JSONObject filiales = settings.getJSONObject("filiales");
		for (String name : filiales.keySet()) {
			if (filiales.getJSONObject(name).optString("mchId").equals(mchId)) {
				return filiales.getJSONObject(name);
			}
		}
		return null;
	}

	/** 服务证书与信任库（程序信任它），商户的 API 证书（PKCS12，密码为商户号）与 v3 用的同一把私钥（PEM） */
	static void makeKeys() throws Exception {
		new File(DIR).mkdirs();
		if (!new File(DIR, "server.p12").exists()) {
			keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=api.weixin.qq.com", "-ext",
					"SAN=dns:api.weixin.qq.com,dns:api.mch.weixin.qq.com,dns:open.weixin.qq.com,dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", DIR + "/server.p12", "-storepass", PASSWORD);
			keytool("-exportcert", "-alias", "server", "-keystore", DIR + "/server.p12", "-storepass", PASSWORD,
					"-rfc", "-file", DIR + "/server.cer");
			new File(DIR, "truststore.p12").delete();
			keytool("-importcert", "-noprompt", "-alias", "standin", "-file", DIR + "/server.cer",
					"-storetype", "PKCS12", "-keystore", DIR + "/truststore.p12", "-storepass", PASSWORD);
		}
		JSONObject filiales = settings.getJSONObject("filiales");
		for (String name : filiales.keySet()) {
			JSONObject f = filiales.getJSONObject(name);
			File cert = new File(f.optString("certificatePath", DIR + "/none"));
			if (f.has("certificatePath") && !cert.exists()) {
				keytool("-genkeypair", "-alias", "merchant", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=" + f.getString("mchId"), "-storetype", "PKCS12",
						"-keystore", cert.getPath(), "-storepass", f.getString("mchId"));
			}
			File key = new File(f.optString("privateKeyPath", DIR + "/none"));
			if (f.has("privateKeyPath") && !key.exists()) {
				Key merchantKey = Bank.keyStore(cert.getPath(), f.getString("mchId"), null).getKey("merchant", f.getString("mchId").toCharArray());
				Files.writeString(key.toPath(), "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(merchantKey.getEncoded())
						+ "\n-----END PRIVATE KEY-----\n");
			}
		}
	}

	static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
	}

	static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "/server.p12")) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		// 信任各商户的 API 证书
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		JSONObject filiales = settings.getJSONObject("filiales");
		for (String name : filiales.keySet()) {
			JSONObject f = filiales.getJSONObject(name);
			if (f.has("certificatePath")) {
				KeyStore merchant = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(f.getString("certificatePath"))) {
					merchant.load(in, f.getString("mchId").toCharArray());
				}
				trusted.setCertificateEntry(f.getString("mchId"), merchant.getCertificate("merchant"));
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ssl;
	}

	/** 一次请求 */
	static class Request {
		final HttpServletRequest req;
		final HttpServletResponse res;
		final String method, path;
		final Map<String, String> query = new LinkedHashMap<>();
		final byte[] body;

		Request(String path, HttpServletRequest req, HttpServletResponse res) throws IOException {
			this.req = req;
			this.res = res;
			this.method = req.getMethod();
			this.path = path;
			String raw = req.getQueryString();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int i = pair.indexOf('=');
					if (i > 0) {
						query.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
								URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
					}
				}
			}
			this.body = req.getInputStream().readAllBytes();
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		JSONObject json() {
			return body.length == 0 ? new JSONObject() : new JSONObject(text());
		}

		void reply(int status, String type, byte[] bytes) throws IOException {
			res.setStatus(status);
			res.setContentType(type);
			res.setContentLength(bytes.length);
			try (OutputStream out = res.getOutputStream()) {
				out.write(bytes);
			}
		}

		void json(JSONObject json) throws IOException {
			reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		void xml(String xml) throws IOException {
			reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		void redirect(String location) throws IOException {
			res.setHeader("Location", location);
			res.setStatus(302);
		}
	}

	/** 微信接口的错误应答 */
	static JSONObject error(int code, String message) {
		return new JSONObject().put("errcode", code).put("errmsg", message);
	}

	static JSONObject ok() {
		return error(0, "ok");
	}
}
