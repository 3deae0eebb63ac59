package com.af.plugins;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 替代实现（stubs/）：外部库 com.af.plugins 的 AESUtil，只有被调用的成员。
 * AES/ECB/PKCS5Padding，密文为 Base64 文本。
 */
public class AESUtil {

	public static String encrypt(String text, String key) {
		return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text, String key) {
		return new String(run(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, String key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("AES 加解密失败", e);
		}
	}
}
