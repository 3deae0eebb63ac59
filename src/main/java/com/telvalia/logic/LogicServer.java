/*
 * Maps string names to business functions and runs them by name. init fills the registry once
 * after injection, and run turns string or object input into a JSONObject before calling the
 * function. Each entry fixes the fee types that PayLogic should use.
 */
package com.telvalia.logic;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 业务逻辑：按名称执行，参数为 JSONObject 或 JSON 文本
 */
@Component
public class LogicServer {

	/**
	 * 逻辑名称 -> 逻辑
	 */
	private final Map<String, Function<JSONObject, Object>> logics = new HashMap<>();

	@Autowired
	private MessageLogic messageLogic;

	@Autowired
	private PayLogic payLogic;

	@Autowired
	private PushLogic pushLogic;

	/**
	 * The map is filled only here; lookups in run rely on it being complete after startup.
	 */
	@PostConstruct
	public void init() {
		// optString with a null default passes null for a missing Content, which keywordReply
		// turns into an empty object.
		logics.put("TextMessageHandler", message -> messageLogic.keywordReply(message.optString("Content", null)));
		logics.put("VoiceMessageHandler", message -> messageLogic.keywordReply(message.optString("Recognition", null)));
		logics.put("addFollowInfo", messageLogic::addFollowInfo);
		logics.put("savewxreturnxml", payLogic::saveOrder);
		// Checks two fee types at once, so either kind of booked fee counts as paid.
		logics.put("searchIsPayFee", data -> payLogic.bookedFee(data, "燃气收费", "调价补差"));
		logics.put("searchIsPayOtherFee", data -> payLogic.bookedFee(data, "其他收费"));
		logics.put("searchIsPayConstructionFee", data -> payLogic.bookedFee(data, "报装收费"));
		logics.put("payfee", data -> payLogic.bookFee(data, "燃气收费"));
		logics.put("OtherFeePay", data -> payLogic.bookFee(data, "其他收费"));
		logics.put("AdjustPay", data -> payLogic.bookFee(data, "调价补差"));
		logics.put("ConstructionPay", data -> payLogic.bookFee(data, "报装收费"));
		logics.put("saveBankPayment", payLogic::saveBankPayment);
		logics.put("weixin_temp_msg_push", pushLogic::push);
	}

	public Object run(String name, Object params) {
		Function<JSONObject, Object> logic = logics.get(name);
		if (logic == null) {
			// An unknown name fails at once, so callers never get a silent null.
			throw new RuntimeException("业务逻辑未注册！" + name);
		}
		// A JSONObject is passed through as is; anything else is parsed from its toString, so a
		// JSON string like {"id":"7"} works.
		return logic.apply(params instanceof JSONObject ? (JSONObject) params : new JSONObject(params.toString()));
	}
}
