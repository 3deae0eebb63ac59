/*
 * Signs and verifies key/value messages with SHA256withRSA over the text that signText builds.
 * sign uses CertUtil's private key and writes the Base64 result back into the map; validate reads
 * it from the map and checks it against an X.509 certificate file.
 */
package com.telvalia.pay.icbc.weinan;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * 报文签名：字段按名排序拼成 K=V&...（signature 除外），SHA256withRSA，Base64 放进 signature
 */
public class SDKUtil {

    public static boolean sign(Map<String, String> data, String encoding, CertUtil certUtil) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(certUtil.getSignKey());
        signature.update(signText(data).getBytes(encoding));
        // Changes the caller's map. Because signText skips signature, signing a map that already
        // holds one produces the same text.
        data.put("signature", Base64.getEncoder().encodeToString(signature.sign()));
        return true;
    }

    /**
     * 以公钥证书（文件路径）验 signature
     */
    public static boolean validate(Map<String, String> data, String encoding, String signCertPub) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        try (InputStream in = new FileInputStream(signCertPub)) {
            signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        signature.update(signText(data).getBytes(encoding));
        // A missing signature entry makes decode throw NullPointerException instead of returning
        // false.
        return signature.verify(Base64.getDecoder().decode(data.get("signature")));
    }

    static String signText(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys in natural String order, so {b=2, a=1, signature=x} becomes a=1&b=2.
        new TreeMap<>(data).forEach((k, v) -> {
            if (!"signature".equals(k)) {
                // Values are appended raw, with no encoding, and a null value appears as the text
                // null.
                sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(v);
            }
        });
        return sb.toString();
    }
}
