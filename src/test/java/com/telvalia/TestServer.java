package com.telvalia;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 测试用：按 web.xml 在内嵌 Jetty（8080，设置中的回调地址所指）启动程序，库为内存 H2
 */
public class TestServer {

	public static final String BASE = "http://127.0.0.1:8080";

	private static WebAppContext context;

	private static final HttpClient client = HttpClient.newHttpClient();

	public static synchronized void start() throws Exception {
		if (context != null) {
			return;
		}
		System.setProperty("db.url", "jdbc:h2:mem:weixin;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		Server server = new Server(8080);
		context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	public static <T> T bean(Class<T> type) throws Exception {
		start();
		return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext()).getBean(type);
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		start();
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	public static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(BASE + path));
	}
}
