/*
 * Obtains WeChat official-account access tokens from the stable_token endpoint and resets API call
 * quotas. The tenant-name overloads read appId and appSecret from Config.getConfig, using the
 * system tenant name when the given name is empty, and then call the appid/secret variants. Tokens
 * are cached in Redis under a key built from the appid. Refreshes run inside a class-level
 * monitor, and within that a redisUtil.lock call on the same key. clearQuota gets its token
 * through the cached path before it posts to clear_quota.
 */
package com.telvalia.util;

import com.af.plugins.RestTools;
import com.telvalia.redis.RedisUtil;
import com.telvalia.config.SystemConfig;
import com.telvalia.weixin.Config;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WechatApiUtil {
	public static final Integer ERROR_AUTH_CODE = 40001;
	/**
	 * The appid is appended to this prefix, so each official account has its own cached token.
	 */
	private static final String WECHAT_API_TOKEN_CACHE_KEY = "wechatApiToken@";
	static Logger LOGGER = LoggerFactory.getLogger(WechatApiUtil.class);
	private RedisUtil redisUtil = RedisUtil.getInstance();


	// ----------------------------------------- public API ------------------------------------------
	// ---------------------------- 直接获取token -----------------------------
	public String getAuthToken() {
		String orgName = SystemConfig.System.getTenantName();
		return getAuthToken(orgName);
	}
	public String getAuthToken(String orgName) {
		// An empty name falls back to the configured tenant, the same as the no-argument overload.
		if(orgName.isEmpty()) {
			orgName = SystemConfig.System.getTenantName();
		}
		JSONObject config = Config.getConfig(orgName);
		return getAuthToken(config.getString("appId"), config.getString("appSecret"));
	}
	/**
	 * 根据公众号appid和appsecret获取最新的token值
	 * 所有的微信api接口调用都必须使用当前接口返回的token
	 */
	public String getAuthToken(String appid, String secret) {
		// Delegates to the cached path without forcing a refresh, so a token still in Redis is
		// returned without a network call.
		return getAuthToken(appid,secret,false);
	}

	// ---------------------------- request获取token -----------------------------
	public String getAuthTokenByRequest() {
		String orgName = SystemConfig.System.getTenantName();
		return getAuthTokenByRequest(orgName);
	}
	public String getAuthTokenByRequest(String orgName) {
		if(orgName.isEmpty()) {
			orgName = SystemConfig.System.getTenantName();
		}
		JSONObject config = Config.getConfig(orgName);
		return getAuthTokenByRequest(config.getString("appId"), config.getString("appSecret"), false);
	}
	/**
	 * 根据公众号appid和appsecret获取最新的token值
	 * 所有的微信api接口调用都必须使用当前接口返回的token
	 */

	public String getAuthTokenByRequest(String appid, String secret, Boolean forceRefresh) {
		// Unlike the cached getAuthToken, this path does not read the cache first: each call posts
		// to stable_token and overwrites the cached token.
		String key = getWechatApiTokenRedisKey(appid);
		// The class monitor serializes refreshes within this JVM, and the redisUtil.lock call
		// inside it is keyed by the same Redis key as the cached token.
		synchronized (WechatApiUtil.class) {
			// The lambda cannot assign a local variable, so the token is passed out through this
			// holder; it stays null if the callback never reaches set.
			AtomicReference<String> newAccessToken = new AtomicReference<>();
			redisUtil.lock(key, () -> {
				if(forceRefresh) {
					LOGGER.info("微信：" + appid + ":进行强制刷新鉴权操作");
				} else {
					LOGGER.info("微信：" + appid + ":进行鉴权操作");
				}
				
				JSONObject content =  new JSONObject();
				content.put("grant_type", "client_credential");
				content.put("appid", appid);
				content.put("secret", secret);
				content.put("force_refresh", forceRefresh);
				JSONObject result = new JSONObject(
						RestTools.post("https://api.weixin.qq.com/cgi-bin/stable_token",
								content
								));
				// A reply with errcode counts as a failure: the exception carries the whole reply
				// and nothing is cached.
				if (result.has("errcode")) {
					throw new RuntimeException(result.toString());
				}
				String accessToken = result.getString("access_token");
				int expiresIn = result.getInt("expires_in");
				// The cached lifetime is expires_in minus 180, so an expires_in of 7200 is stored
				// as 7020.
				redisUtil.set(key, accessToken, expiresIn - 180);
				newAccessToken.set(accessToken);
				return content;
			});
			return newAccessToken.get();
		}
	}

	// ---------------------------- 重置微信api的调用次数限制 -----------------------------
	public JSONObject clearQuota(JSONObject authInfo) {
		JSONObject body = new JSONObject();
		body.put("appid", authInfo.getString("appId"));
		// 获取access_token
		String accessToken = getAuthToken(authInfo.getString("appId"), authInfo.getString("appSecret"));
		// The token goes in the query string, while the body carries only the appid.
		String requestUrl = "https://api.weixin.qq.com/cgi-bin/clear_quota?access_token=" + accessToken;
		return new JSONObject(RestTools.post(requestUrl, body));
	}
	public JSONObject clearQuota() {
		String orgName = SystemConfig.System.getTenantName();
		JSONObject config = Config.getConfig(orgName);
		return clearQuota(config);
	}
	public JSONObject clearQuota(String orgName) {
		JSONObject config = Config.getConfig(orgName);
		return clearQuota(config);
	}
	public JSONArray clearQuotaAll() {
		JSONArray jsonArray = new JSONArray();
		// Branch names are joined by '-': for example, "a-b" clears the quota for a and then b and
		// returns both replies in that order. An empty setting clears only the current tenant.
		String filiales = Config.wechatConfig.getString("openAccessTokenFiliale");
		if(filiales.isEmpty()) {
			JSONObject wxConfig = Config.getConfig(SystemConfig.System.getTenantName());
			jsonArray.put(clearQuota(wxConfig));
		} else {
			String filialeArray[] = filiales.split("-");
			for (int i = 0; i < filialeArray.length; i++) {
				JSONObject wxConfig = Config.getConfig(filialeArray[i]);
				jsonArray.put(clearQuota(wxConfig));
			}
		}
		return jsonArray;
	}
	// ----------------------------------------- end public API ------------------------------------------

	/**
	 * token储存redis的key
	 */
	private static String getWechatApiTokenRedisKey(String appid) {
		return WECHAT_API_TOKEN_CACHE_KEY + appid;
	}

	/**
	 * 根据公众号appid和appsecret获取最新的token值,并使用缓存
	 * 所有的微信api接口调用都必须使用当前接口返回的token
	 */
	public String getAuthToken(String appid, String secret, Boolean forceRefresh) {
		String key = getWechatApiTokenRedisKey(appid);
		// 从缓存获取，存在直接返回
		String token = (String) redisUtil.get(key);
		// A cache hit returns at once, without the monitor or the Redis lock; only a miss goes on
		// to request a new token.
		if (token != null) {
			// 存在直接返回
			LOGGER.info(appid + ":获取现有token");
			return token;
		}
		// 不存在获取新的token进行操作
		synchronized (WechatApiUtil.class) {
			AtomicReference<String> newAccessToken = new AtomicReference<>();
			// The key used for the lock is the same string as the cache key read above.
			redisUtil.lock(key, () -> {
				String newToken = (String) redisUtil.get(key);
				if (newToken != null) {
					LOGGER.info(appid + ":获取现有token");
					// 同步缓存中已有的accessToken
					newAccessToken.set(newToken);
				}
				
				if(forceRefresh) {
					LOGGER.info("微信：" + appid + ":进行强制刷新鉴权操作");
				} else {
					LOGGER.info("微信：" + appid + ":进行鉴权操作");
				}
				
				JSONObject content =  new JSONObject();
				content.put("grant_type", "client_credential");
				content.put("appid", appid);
				content.put("secret", secret);
				content.put("force_refresh", forceRefresh);
				JSONObject result = new JSONObject(
					RestTools.post("https://api.weixin.qq.com/cgi-bin/stable_token",
						content
				));
				if (result.has("errcode")) {
					throw new RuntimeException(result.toString());
				}
				String accessToken = result.getString("access_token");
				int expiresIn = result.getInt("expires_in");
				// The same lifetime rule as the request path applies here: 180 is taken off
				// expires_in before the token is stored.
				redisUtil.set(key, accessToken, expiresIn - 180);
				newAccessToken.set(accessToken);
				return content;
			});
			// Holds the token set last in the callback, normally the one just fetched from
			// stable_token.
			return newAccessToken.get();
		}
	}
}
