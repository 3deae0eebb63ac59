package com.abc.pay.client;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替代实现（stubs/）：农行 SDK com.abc.pay.client 的 JSON，只有被调用的成员。按键名（含嵌套的对象）取值。
 */
public class JSON {

	private String jsonString;

	public JSON(String jsonString) {
		this.jsonString = jsonString;
	}

	public String getIJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * 键的值（文本），没有时为空串
	 */
	public String GetKeyValue(String key) {
		Object value = find(new JSONObject(jsonString), key);
		return value == null || JSONObject.NULL.equals(value) ? "" : value.toString();
	}

	/**
	 * 数组（序号 -> 值）或对象（键 -> 值）
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public LinkedHashMap GetArrayValue(String key) {
		LinkedHashMap result = new LinkedHashMap();
		Object value = find(new JSONObject(jsonString), key);
		if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				result.put(i + 1, ((JSONArray) value).get(i).toString());
			}
		} else if (value instanceof JSONObject) {
			for (String k : ((JSONObject) value).keySet()) {
				result.put(k, ((JSONObject) value).get(k).toString());
			}
		}
		return result;
	}

	private static Object find(JSONObject json, String key) {
		if (json.has(key)) {
			return json.get(key);
		}
		for (String k : json.keySet()) {
			if (json.get(k) instanceof JSONObject) {
				Object value = find(json.getJSONObject(k), key);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}
}
