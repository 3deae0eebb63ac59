/*
 * Adapter over the bank client's JSON class that adds the getter names of common JSON libraries;
 * every getter reads its value through GetKeyValue.
 */
package com.telvalia.pay.abc_furuike;

import com.abc.pay.client.JSON;

public class JSONObject extends JSON {
	public JSONObject(JSON json) {
		super(json.getIJsonString());
	}

	public JSONObject(String json) {
		super(json);
	}

	public String get(String key) {
		return GetKeyValue(key);
	}

	public String getString(String key) {
		return GetKeyValue(key);
	}

	public Integer getInteger(String key) {
		// Integer.parseInt throws NumberFormatException when the value is empty or not a whole
		// number.
		return Integer.parseInt(GetKeyValue(key));
	}

	public JSONObject getJSONObject(String key) {
		// The value at key is taken as JSON text and wrapped again, so nested objects are read as
		// strings, then parsed.
		return new JSONObject(GetKeyValue(key));
	}

	public String toJSONString() {
		return getIJsonString();
	}

	public String toString() {
		return toJSONString();
	}
}
