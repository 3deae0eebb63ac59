/*
 * Unified order request whose snake_case field names match the element names sent in the request.
 */
package com.telvalia.entity;

import lombok.Data;

/**
 * 微信支付 v2 统一下单的请求
 */
@Data
public class WxPaySendData {
	private String appid;
	private String mch_id;
	private String nonce_str;
	private String body;
	private String attach;
	private String out_trade_no;
	// 金额（分）
	private Integer total_fee;
	private String spbill_create_ip;
	private String notify_url;
	private String trade_type;
	private String openid;
	private String scene_info;
}
