package com.abc.pay.client;

/**
 * 替代实现（stubs/）：农行 SDK 的 Base64，只有被调用的成员。
 */
public class Base64 {

	public byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
