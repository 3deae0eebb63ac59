/*
 * Sends a text body by HTTP POST and returns the reply body as text, with UTF-8 in both
 * directions.
 */
package com.telvalia.pay.psbc.mengzhou;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 邮储缴费平台的 HTTP 请求：POST 报文文本，返回应答文本
 */
public class HttpService {

	public String sendPost(String url, String body) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(body, ContentType.create("text/plain", StandardCharsets.UTF_8)));
		// Builds a client configured from system properties for each call and closes it together
		// with the response after the body is read. The reply body is returned whatever the HTTP
		// status.
		try (CloseableHttpClient client = HttpClients.createSystem(); CloseableHttpResponse response = client.execute(post)) {
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		}
	}
}
