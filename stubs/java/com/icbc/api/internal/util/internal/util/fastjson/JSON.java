package com.icbc.api.internal.util.internal.util.fastjson;

/**
 * 替代实现（stubs/）：工行 SDK 内带的 fastjson 的 JSON，交给 com.alibaba.fastjson。
 */
public class JSON {

	public static String toJSONString(Object object) {
		return com.alibaba.fastjson.JSON.toJSONString(object);
	}
}
