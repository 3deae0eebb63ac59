package com.abc.pay.client.ebus;

import com.abc.pay.client.TrxRequest;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 替代实现（stubs/）：农行 SDK 的统一支付请求（公众号 JSAPI），只有被调用的成员。
 */
public class UnifiedPaymentRequest extends TrxRequest {

	public LinkedHashMap<String, String> dicOrder = new LinkedHashMap<>();
	@SuppressWarnings("rawtypes")
	public LinkedHashMap<Integer, LinkedHashMap> orderitems = new LinkedHashMap<>();
	public LinkedHashMap<String, String> dicRequest = new LinkedHashMap<>();

	@Override
	protected String trxType() {
		return "UnifiedPaymentReq";
	}

	@Override
	protected JSONObject trxRequest() {
		return new JSONObject(dicRequest).put("Order", new JSONObject(dicOrder).put("OrderItems", new JSONObject(orderitems)));
	}
}
