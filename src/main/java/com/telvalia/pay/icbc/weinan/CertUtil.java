/*
 * Loads the PKCS12 keystore named by SDKConfig and keeps its private key for SDKUtil.sign; the
 * file and the key entry are both opened with signCert.pwd.
 */
package com.telvalia.pay.icbc.weinan;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * 按设置读取签名证书（PKCS12）的私钥
 */
public class CertUtil {

    private final PrivateKey signKey;

    public CertUtil(SDKConfig config, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // signCert.pwd must be set, or toCharArray throws NullPointerException.
        char[] password = config.get("signCert.pwd").toCharArray();
        try (InputStream in = new FileInputStream(config.get("signCert.path"))) {
            keyStore.load(in, password);
        }
        // An empty alias selects the first alias the keystore lists; a non-empty alias must match
        // an entry.
        signKey = (PrivateKey) keyStore.getKey(alias.isEmpty() ? keyStore.aliases().nextElement() : alias, password);
    }

    public PrivateKey getSignKey() {
        return signKey;
    }
}
