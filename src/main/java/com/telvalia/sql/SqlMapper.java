package com.telvalia.sql;

import com.telvalia.weixin.Config;

import org.json.JSONObject;

/**
 * 命名 SQL 的登记：sql.json 中 名称 -> 资源路径
 */
public class SqlMapper {

	private static final JSONObject sqls = Config.load("sql.json");

	public static String getSql(String name) {
		return sqls.optString(name, null);
	}
}
