/*
 * Starts the web application once on an embedded Jetty, with an in-memory H2 database, and gives
 * tests ways into it. These include Spring beans, HTTP requests with or without a login token,
 * helpers for the order table, a single run of the order timer, and control calls to the stub
 * services. Every entry point calls start first, so tests may use them in any order.
 */
package com.telvalia;

import com.af.plugins.AESUtil;
import com.telvalia.config.SystemConfig;
import com.telvalia.filter.JwtAuthUtil;
import com.telvalia.redis.RedisUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.springframework.web.context.support.WebApplicationContextUtils;

import redis.clients.jedis.Jedis;

/**
 * 测试用：按 web.xml 在内嵌 Jetty（8080，设置中的回调地址所指）启动程序，库为内存 H2；桩程序须已启动
 */
public class TestServer {

	public static final String BASE = "http://127.0.0.1:8080";

	public static final String FILIALE = "testgas";

	public static final String APPID = "wx5f1c0a9b3d2e4f60";

	/**
	 * Non-null once start has run; start returns early when it is set.
	 */
	private static WebAppContext context;

	private static final HttpClient client = HttpClient.newHttpClient();

	/**
	 * synchronized so that tests running in parallel start only one server.
	 */
	public static synchronized void start() throws Exception {
		if (context != null) {
			return;
		}
		// 桩程序重启后，Redis 里缓存的旧 token 已无效
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// Deletes every key matching the pattern; this needs Redis on the local default port.
			jedis.keys("wechatApiToken@*").forEach(jedis::del);
		}
		// 定时任务由测试自己调用
		System.setProperty("orderProcess.cron", "0 0 0 1 1 *");
		// A yearly schedule, so the push job, like the order job, does not fire by itself during a
		// test run.
		System.setProperty("push.cron", "0 0 0 1 1 *");
		// MSSQLServer mode accepts syntax such as "select top 1", DATABASE_TO_LOWER makes column
		// labels lowercase, and DB_CLOSE_DELAY=-1 keeps the database alive between connections.
		System.setProperty("db.url", "jdbc:h2:mem:weixin;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		Server server = new Server(8080);
		context = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading lets the tests and the web app share classes, so statics such as
		// the Redis instance and the system config are the same objects on both sides.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	public static <T> T bean(Class<T> type) throws Exception {
		start();
		// Beans come from the web app's root Spring context.
		return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext()).getBean(type);
	}

	/**
	 * 在程序的线程环境（上下文类加载器）中运行，如定时任务
	 */
	public static void inProgram(Callable<?> task) throws Exception {
		start();
		ClassLoader own = Thread.currentThread().getContextClassLoader();
		// Swaps in the web app's class loader so code that relies on the context loader behaves as
		// it does inside the server; the finally block restores it even on failure.
		Thread.currentThread().setContextClassLoader(context.getClassLoader());
		try {
			task.call();
		} finally {
			Thread.currentThread().setContextClassLoader(own);
		}
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		start();
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	public static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(BASE + path));
	}

	/**
	 * 带登录 token 的请求（Redis 中有该用户的 JWT）
	 */
	public static HttpRequest.Builder authorized(String path) {
		// A new openid and stored JWT on every call, so each authorized request logs in as a
		// distinct user.
		String openid = "o" + UUID.randomUUID();
		String jwt = JwtAuthUtil.generateToken(new JSONObject().put("openid", openid));
		RedisUtil.getInstance().set("openId_" + openid, jwt);
		return request(path).header("Authorization", "Bearer " + AESUtil.encrypt(jwt, SystemConfig.DataSecurity.getAesKey()));
	}

	public static String post(String path, String body) throws Exception {
		return send(authorized(path).POST(HttpRequest.BodyPublishers.ofString(body))).body();
	}

	public static String get(String path) throws Exception {
		return send(authorized(path)).body();
	}

	/**
	 * 订单（与定时器所见相同，带 out_trade_no）
	 */
	public static JSONObject row(String outTradeNo) throws Exception {
		// Aliases f_out_trade_no as out_trade_no, the shape the timer sees; getJSONObject(0)
		// throws if no row matches.
		return bean(com.telvalia.sql.SqlServer.class).query("select *, f_out_trade_no out_trade_no from t_weixinreturnxml where f_out_trade_no = ?",
				outTradeNo).getJSONObject(0);
	}

	/**
	 * 订单马上到下次查询的时间
	 */
	public static void due(String outTradeNo) throws Exception {
		// A null next-inquiry time makes the order due on the next timer run.
		bean(com.telvalia.sql.SqlServer.class).runSQL("update t_weixinreturnxml set f_next_inquiry_time = null where f_out_trade_no = ?", outTradeNo);
	}

	/**
	 * 订单定时器运行一次
	 */
	public static void timer() throws Exception {
		// The bean is fetched first and then run inside the program's class loader.
		com.telvalia.weixin.timer.OrderProcess orderProcess = bean(com.telvalia.weixin.timer.OrderProcess.class);
		inProgram(() -> {
			orderProcess.run();
			return null;
		});
	}

	/**
	 * 桩程序里银行的控制调用：pay 或 refund
	 */
	public static JSONObject bank(String action, String bank, String order) throws Exception {
		// Calls the stub's bank control endpoint on port 18000 to mark an order paid or refunded.
		return new JSONObject(client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18000/standin/bank/" + action + "?bank=" + bank
				+ "&order=" + order)).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	/**
	 * 桩程序的控制调用
	 */
	public static JSONObject standin(String pathAndQuery) throws Exception {
		// Posts to a control path on the WeChat API host, which the stub program answers during
		// tests.
		return new JSONObject(client.send(HttpRequest.newBuilder(URI.create("https://api.weixin.qq.com" + pathAndQuery))
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body());
	}
}
