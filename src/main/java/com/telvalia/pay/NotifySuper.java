/*
 * Contract for handling a successful payment notification given as a JSON object, returning a
 * string reply.
 */
package com.telvalia.pay;

import org.json.JSONObject;

public interface NotifySuper {

	/**
	 * 成功通知
	 */
	public String notifySuccess(JSONObject result);

}
