/*
 * Keeps one Jedis pool, built from the redis section of SystemConfig, behind an eagerly created
 * singleton. Every method borrows a connection and returns it through try-with-resources. lock
 * adds a distributed mutex: set-if-absent with expiry, polling until acquired or the wait runs
 * out, then a Lua compare-and-delete release.
 */
package com.telvalia.redis;

import com.telvalia.config.SystemConfig;

import java.util.Collections;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;

/**
 * Redis 操作（Jedis）
 */
public class RedisUtil {

	/**
	 * Created during class initialisation, so a missing or bad redis config fails the first use of
	 * the class.
	 */
	private static final RedisUtil instance = new RedisUtil();

	/**
	 * 锁的最长持有时间（毫秒）与等待时间（毫秒）
	 */
	private static final long LOCK_EXPIRE = 30000, LOCK_WAIT = 30000;

	/**
	 * Deletes the lock only while it still holds this caller's token, so a lock that expired and
	 * was taken by another caller is left alone.
	 */
	private static final String UNLOCK_SCRIPT =
			"if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

	private final JedisPool pool;

	private RedisUtil() {
		JSONObject redis = SystemConfig.get("redis");
		pool = new JedisPool(redis.getString("host"), redis.getInt("port"));
	}

	public static RedisUtil getInstance() {
		return instance;
	}

	/**
	 * Returns null when the key doesn't exist.
	 */
	public Object get(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	public void set(String key, String value) {
		try (Jedis jedis = pool.getResource()) {
			jedis.set(key, value);
		}
	}

	/**
	 * 带过期时间（秒）保存
	 */
	public void set(String key, String value, int ttlSeconds) {
		try (Jedis jedis = pool.getResource()) {
			jedis.setex(key, ttlSeconds, value);
		}
	}

	/**
	 * 在 key 的分布式锁内执行，返回执行结果
	 */
	public <T> T lock(String key, Supplier<T> supplier) {
		String lockKey = "lock:" + key;
		// A fresh token per call tells this holder's lock apart from any other.
		String token = UUID.randomUUID().toString();
		long deadline = System.currentTimeMillis() + LOCK_WAIT;
		try (Jedis jedis = pool.getResource()) {
			// SET with NX and PX answers OK only when the key was absent, and otherwise returns
			// null. The loop therefore retries every 50 ms until 30 s have passed, then throws.
			while (!"OK".equals(jedis.set(lockKey, token, SetParams.setParams().nx().px(LOCK_EXPIRE)))) {
				if (System.currentTimeMillis() > deadline) {
					throw new RuntimeException("获取锁超时: " + key);
				}
				Thread.sleep(50);
			}
			try {
				return supplier.get();
			} finally {
				// Runs in finally so the lock is released whether supplier returns or throws.
				jedis.eval(UNLOCK_SCRIPT, Collections.singletonList(lockKey), Collections.singletonList(token));
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
}
