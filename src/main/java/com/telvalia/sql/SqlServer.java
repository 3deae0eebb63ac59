/*
 * Runs SQL through Spring's JdbcTemplate and turns result sets into JSON. The named-query path
 * loads registered SQL text, replaces quoted '{name}' placeholders with ? through bindQuoted, lets
 * ExpressionHelper expand the rest, and passes the result to the parameterised query, which maps
 * each row to a JSONObject.
 */
package com.telvalia.sql;

import com.telvalia.util.ExpressionHelper;
import com.telvalia.util.ResourceHelper;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import cn.hutool.core.date.DateUtil;

/**
 * 执行 SQL，结果为行对象的 JSONArray（列名小写，空值为 JSONObject.NULL）
 */
@Component
public class SqlServer {

	/**
	 * Matches only word characters in braces wrapped directly by single quotes, such as
	 * '{f_filiale}'; '{ a }' or an unquoted {a} does not match.
	 */
	private static final Pattern QUOTED_PLACEHOLDER = Pattern.compile("'\\{(\\w+)\\}'");

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public JSONArray query(String sql) {
		return query(sql, new Object[0]);
	}

	/**
	 * 带参数（?）的查询
	 */
	public JSONArray query(String sql, Object... args) {
		return jdbcTemplate.query(sql, rs -> {
			JSONArray rows = new JSONArray();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				JSONObject row = new JSONObject();
				// JDBC columns are 1-based; the label is used rather than the name, so SQL aliases
				// become the keys.
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					// Timestamps become yyyy-MM-dd HH:mm:ss text; other types pass through as the
					// driver returns them.
					if (value instanceof Timestamp) {
						value = DateUtil.formatDateTime((Timestamp) value);
					}
					// JSONObject.NULL keeps the key present, whereas putting Java null would drop
					// it.
					row.put(meta.getColumnLabel(i), value == null ? JSONObject.NULL : value);
				}
				rows.put(row);
			}
			return rows;
		}, args);
	}

	/**
	 * 执行命名 SQL：带引号的 '{name}' 绑定为参数，不带引号的 {name}（调用方给的条件）按文本填入
	 */
	public JSONArray query(String name, JSONObject params) {
		String path = SqlMapper.getSql(name);
		if (path == null) {
			throw new RuntimeException("sql语句未注册！" + name);
		}
		try {
			Map<String, Object> values = params.toMap();
			List<Object> args = new ArrayList<>();
			// Binding runs first, so ExpressionHelper sees ? wherever a quoted placeholder stood.
			String sql = bindQuoted(ResourceHelper.getString(path), values, args);
			return query(ExpressionHelper.run("$" + sql, values).toString(), args.toArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 带引号的 '{name}' 换为 ?，其值依次加入 args
	 */
	public static String bindQuoted(String sql, Map<String, Object> values, List<Object> args) {
		Matcher matcher = QUOTED_PLACEHOLDER.matcher(sql);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// A missing or null value binds as an empty string, and every value binds as text;
			// where id = '{id}' with id 7 becomes where id = ? bound to "7".
			args.add(Objects.toString(values.get(matcher.group(1)), ""));
			// appendReplacement keeps the text between matches, and appendTail adds whatever
			// follows the last one.
			matcher.appendReplacement(result, "?");
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public int runSQL(String sql) {
		return jdbcTemplate.update(sql);
	}

	public int runSQL(String sql, Object... args) {
		return jdbcTemplate.update(sql, args);
	}
}
