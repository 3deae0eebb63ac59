/*
 * Loads a properties file from dir/fileName into one Properties instance that get reads. Repeated
 * loads merge, with later files overriding equal keys, and get returns null for a missing name.
 */
package com.telvalia.pay.icbc.weinan;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 签名证书的设置文件：signCert.path（PKCS12）、signCert.pwd
 */
public class SDKConfig {

    private final Properties properties = new Properties();

    public Properties loadPropertiesFromPath(String dir, String fileName) throws IOException {
        try (InputStream in = new FileInputStream(dir + "/" + fileName)) {
            properties.load(in);
        }
        return properties;
    }

    public String get(String name) {
        return properties.getProperty(name);
    }
}
