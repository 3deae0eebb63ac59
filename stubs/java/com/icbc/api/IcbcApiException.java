package com.icbc.api;

/**
 * 替代实现（stubs/）：工行 API SDK 的异常。
 */
public class IcbcApiException extends Exception {

	public IcbcApiException(String message) {
		super(message);
	}

	public IcbcApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
