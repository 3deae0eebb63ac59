/*
 * Builds outgoing messages and opens replies for one payment channel. encryptMessageByPrivateKey
 * AES-encrypts the JSON with a key derived from appsecret, then RSA-signs the Base64 ciphertext.
 * handleReturnMessage checks the reply's HMAC-SHA256 over data before decrypting it with the same
 * derived key.
 */
package com.telvalia.pay.xianbank.tongchuan;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * 西银惠付报文：业务 JSON 以平台通信密钥（appsecret 的 MD5 作 AES 密钥）加密，密文以商户 RSA 私钥签名（SHA256withRSA）；
 * 答复 {data, mac}：以通信密钥的 HMAC-SHA256 校验后解密，业务 JSON 放在键 "0" 下
 */
public class FormatUtils {

    public static String encryptMessageByPrivateKey(String appsecret, String privateKey, String json) throws Exception {
        // The signature covers this Base64 ciphertext text, not the plain JSON.
        String data = Base64Utils.encode(aes(Cipher.ENCRYPT_MODE, appsecret).doFinal(json.getBytes(StandardCharsets.UTF_8)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("data", data).put("sign", Base64Utils.encode(signature.sign())).toString();
    }

    public static Map<String, String> handleReturnMessage(String appsecret, String privateKey, String message) throws Exception {
        JSONObject reply = new JSONObject(message);
        String data = reply.getString("data");
        // optString yields an empty string when mac is missing, which never equals a Base64 HMAC,
        // so such replies are rejected.
        if (!mac(appsecret, data).equals(reply.optString("mac"))) {
            throw new IllegalStateException("返回报文校验失败");
        }
        Map<String, String> result = new HashMap<>();
        // The decrypted JSON text is returned unparsed under key "0"; a decryption failure throws
        // out of the method.
        result.put("0", new String(aes(Cipher.DECRYPT_MODE, appsecret).doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8));
        return result;
    }

    private static Cipher aes(int mode, String appsecret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The MD5 of appsecret is 16 bytes, so this is AES-128; ECB takes no IV, so the same JSON
        // always gives the same ciphertext.
        cipher.init(mode, new SecretKeySpec(DigestUtils.md5(appsecret), "AES"));
        return cipher;
    }

    private static String mac(String appsecret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is appsecret's raw UTF-8 bytes, not the MD5 digest used for AES.
        mac.init(new SecretKeySpec(appsecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64Utils.encode(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
