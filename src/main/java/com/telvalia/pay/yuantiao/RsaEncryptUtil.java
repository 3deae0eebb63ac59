/*
 * Applies RSA with PKCS1 padding to data longer than one block. The input is cut into chunks, each
 * chunk goes through doFinal alone, and the outputs are joined. Text is UTF-8, while keys and
 * results are Base64. Both public methods parse the X.509 public key and derive the chunk size
 * from its modulus.
 */
package com.telvalia.pay.yuantiao;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * 平台公钥加解密（RSA/PKCS1，按密钥长度分段，Base64）
 */
public class RsaEncryptUtil {

	/**
	 * 用平台公钥加密
	 */
	public static String pubEncrypt(String data, String publicKey) throws Exception {
		PublicKey key = publicKey(publicKey);
		// PKCS1 padding takes 11 bytes per block: a 2048-bit key gives 256 - 11 = 245 byte chunks,
		// so 600 bytes go in as 245, 245, 110 and come out as three 256-byte blocks.
		return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, key, data.getBytes(StandardCharsets.UTF_8),
				((RSAKey) key).getModulus().bitLength() / 8 - 11));
	}

	/**
	 * 用平台公钥解密平台私钥加密的数据
	 */
	public static String pubDecrypt(String data, String publicKey) throws Exception {
		PublicKey key = publicKey(publicKey);
		// Ciphertext comes in whole blocks of modulus length, 256 bytes for 2048 bits; input that
		// isn't a multiple of this makes the last doFinal fail.
		return new String(run(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(data), ((RSAKey) key).getModulus().bitLength() / 8),
				StandardCharsets.UTF_8);
	}

	public static PublicKey publicKey(String base64) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}

	/**
	 * 分段加解密
	 */
	public static byte[] run(int mode, Key key, byte[] data, int block) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty data skips the loop and returns an empty array; doFinal resets the cipher, so the
		// same instance serves every chunk.
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}
}
