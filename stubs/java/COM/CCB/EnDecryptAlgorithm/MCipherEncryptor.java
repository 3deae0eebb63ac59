package COM.CCB.EnDecryptAlgorithm;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * 替代实现（stubs/）：建行 SDK 的加密器，只有被调用的成员。以商户公钥末 30 位的 MD5 作 AES 密钥加密，密文为十六进制。
 */
public class MCipherEncryptor {

	private final String key;

	public MCipherEncryptor(String publicKeyTail) {
		this.key = publicKeyTail;
	}

	public String doEncrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key), "AES"));
		return Hex.toHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
