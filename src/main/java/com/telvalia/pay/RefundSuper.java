package com.telvalia.pay;

import org.json.JSONObject;

/**
 * 发起退款统一接口
 */
public interface RefundSuper {

	/**
	 * 微信申请退款接口
	 */
	String refund(JSONObject json);

	/**
	 * 微信退款订单查询接口
	 */
	String refundOrderStatus(String orderNo);

	/**
	 * 查询对账日记文件
	 */
	JSONObject getRecordFile(JSONObject json);

}
