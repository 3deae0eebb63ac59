/*
 * Places WeChat Pay v2 NATIVE orders for gas fees (qrcode) and installation fees (bzqrcode). The
 * two differ only in the order body and share nativeOrder. nativeOrder builds the request from the
 * value JSON, sends it through Attachprepay.unifiedOrder and returns code 200 with the QR content
 * in url, or code 500 with a message. Nothing is saved here, unlike the JSAPI and H5 paths.
 */
package com.telvalia.rs.scanpay;

import com.telvalia.entity.WxPaySendData;
import com.telvalia.rs.wechatpay.Attachprepay;
import com.telvalia.util.PayUtil;
import com.telvalia.util.WxSign;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 微信支付 v2 扫码支付（NATIVE）：统一下单，返回二维码内容
 */
@Component
public class CreateQRcode {

	static Logger log = Logger.getLogger(CreateQRcode.class);

	/**
	 * 燃气费扫码支付，value 含 money（元）、attach
	 */
	public JSONObject qrcode(String appId, String key, String mchId, String notifyUrl, String ip, String value) {
		return nativeOrder(appId, key, mchId, notifyUrl, ip, value, "燃气收费");
	}

	/**
	 * 报装费扫码支付
	 */
	public JSONObject bzqrcode(String appId, String key, String mchId, String wechatNotify, String ip, String value) {
		return nativeOrder(appId, key, mchId, wechatNotify, ip, value, "报装收费");
	}

	private JSONObject nativeOrder(String appId, String key, String mchId, String notifyUrl, String ip, String value, String body) {
		JSONObject result = new JSONObject();
		try {
			JSONObject json = new JSONObject(value);
			WxPaySendData sendData = new WxPaySendData();
			sendData.setAppid(appId);
			sendData.setMch_id(mchId);
			sendData.setNonce_str(WxSign.getNonceStr());
			sendData.setBody(body);
			// attach may be any JSON value and is sent as its text; when absent it is null.
			sendData.setAttach(json.has("attach") ? json.get("attach").toString() : null);
			// A fresh nonce string serves as the order number; it is returned with the result so
			// the order can be matched later.
			sendData.setOut_trade_no(WxSign.getNonceStr());
			// money may be a number or a string in yuan; the request carries fen.
			sendData.setTotal_fee(PayUtil.yuan2FenInt(json.get("money")));
			sendData.setSpbill_create_ip(ip);
			sendData.setNotify_url(notifyUrl);
			sendData.setTrade_type("NATIVE");
			Map<String, String> res = Attachprepay.unifiedOrder(sendData, key);
			if (!"SUCCESS".equals(res.get("result_code"))) {
				// A failed order returns err_code_des and leaves no trace in storage.
				return result.put("code", 500).put("msg", res.get("err_code_des"));
			}
			result.put("code", 200).put("url", res.get("code_url")).put("out_trade_no", sendData.getOut_trade_no());
		} catch (Exception e) {
			log.debug("扫码下单异常", e);
			// Exceptions, including bad value JSON, become code 500 with the message.
			result.put("code", 500).put("msg", e.getMessage());
		}
		return result;
	}
}
