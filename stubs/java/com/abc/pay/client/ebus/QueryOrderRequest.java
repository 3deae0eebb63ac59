package com.abc.pay.client.ebus;

import com.abc.pay.client.TrxRequest;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 替代实现（stubs/）：农行 SDK 的订单查询请求，只有被调用的成员。
 */
public class QueryOrderRequest extends TrxRequest {

	public LinkedHashMap<String, String> queryRequest = new LinkedHashMap<>();

	@Override
	protected String trxType() {
		return "QueryOrderReq";
	}

	@Override
	protected JSONObject trxRequest() {
		return new JSONObject(queryRequest);
	}
}
