/*
 * Places a WeChat Pay v2 H5 order by reusing Attachprepay to build and send the unified order,
 * turned into an MWEB order with scene info. The order is saved only after the API reports
 * success. The result is JSON with code 200, mweb_url and out_trade_no, or code 500 and a message.
 */
package com.telvalia.rs.h5pay;

import com.telvalia.entity.WxPaySendData;
import com.telvalia.rs.wechatpay.Attachprepay;
import com.telvalia.util.WxSign;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 微信支付 v2 H5 支付（MWEB）：统一下单、保存订单，返回 mweb_url
 */
@Component
public class H5Webpay {

	static Logger log = Logger.getLogger(H5Webpay.class);

	@Autowired
	private Attachprepay attachprepay;

	public String prePay(JSONObject json) {
		JSONObject result = new JSONObject();
		try {
			String orderType = json.optString("orderType", "燃气收费");
			// openid may be absent here, unlike in Attachprepay.prePay; the JSAPI trade type set
			// by getPaySendEntity is replaced below.
			WxPaySendData sendData = attachprepay.getPaySendEntity(json.getString("appId"), json.getString("mchId"),
					json.getString("money"), json.optString("openid", null), json.getString("attach"), json.getString("ip"),
					json.getString("wechatNotify"), WxSign.getNonceStr());
			// Overwrites the body set by getPaySendEntity with the order type, which defaults to
			// 燃气收费.
			sendData.setBody(orderType);
			sendData.setTrade_type("MWEB");
			// scene_info is sent as JSON text:
			// {"h5_info":{"type":"Wap","wap_url":h5PayUrl,"wap_name":orderType}}.
			sendData.setScene_info(new JSONObject().put("h5_info", new JSONObject().put("type", "Wap")
					.put("wap_url", json.getString("h5PayUrl")).put("wap_name", orderType)).toString());
			Map<String, String> res = Attachprepay.unifiedOrder(sendData, json.getString("key"));
			// Any result_code other than SUCCESS returns err_code_des and saves nothing.
			if (!"SUCCESS".equals(res.get("result_code"))) {
				return result.put("code", 500).put("msg", res.get("err_code_des")).toString();
			}
			attachprepay.saveOrder(sendData, orderType, json.getString("filiale"));
			result.put("code", 200).put("mweb_url", res.get("mweb_url")).put("out_trade_no", sendData.getOut_trade_no());
		} catch (Exception e) {
			// Any exception, a missing required field included, ends as code 500 with its message.
			log.debug("H5下单异常", e);
			result.put("code", 500).put("msg", e.getMessage());
		}
		return result.toString();
	}
}
