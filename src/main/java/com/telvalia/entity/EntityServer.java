/*
 * Writes a JSON object into a table, keeping only keys that match real columns, with no case
 * sensitivity. Column sets are read once from JDBC metadata and cached for each table. A present
 * id triggers an update; otherwise the row is inserted and its generated id is returned.
 */
package com.telvalia.entity;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Component;

/**
 * 实体保存：只取 json 中是表字段的键
 */
@Component
public class EntityServer {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Lower-cased table name mapped to its lower-cased column names; entries are never cleared, so
	 * column changes are missed until restart.
	 */
	private final ConcurrentHashMap<String, Set<String>> columns = new ConcurrentHashMap<>();

	/**
	 * 有 id 时按 id 更新，否则插入；返回记录 id
	 */
	public Object partialSave(String table, JSONObject json) {
		Set<String> tableColumns = columns.computeIfAbsent(table.toLowerCase(), this::readColumns);
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (String key : json.keySet()) {
			// Matching ignores case, but the key keeps its original spelling in the SQL. id is
			// left out because it is used only in the where clause.
			if (!"id".equals(key) && tableColumns.contains(key.toLowerCase())) {
				names.add(key);
				Object value = json.get(key);
				// JSON null becomes SQL NULL, and nested objects or arrays are stored as their
				// JSON text.
				values.add(JSONObject.NULL.equals(value) ? null
						: value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value);
			}
		}
		Object id = json.opt("id");
		// A JSON null or an empty string id counts as absent and leads to an insert.
		if (id != null && !JSONObject.NULL.equals(id) && !"".equals(id.toString())) {
			// When no key matched a column, no update runs but the id is still returned.
			if (!names.isEmpty()) {
				values.add(id);
				jdbcTemplate.update("update " + table + " set " + String.join(" = ?, ", names) + " = ? where id = ?",
						values.toArray());
			}
			return id;
		}
		// One placeholder for each kept column, for example three columns give ?,?,?.
		String marks = String.join(",", Collections.nCopies(names.size(), "?"));
		GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
		jdbcTemplate.update(con -> {
			PreparedStatement ps = con.prepareStatement(
					"insert into " + table + " (" + String.join(",", names) + ") values (" + marks + ")",
					new String[] { "id" });
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			return ps;
		}, keyHolder);
		return keyHolder.getKey();
	}

	private Set<String> readColumns(String table) {
		return jdbcTemplate.execute((Statement st) -> {
			Set<String> result = new HashSet<>();
			DatabaseMetaData meta = st.getConnection().getMetaData();
			try (ResultSet rs = meta.getColumns(null, null, table, null)) {
				while (rs.next()) {
					// Names are lower-cased so lookups in partialSave ignore case.
					result.add(rs.getString("COLUMN_NAME").toLowerCase());
				}
			}
			return result;
		});
	}
}
