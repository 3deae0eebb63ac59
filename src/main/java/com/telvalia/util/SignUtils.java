/*
 * Joins parameters into a k=v&k=v string and hashes text with SHA-1; sortStr and plainStr differ
 * only in where their entry order comes from.
 */
package com.telvalia.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * JS-SDK 签名
 */
public class SignUtils {

    /**
     * 按键排序拼成 k=v&k=v
     */
    public static String sortStr(SortedMap<Object, Object> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
            // The order comes from the SortedMap, so {timestamp=1, noncestr=a} yields
            // "noncestr=a&timestamp=1". Values are not URL-encoded, and a null value is written as
            // "null".
            sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * SHA-1（十六进制）
     */
    public static String encode(String text) {
        // Returns 40 lowercase hex chars computed over the UTF-8 bytes.
        return DigestUtils.sha1Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 拼成 K=V&K=V
     */
    public static String plainStr(Map<String, String> parameters) {
        // Unlike sortStr, this keeps the map's own iteration order. A HashMap gives no fixed
        // order, so pass a sorted map or a LinkedHashMap when the order matters.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
