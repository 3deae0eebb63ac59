/*
 * Signs message text with a merchant key read from a PKCS12 file. The text is first reduced to its
 * SHA-256 hex by DigestUtil, then that hex string is signed with SHA256withRSA and the signature
 * returned in Base64.
 */
package com.telvalia.pay.yuantiao;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * 商户签名：PKCS12 私钥对报文摘要做 SHA256withRSA（与 ValidateUtil.validate 对应）
 */
public class SignUtil {

	public static String sign(String pfxPath, String password, String data) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey(pfxPath, password));
		signature.update(DigestUtil.getDigest(data).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/**
	 * PKCS12 中的私钥
	 */
	public static PrivateKey privateKey(String pfxPath, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(pfxPath)) {
			keyStore.load(in, password.toCharArray());
		}
		// Takes the first alias in the store and unlocks the key with the store password; the file
		// is read again on every sign call.
		return (PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), password.toCharArray());
	}
}
