/*
 * Encodes bytes as standard Base64 with padding and no line breaks.
 */
package com.telvalia.pay.xianbank.tongchuan;

import java.util.Base64;

/**
 * Base64 编码
 */
public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
