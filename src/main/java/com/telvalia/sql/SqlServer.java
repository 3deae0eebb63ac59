/*
 * Runs SQL through Spring's JdbcTemplate and turns each result set into a JSONArray of row objects
 * keyed by column label. Named queries look up a classpath resource path through SqlMapper and
 * fill its {name} placeholders with ExpressionHelper. The resulting text then runs through the
 * plain query path.
 */
package com.telvalia.sql;

import com.telvalia.util.ExpressionHelper;
import com.telvalia.util.ResourceHelper;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;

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

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public JSONArray query(String sql) {
		return query(sql, new Object[0]);
	}

	/**
	 * 带参数（?）的查询
	 */
	public JSONArray query(String sql, Object... args) {
		// Timestamps become text through Hutool's yyyy-MM-dd HH:mm:ss format; two columns with the
		// same label overwrite each other in the row.
		return jdbcTemplate.query(sql, rs -> {
			JSONArray rows = new JSONArray();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				JSONObject row = new JSONObject();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					if (value instanceof Timestamp) {
						value = DateUtil.formatDateTime((Timestamp) value);
					}
					// JSONObject.put removes a key whose value is null, so JSONObject.NULL keeps
					// empty columns present in the row.
					row.put(meta.getColumnLabel(i), value == null ? JSONObject.NULL : value);
				}
				rows.put(row);
			}
			return rows;
		}, args);
	}

	/**
	 * 执行命名 SQL，{name} 由参数填入
	 */
	public JSONArray query(String name, JSONObject params) {
		// A single JSONObject argument selects this overload over the varargs one, because Java
		// tries non-varargs matches first.
		String path = SqlMapper.getSql(name);
		if (path == null) {
			throw new RuntimeException("sql语句未注册！" + name);
		}
		try {
			// ExpressionHelper strips the "$" again; values are pasted into the SQL text unquoted,
			// and missing ones become empty strings.
			return query(ExpressionHelper.run("$" + ResourceHelper.getString(path), params.toMap()).toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int runSQL(String sql) {
		return jdbcTemplate.update(sql);
	}

	public int runSQL(String sql, Object... args) {
		return jdbcTemplate.update(sql, args);
	}
}
