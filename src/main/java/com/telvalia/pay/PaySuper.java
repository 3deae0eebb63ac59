package com.telvalia.pay;

import org.json.JSONObject;

/**
 * 微信统一下单接口
 */
public interface PaySuper {

	/**
	 * 微信统一下单
	 */
	public String prePay(JSONObject json);

	/**
	 * 主动查询订单状态
	 */
	public String orderStatus(String value);

}
