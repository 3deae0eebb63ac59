/*
 * Loads weixin.json once, at class initialisation, and serves its sections. These are the global
 * settings, per-branch and per-client blocks, and a list of regular expressions for requests let
 * through. load also serves other classes that read their own JSON resources.
 */
package com.telvalia.weixin;

import com.telvalia.util.ResourceHelper;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信配置：读取 weixin.json
 * wechatConfig 全局配置，filiales 分公司配置，clients 客户端配置，passUri 放行的 ip+路径（正则）
 */
public class Config {

	private static final JSONObject config = load("weixin.json");

	/**
	 * Must stay below config, because static fields initialise in text order and config would
	 * otherwise still be null here. A missing or unreadable file fails class initialisation.
	 */
	public static JSONObject wechatConfig = config.getJSONObject("wechatConfig");

	public static JSONObject load(String path) {
		try {
			return new JSONObject(ResourceHelper.getString(path));
		} catch (IOException e) {
			throw new RuntimeException("配置文件读取失败: " + path, e);
		}
	}

	/**
	 * 分公司配置
	 */
	public static JSONObject getConfig(String filiale) {
		return block("filiales", filiale);
	}

	/**
	 * 分公司客户端配置
	 */
	public static JSONObject getClientConfig(String filiale) {
		return block("clients", filiale);
	}

	private static JSONObject block(String name, String filiale) {
		// A null branch looks up the "" key; an absent section makes getJSONObject throw
		// JSONException.
		JSONObject result = config.getJSONObject(name).optJSONObject(filiale == null ? "" : filiale);
		if (result == null) {
			throw new RuntimeException("未配置的分公司: " + filiale);
		}
		return result;
	}

	/**
	 * ip+路径 是否在放行列表中
	 */
	public static boolean isPassUri(String uri) {
		JSONArray passUri = config.getJSONArray("passUri");
		for (int i = 0; i < passUri.length(); i++) {
			// Pattern.matches needs the whole string to match and recompiles the pattern on every
			// call; the first match wins.
			if (Pattern.matches(passUri.getString(i), uri)) {
				return true;
			}
		}
		return false;
	}
}
