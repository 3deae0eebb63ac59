/*
 * Encrypts and decrypts UTF-8 text with SM4 in ECB mode with PKCS5 padding through the Bouncy
 * Castle provider. The key is given as hex and the ciphertext is produced and read as hex; both
 * directions build their cipher through one helper.
 */
package com.telvalia.pay.ccb_gongyi.utils;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM4/ECB/PKCS5Padding，密钥与密文均为十六进制
 */
public class SM4Tool {

	static {
		// Registers the provider only if it is absent, because the cipher lookup below names the
		// provider and would fail without it.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static String encryptEcb(String hexKey, String plain) throws Exception {
		return Hex.toHexString(cipher(Cipher.ENCRYPT_MODE, hexKey).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decryptEcb(String hexKey, String cipherText) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, hexKey).doFinal(Hex.decode(cipherText)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String hexKey) throws Exception {
		Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BouncyCastleProvider.PROVIDER_NAME);
		// The hex key must decode to 16 bytes, the SM4 key size, or init throws.
		cipher.init(mode, new SecretKeySpec(Hex.decode(hexKey), "SM4"));
		return cipher;
	}
}
