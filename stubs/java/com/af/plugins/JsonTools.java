package com.af.plugins;

import org.json.JSONObject;

/**
 * 替代实现（stubs/）：外部库 com.af.plugins 的 JsonTools，只有被调用的成员。
 */
public class JsonTools {

	/**
	 * JSON 文本转为对象；空文本或 "null" 为空对象
	 */
	public static JSONObject convertToJson(String text) {
		if (text == null || text.trim().isEmpty() || "null".equals(text.trim())) {
			return new JSONObject();
		}
		return new JSONObject(text);
	}
}
