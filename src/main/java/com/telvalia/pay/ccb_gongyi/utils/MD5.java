/*
 * Computes MD5 digests of strings as 32 lowercase hex characters; getMD5 encodes the text in the
 * named charset, while md5Str always uses UTF-8.
 */
package com.telvalia.pay.ccb_gongyi.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5（32 位小写十六进制）
 */
public class MD5 {

	public static String getMD5(String text, String charset) {
		return DigestUtils.md5Hex(text.getBytes(Charset.forName(charset)));
	}

	public static String md5Str(String text) {
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}
}
