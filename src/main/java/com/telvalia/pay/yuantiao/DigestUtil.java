/*
 * Returns the SHA-256 of the UTF-8 text as 64 lowercase hex characters; SignUtil signs this hex
 * text rather than the data itself.
 */
package com.telvalia.pay.yuantiao;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 报文摘要：SHA-256（十六进制）
 */
public class DigestUtil {

	public static String getDigest(String data) {
		return DigestUtils.sha256Hex(data.getBytes(StandardCharsets.UTF_8));
	}
}
