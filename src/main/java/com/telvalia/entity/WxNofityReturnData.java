/*
 * Fields use snake_case so they match the notification's element names one for one. Every value,
 * even amounts such as total_fee and cash_fee, is a String, so any arithmetic needs parsing first.
 */
package com.telvalia.entity;

import lombok.Data;

/**
 * 微信支付 v2 的支付通知
 */
@Data
public class WxNofityReturnData {
	private String return_code;
	private String return_msg;
	private String appid;
	private String mch_id;
	private String nonce_str;
	private String sign;
	private String result_code;
	private String err_code;
	private String err_code_des;
	private String openid;
	private String is_subscribe;
	private String trade_type;
	private String trade_state;
	private String bank_type;
	/**
	 * Amount as text, in the same unit as the request's total_fee.
	 */
	private String total_fee;
	private String fee_type;
	private String cash_fee;
	private String transaction_id;
	private String out_trade_no;
	private String attach;
	private String time_end;
}
