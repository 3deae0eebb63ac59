/*
 * Static accessors over one JSON configuration loaded once, with nested classes grouping the typed
 * lookups for each section.
 */
package com.telvalia.config;

import org.json.JSONObject;

import com.telvalia.weixin.Config;

/**
 * 系统配置：读取 system.json
 */
public class SystemConfig {

	/**
	 * Loaded while the class initialises, so a failure here surfaces on first use of any accessor.
	 */
	static final JSONObject config = Config.load("system.json");

	public static JSONObject get(String name) {
		// getJSONObject throws JSONException when the section is missing, not returning null.
		return config.getJSONObject(name);
	}

	public static class DataSecurity {
		public static String getAesKey() {
			return config.getJSONObject("dataSecurity").getString("aesKey");
		}
	}

	public static class System {
		/**
		 * 默认租户（分公司）名称
		 */
		public static String getTenantName() {
			return config.getJSONObject("system").getString("tenantName");
		}
	}
}
