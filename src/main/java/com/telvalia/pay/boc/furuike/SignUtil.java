/*
 * Signs and verifies message text with SHA256withRSA, using keys passed as Base64 strings. getSign
 * and verify both encode the content with the named charset, so both sides must use the same
 * charset or verification fails.
 */
package com.telvalia.pay.boc.furuike;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * 中行报文签名：SHA256withRSA，密钥为 Base64 的 PKCS8 私钥与 X.509 公钥，签名为 Base64
 */
public class SignUtil {

    public static String getSign(String privateKey, String content, String charset) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        // The private key string must be Base64 of PKCS#8 DER; any other format throws
        // InvalidKeySpecException.
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        signature.update(content.getBytes(charset));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    public static boolean verify(String publicKey, String sign, String content, String charset) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        signature.update(content.getBytes(charset));
        // A mismatched signature gives false, but a sign that is not valid Base64 throws
        // IllegalArgumentException instead.
        return signature.verify(Base64.getDecoder().decode(sign));
    }
}
