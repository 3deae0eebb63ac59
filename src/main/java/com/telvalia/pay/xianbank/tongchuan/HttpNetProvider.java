/*
 * Sends one POST with the body encoded as UTF-8 under the given content type, and returns the raw
 * reply bytes whatever the HTTP status.
 */
package com.telvalia.pay.xianbank.tongchuan;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP POST，返回应答的字节
 */
public class HttpNetProvider {

    public static byte[] doPostBytes(String url, String body, String contentType) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, ContentType.create(contentType, StandardCharsets.UTF_8)));
        // createSystem applies JVM system properties such as proxy and TLS settings; a new client
        // is built and closed on each call, so no connection is reused.
        try (CloseableHttpClient client = HttpClients.createSystem(); CloseableHttpResponse response = client.execute(post)) {
            return EntityUtils.toByteArray(response.getEntity());
        }
    }
}
