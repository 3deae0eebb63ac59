/*
 * Request body for a payment, serialised to JSON through toString.
 */
package com.telvalia.entity;

import org.json.JSONObject;

import lombok.Data;

/**
 * 银联开放平台的请求报文，toString 为签名并发送的 JSON
 */
@Data
public class PayBodyEntity {
	private String requestTimestamp;
	private String merOrderId;
	private String mid;
	private String tid;
	private String instMid;
	private String totalAmount;

	@Override
	public String toString() {
		// The bean constructor turns the getters made by @Data into keys, such as merOrderId, and
		// leaves out fields that are null.
		return new JSONObject(this).toString();
	}
}
