/*
 * Supplies the WeChat Pay signing pieces: nonce and timestamp strings, the v2 MD5 signature over
 * parameters, and the v3 SHA256withRSA signature over a caller-built message.
 */
package com.telvalia.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 微信支付签名
 */
public class WxSign {

    /**
     * 32 位随机串
     */
    public static String getNonceStr() {
        // A random UUID has 36 chars including four hyphens, which leaves 32 lowercase hex chars.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 时间戳（秒）
     */
    public static String getTimeStamp() {
        // Integer division drops the milliseconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * v2 签名：非空参数（sign 除外）按 ASCII 排序拼成 k=v&...&key=KEY，MD5 后大写
     */
    public static String createSign(SortedMap<Object, Object> parameters, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            // Skipped entries leave no trace: {a=1, b="", sign=X} with key K signs "a=1&key=K".
            // The order is the map's own; natural String order is ASCII order.
            if (!"sign".equals(entry.getKey()) && value != null && !"".equals(value.toString())) {
                sb.append(entry.getKey()).append('=').append(value).append('&');
            }
        }
        sb.append("key=").append(key);
        // md5Hex returns lowercase hex, so the result is uppercased.
        return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    /**
     * v3 签名：SHA256withRSA，商户 PEM 私钥，Base64
     */
    public static String getSign(String message, String privateKeyPath) throws Exception {
        // The key file is read on every call. The regex removes the dash-framed BEGIN and END
        // lines, and all whitespace is removed, so only the Base64 body remains.
        String pem = new String(Files.readAllBytes(Paths.get(privateKeyPath)), StandardCharsets.UTF_8)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        // PKCS8EncodedKeySpec accepts only a PKCS#8 body. A PKCS#1 "RSA PRIVATE KEY" file passes
        // the stripping above but fails here with InvalidKeySpecException.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
