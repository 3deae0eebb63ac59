package com.af.plugins;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 替代实现（stubs/）：外部库 com.af.plugins 的 RestTools，只有被调用的成员。
 * post 以 JSON（或给定文本）为请求体发出 POST，返回应答文本。
 */
public class RestTools {

	public static String post(String url, Object body) {
		return post(url, body, new JSONObject());
	}

	public static String post(String url, Object body, JSONObject headers) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		for (String name : headers.keySet()) {
			post.setHeader(name, headers.getString(name));
		}
		try (CloseableHttpClient client = HttpClients.createSystem();
			 CloseableHttpResponse response = client.execute(post)) {
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("请求失败: " + url, e);
		}
	}

	/**
	 * 把参数拼到地址后：url?k1=v1&k2=v2（值做 URL 编码）
	 */
	public static String formatURL(String url, JSONObject params) {
		StringBuilder result = new StringBuilder(url);
		String separator = url.contains("?") ? "&" : "?";
		for (String key : params.keySet()) {
			result.append(separator).append(key).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), StandardCharsets.UTF_8));
			separator = "&";
		}
		return result.toString();
	}
}
