/*
 * Builds the WeChat web authorization URL with the snsapi_base scope, and calls the WeChat
 * endpoints that exchange the returned code for an openid and read user info, returning their JSON
 * replies as they come.
 */
package com.telvalia.rs.wechatauth;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

import cn.hutool.http.HttpUtil;

/**
 * 微信网页授权
 */
@Component
public class WxOpenIdRequest {

	/**
	 * 授权地址，用户同意后带 code 与 state 回到 redirectUri
	 */
	public String getCodeUrl(String appId, String redirectUri, String state) {
		// Only redirectUri and state are URL-encoded; appId goes in as given.
		return "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + appId + "&redirect_uri="
				+ URLEncoder.encode(redirectUri, StandardCharsets.UTF_8) + "&response_type=code&scope=snsapi_base&state="
				+ URLEncoder.encode(state, StandardCharsets.UTF_8) + "#wechat_redirect";
	}

	/**
	 * 以 code 换取 openid
	 */
	public JSONObject openidRequest(String code, String appId, String appSecret) {
		// An error reply is also JSON and is returned as is, so callers must look for the openid
		// field; a body that isn't JSON makes the constructor throw.
		return new JSONObject(HttpUtil.get("https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId + "&secret="
				+ appSecret + "&code=" + code + "&grant_type=authorization_code"));
	}

	/**
	 * 用户基本信息
	 */
	public JSONObject getUserInfo(String openId, String accessToken) {
		// Needs an access token obtained elsewhere; the reply is passed back without checks.
		return new JSONObject(HttpUtil.get("https://api.weixin.qq.com/cgi-bin/user/info?access_token=" + accessToken
				+ "&openid=" + openId + "&lang=zh_CN"));
	}
}
