package com.ruim.ifsp.signature;

import com.ruim.ifsp.signature.cert.IfspSdkConstants;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * 替代实现（stubs/）：外部库 ruim ifsp SDK 的签名工具，只有被调用的成员。
 * 报文按字段名排序拼成 k=v&...（签名字段除外），以 PKCS12 私钥做 SHA256withRSA，Base64 后放进签名字段；验签用证书。
 */
public class IfspSdkSecurityAtureUtil {

	public static boolean RSASigndata(Map<String, Object> data, String pfxPath, String password) {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(pfxPath)) {
				keyStore.load(in, password.toCharArray());
			}
			String alias = keyStore.aliases().nextElement();
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign((PrivateKey) keyStore.getKey(alias, password.toCharArray()));
			signature.update(signText(data).getBytes(StandardCharsets.UTF_8));
			data.put(IfspSdkConstants.param_signature, Base64.getEncoder().encodeToString(signature.sign()));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean RSAValidata(Map data, String cerPath) {
		try (InputStream in = new FileInputStream(cerPath)) {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
			signature.update(signText(data).getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getDecoder().decode(String.valueOf(data.get(IfspSdkConstants.param_signature))));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 待签名的文本
	 */
	public static String signText(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : new TreeMap<>(data).entrySet()) {
			if (!IfspSdkConstants.param_signature.equals(entry.getKey()) && entry.getValue() != null) {
				sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return sb.toString();
	}
}
