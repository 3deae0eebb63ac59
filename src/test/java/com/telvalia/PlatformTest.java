/*
 * Drives the running test server through its platform layer: the Authorization filter, placeholder
 * expressions and named SQL, partial entity saves, logic lookup, and the Redis lock and key
 * expiry. All tests share the server, the database and Redis reached through TestServer. Keys and
 * order numbers are therefore made unique with UUIDs, so repeated runs do not see each other's
 * data.
 */
package com.telvalia;

import static org.junit.jupiter.api.Assertions.*;

import com.af.plugins.AESUtil;
import com.telvalia.config.SystemConfig;
import com.telvalia.entity.EntityServer;
import com.telvalia.filter.JwtAuthUtil;
import com.telvalia.logic.LogicServer;
import com.telvalia.redis.RedisUtil;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.ExpressionHelper;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 启动、过滤器与平台层
 */
public class PlatformTest {

	@Test
	public void filterRefusesPassesAndChecksToken() throws Exception {
		// Without an Authorization header, the filter answers 401 with its plain-text message.
		HttpResponse<String> noAuth = TestServer.send(TestServer.request("/rs/weixin/tk"));
		assertEquals(401, noAuth.statusCode());
		assertEquals("用户认证失败！", noAuth.body());

		String openid = "o" + UUID.randomUUID();
		String jwt = JwtAuthUtil.generateToken(new JSONObject().put("openid", openid));
		// The bearer value is the JWT encrypted with the configured AES key, which is the form the
		// filter accepts here.
		String bearer = "Bearer " + AESUtil.encrypt(jwt, SystemConfig.DataSecurity.getAesKey());
		// The request passes because Redis holds this same JWT under openId_<openid>. The next
		// step shows that a different stored token makes the same bearer fail.
		RedisUtil.getInstance().set("openId_" + openid, jwt);
		assertEquals(200, TestServer.send(TestServer.request("/rs/weixin/tk").header("Authorization", bearer)).statusCode());

		RedisUtil.getInstance().set("openId_" + openid, JwtAuthUtil.generateToken(new JSONObject().put("openid", "other")));
		HttpResponse<String> wrong = TestServer.send(TestServer.request("/rs/weixin/tk").header("Authorization", bearer));
		assertEquals(401, wrong.statusCode());
		assertEquals("用户认证失败,Token不正确！", wrong.body());
		// 启动时 AccessToken 监听器开始定时刷新
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("AccessToken$RefreshThread")));
	}

	@Test
	public void expressionFillsParamsAndNamedSqlMustBeRegistered() throws Exception {
		// {b} filled with 2 is inserted without quotes; the quotes around {a} come from the
		// expression text itself.
		assertEquals("select * from t where a = 'x' and b = 2",
				ExpressionHelper.run("$select * from t where a = '{a}' and b = {b}", Map.of("a", "x", "b", 2)));
		assertEquals("a = ''", ExpressionHelper.run("$a = '{missing}'", Map.of()));
		SqlServer sql = TestServer.bean(SqlServer.class);
		// An unregistered SQL name is an error, not an empty result.
		assertThrows(RuntimeException.class, () -> sql.query("noSuchSql", new JSONObject()));
		// 命名 SQL 里带引号的值绑定为参数，值中的引号不改变语句
		assertEquals(0, sql.query("balanceRemind", new JSONObject().put("orgId", "o'rg").put("condition", "1 = 1")).length());
	}

	@Test
	public void partialSaveInsertsThenUpdates() throws Exception {
		EntityServer entity = TestServer.bean(EntityServer.class);
		SqlServer sql = TestServer.bean(SqlServer.class);
		// Only the first 30 characters of the UUID are used as the order number.
		String no = UUID.randomUUID().toString().substring(0, 30);
		// not_a_column is expected to be ignored rather than to fail the insert. The returned id
		// drives the update below.
		Object id = entity.partialSave("t_weixinreturnxml",
				new JSONObject().put("f_out_trade_no", no).put("f_order_state", "已下单").put("not_a_column", 1));
		// Passing id is expected to update that row in place: the checks below want a single row
		// whose state changed.
		entity.partialSave("t_weixinreturnxml", new JSONObject().put("id", id).put("f_order_state", "已支付"));
		JSONArray rows = sql.query("select id, f_order_state from t_weixinreturnxml where f_out_trade_no = ?", no);
		assertEquals(1, rows.length());
		assertEquals("已支付", rows.getJSONObject(0).getString("f_order_state"));
	}

	@Test
	public void unknownLogicThrows() throws Exception {
		LogicServer logic = TestServer.bean(LogicServer.class);
		assertThrows(RuntimeException.class, () -> logic.run("noSuchLogic", "{}"));
	}

	@Test
	public void redisLockExcludesAndTtlExpires() throws Exception {
		RedisUtil redis = RedisUtil.getInstance();
		String key = "test_" + UUID.randomUUID();
		AtomicInteger inside = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		CompletableFuture<?>[] runs = new CompletableFuture<?>[4];
		for (int i = 0; i < runs.length; i++) {
			// Four tasks contend for one key. inside counts the current holders and most records
			// the peak, which stays 1 only if the lock admits one holder at a time. Each holder
			// keeps the lock for about 100 ms, so any overlap would show.
			runs[i] = CompletableFuture.runAsync(() -> redis.lock(key, () -> {
				most.accumulateAndGet(inside.incrementAndGet(), Math::max);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return inside.decrementAndGet();
			}));
		}
		// get() rethrows the first task failure, so an exception inside the lock fails the test.
		CompletableFuture.allOf(runs).get();
		assertEquals(1, most.get());

		// A TTL of 1 followed by a 1.5 s wait expects the key to be gone, so the TTL unit must be
		// shorter than 1.5 s.
		redis.set(key, "v", 1);
		assertEquals("v", redis.get(key));
		Thread.sleep(1500);
		assertNull(redis.get(key));
	}
}
