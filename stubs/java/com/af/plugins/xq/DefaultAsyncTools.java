package com.af.plugins.xq;

import com.af.plugins.RestTools;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替代实现（stubs/）：外部库 com.af.plugins.xq 的 DefaultAsyncTools，只有被调用的成员。
 * postAsync 在后台线程发出 POST，不等应答。
 */
public class DefaultAsyncTools {

	private static final Logger log = LoggerFactory.getLogger(DefaultAsyncTools.class);

	public void postAsync(String url, JSONObject body, JSONObject headers, boolean wait) {
		CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> RestTools.post(url, body, headers));
		future.whenComplete((result, e) -> {
			if (e != null) {
				log.error("异步请求失败: " + url, e);
			} else {
				log.debug("异步请求返回: {}", result);
			}
		});
		if (wait) {
			future.join();
		}
	}
}
