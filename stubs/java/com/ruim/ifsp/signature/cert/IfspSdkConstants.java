package com.ruim.ifsp.signature.cert;

/**
 * 替代实现（stubs/）：外部库 ruim ifsp SDK 的常量，只有被调用的成员。
 */
public class IfspSdkConstants {

	/** 报文中签名的字段名 */
	public static final String param_signature = "signature";
}
