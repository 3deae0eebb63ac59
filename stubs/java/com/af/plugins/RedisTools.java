package com.af.plugins;

import com.telvalia.redis.RedisUtil;

/**
 * 替代实现（stubs/）：外部库 com.af.plugins 的 RedisTools，只有被调用的成员；交给程序的 RedisUtil。
 */
public class RedisTools {

	public static void setValue(String key, String value) {
		RedisUtil.getInstance().set(key, value);
	}
}
