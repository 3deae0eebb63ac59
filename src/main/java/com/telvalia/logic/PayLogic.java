/*
 * Saves WeChat order rows and books fee records against them in t_sellinggas. order() finds the
 * parent order by id, else by f_out_trade_no, and throws when none exists. hasValue treats
 * missing, JSON null and empty values alike. bookFee saves the fee and then marks the order paid.
 */
package com.telvalia.logic;

import com.telvalia.entity.EntityServer;
import com.telvalia.sql.SqlServer;

import java.math.BigDecimal;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 支付的业务逻辑：保存订单，按订单记一次收费
 */
@Component
public class PayLogic {

	@Autowired
	private EntityServer entityServer;

	@Autowired
	private SqlServer sqlServer;

	/**
	 * 保存订单：按 id，其次按 f_out_trade_no 更新，否则新增；返回 {"id": "<id>"}
	 */
	public JSONObject saveOrder(JSONObject data) {
		// Works on a copy so the caller's object is not changed.
		JSONObject row = new JSONObject(data.toString());
		if (!hasValue(row, "id")) {
			// A blank id is dropped so only an id looked up by trade number can make this an
			// update.
			row.remove("id");
			if (hasValue(row, "f_out_trade_no")) {
				JSONArray found = sqlServer.query("select id from t_weixinreturnxml where f_out_trade_no = ?", row.getString("f_out_trade_no"));
				// With several orders sharing a trade number, the first row returned is updated.
				if (found.length() > 0) {
					row.put("id", found.getJSONObject(0).get("id"));
				}
			}
		}
		// The id is returned as a string whether the database gave back a number or the id that
		// was passed in.
		return new JSONObject().put("id", String.valueOf(entityServer.partialSave("t_weixinreturnxml", row)));
	}

	/**
	 * 该订单已记的收费的 id，未记时为空串
	 */
	public String bookedFee(JSONObject data, String... feeTypes) {
		JSONObject order = order(data);
		// For two fee types this gives ?,?, and args becomes the trade number followed by both
		// types in order.
		String marks = String.join(",", Collections.nCopies(feeTypes.length, "?"));
		Object[] args = new Object[feeTypes.length + 1];
		args[0] = order.get("f_out_trade_no");
		System.arraycopy(feeTypes, 0, args, 1, feeTypes.length);
		JSONArray rows = sqlServer.query("select id from t_sellinggas where f_out_trade_no = ? and f_state = '有效' and f_fee_type in ("
				+ marks + ")", args);
		// Only the first matching fee is reported; no match gives an empty string.
		return rows.length() == 0 ? "" : String.valueOf(rows.getJSONObject(0).get("id"));
	}

	/**
	 * 记收费（金额由分转为元），订单改为已支付；返回 {"id": "<收费id>"}
	 */
	public JSONObject bookFee(JSONObject data, String feeType) {
		JSONObject order = order(data);
		JSONObject fee = new JSONObject();
		// Values in data override the ones stored on the order; blank ones fall back to the order.
		fee.put("f_userfiles_id", hasValue(data, "f_userfiles_id") ? data.get("f_userfiles_id") : order.opt("f_userfiles_id"));
		Object totalFee = hasValue(data, "f_total_fee") ? data.get("f_total_fee") : order.get("f_total_fee");
		// Going through a String handles both numbers and numeric text: 1234 becomes 12.34. Text
		// that is not numeric throws NumberFormatException.
		fee.put("f_collection", new BigDecimal(String.valueOf(totalFee)).movePointLeft(2));
		fee.put("f_transaction_id", hasValue(data, "f_transaction_id") ? data.get("f_transaction_id") : order.opt("f_transaction_id"));
		fee.put("f_out_trade_no", order.get("f_out_trade_no"));
		fee.put("f_fee_type", feeType);
		fee.put("f_payment", "微信支付");
		fee.put("f_operate_date", data.opt("f_operate_date"));
		fee.put("f_state", "有效");
		fee.put("f_charge_state", "有效");
		fee.put("f_orgid", order.opt("f_orgid"));
		// Filled from f_orgid, the same source as f_orgid.
		fee.put("f_filialeids", order.opt("f_orgid"));
		fee.put("f_filiale", order.opt("f_filiale"));
		Object id = entityServer.partialSave("t_sellinggas", fee);
		// Runs after the fee insert, so a failed insert leaves the order state unchanged.
		sqlServer.runSQL("update t_weixinreturnxml set f_order_state = '已支付' where id = ?", order.get("id"));
		return new JSONObject().put("id", String.valueOf(id));
	}

	/**
	 * 保存一条银行对账记录，同一交易号不重复保存；返回记录 id
	 */
	public Object saveBankPayment(JSONObject record) {
		// getString throws if f_trade_number is missing. A record already saved returns its
		// existing id instead of a new row.
		JSONArray saved = sqlServer.query("select id from t_bank_payment where f_trade_number = ?", record.getString("f_trade_number"));
		if (saved.length() > 0) {
			return saved.getJSONObject(0).get("id");
		}
		// Saves a copy stamped f_state 有效, leaving the caller's record untouched.
		return entityServer.partialSave("t_bank_payment", new JSONObject(record.toString()).put("f_state", "有效"));
	}

	/**
	 * 数据所属的订单：按 id，其次按 f_out_trade_no
	 */
	private JSONObject order(JSONObject data) {
		// A usable id wins; otherwise a missing f_out_trade_no is searched as an empty string.
		JSONArray rows = hasValue(data, "id")
				? sqlServer.query("select * from t_weixinreturnxml where id = ?", data.get("id"))
				: sqlServer.query("select * from t_weixinreturnxml where f_out_trade_no = ?", data.optString("f_out_trade_no"));
		if (rows.length() == 0) {
			throw new RuntimeException("订单不存在: " + data.opt("id") + " " + data.opt("f_out_trade_no"));
		}
		return rows.getJSONObject(0);
	}

	private static boolean hasValue(JSONObject json, String key) {
		// A value of 0 or false counts as present; only a missing key, JSON null or an empty
		// string does not.
		return json.has(key) && !JSONObject.NULL.equals(json.get(key)) && !"".equals(json.get(key).toString());
	}
}
