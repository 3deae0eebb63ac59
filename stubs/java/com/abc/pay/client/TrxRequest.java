package com.abc.pay.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import org.json.JSONObject;

import cn.hutool.http.HttpUtil;

/**
 * 替代实现（stubs/）：农行 SDK 的交易请求。按 SDK 自己的设置文件 TrustMerchant.properties（各商户以逗号分隔，
 * 序号从 1 起）取商户号与证书：报文 Message 以商户证书签名（SHA1withRSA），发到 TrxServerURL，
 * 答复以 TrustPay 证书验签后交给调用者。
 */
public abstract class TrxRequest {

	private static final Properties settings = new Properties();

	static {
		try (InputStream in = TrxRequest.class.getClassLoader().getResourceAsStream("TrustMerchant.properties")) {
			settings.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("TrustMerchant.properties 读取失败", e);
		}
	}

	/** 交易类型与请求内容 */
	protected abstract String trxType();

	protected abstract JSONObject trxRequest();

	public JSON postRequest() {
		return extendPostRequest(1);
	}

	public JSON extendPostRequest(Integer merchantIndex) {
		try {
			JSONObject message = new JSONObject().put("Version", "V3.0.0").put("Format", "JSON")
					.put("Merchant", new JSONObject().put("ECMerchantType", "EBUS").put("MerchantID", setting("MerchantID", merchantIndex)))
					.put("TrxRequest", trxRequest().put("TrxType", trxType()));
			String text = message.toString();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			String password = setting("MerchantCertPassword", merchantIndex);
			try (InputStream in = new FileInputStream(setting("MerchantCertFile", merchantIndex))) {
				keyStore.load(in, password.toCharArray());
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign((PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), password.toCharArray()));
			signature.update(text.getBytes(StandardCharsets.UTF_8));
			JSONObject reply = new JSONObject(HttpUtil.post(settings.getProperty("TrxServerURL"), new JSONObject().put("Message", text)
					.put("Signature-Algorithm", "SHA1withRSA").put("Signature", java.util.Base64.getEncoder().encodeToString(signature.sign())).toString()));
			Signature verify = Signature.getInstance("SHA1withRSA");
			try (InputStream in = new FileInputStream(settings.getProperty("TrustPayCertFile"))) {
				verify.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
			verify.update(reply.getString("Message").getBytes(StandardCharsets.UTF_8));
			if (!verify.verify(java.util.Base64.getDecoder().decode(reply.getString("Signature")))) {
				return new JSON(new JSONObject().put("ReturnCode", "1301").put("ErrorMessage", "TrustPay 签名验证失败").toString());
			}
			return new JSON(new JSONObject(reply.getString("Message")).getJSONObject("TrxResponse").toString());
		} catch (Exception e) {
			return new JSON(new JSONObject().put("ReturnCode", "1999").put("ErrorMessage", String.valueOf(e.getMessage())).toString());
		}
	}

	private static String setting(String name, int index) {
		return settings.getProperty(name).split(",")[index - 1].trim();
	}
}
