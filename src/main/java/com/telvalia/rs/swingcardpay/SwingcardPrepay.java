/*
 * Charges a scanned payment code through the WeChat Pay v2 micropay API. It signs and posts the
 * request, builds one order record from the reply plus the request data, then acts on the outcome.
 * Success books the payment through WxPayment.pay. USERPAYING, SYSTEMERROR or BANKERROR saves the
 * record as 待查询 for a later query. Any other outcome saves nothing and returns 支付确认失败, as does any
 * exception. The result always carries result_msg, and out_trade_no once the call got that far.
 */
package com.telvalia.rs.swingcardpay;

import com.telvalia.logic.LogicServer;
import com.telvalia.rs.wechatpay.PayFee;
import com.telvalia.rs.wechatpay.WxPayment;
import com.telvalia.util.PayUtil;
import com.telvalia.util.WXPayUtil;
import com.telvalia.util.WxSign;
import com.telvalia.util.XmlUtils;
import com.telvalia.weixin.Config;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import cn.hutool.http.HttpUtil;

/**
 * 微信支付 v2 付款码支付（刷卡）：支付成功即记账，支付中的订单待查询（由定时器查询）
 */
@Component
public class SwingcardPrepay {

	static Logger log = Logger.getLogger(SwingcardPrepay.class);

	@Autowired
	private LogicServer logicServer;

	@Autowired
	private WxPayment wxPayment;

	/**
	 * json 含 money（元）、auth_code、filiale、attach
	 */
	public JSONObject swingcardprePay(String appId, String mchId, String ip, String key, JSONObject json) {
		JSONObject result = new JSONObject();
		try {
			String filiale = json.getString("filiale");
			// attach defaults to {} so the f_userfiles_id lookup below still parses; an attach
			// that isn't a JSON object makes that lookup throw.
			String attach = json.has("attach") ? json.get("attach").toString() : "{}";
			SortedMap<Object, Object> params = new TreeMap<>();
			params.put("body", json.optString("body", "燃气-天然气"));
			params.put("out_trade_no", WxSign.getNonceStr());
			params.put("total_fee", PayUtil.yuan2FenInt(json.get("money")));
			params.put("spbill_create_ip", ip);
			params.put("auth_code", json.getString("auth_code"));
			params.put("attach", attach);
			WXPayUtil.fillRequestData(params, new JSONObject().put("appId", appId).put("mchId", mchId).put("key", key));
			// Waits at most 10 seconds, against 60 seconds for the unified order and query calls.
			String returnXml = HttpUtil.post("https://api.mch.weixin.qq.com/pay/micropay", XmlUtils.getRequestXml(params), 10000);
			Map<String, String> res = WXPayUtil.processResponseXml(returnXml);
			String errCode = res.get("err_code");
			result.put("out_trade_no", params.get("out_trade_no"));
			// The reply fields come first, so the puts that follow override any of the same names.
			JSONObject saveOrder = PayFee.conversionSave(new JSONObject(res).toString());
			saveOrder.put("f_out_trade_no", params.get("out_trade_no"));
			saveOrder.put("f_total_fee", String.valueOf(params.get("total_fee")));
			saveOrder.put("f_attach", attach);
			saveOrder.put("f_userfiles_id", new JSONObject(attach).optString("f_userfiles_id", ""));
			saveOrder.put("f_order_type", "燃气收费");
			// Names the Attachprepay channel, whose orderStatus reads f_out_trade_no and
			// f_filiale, both stored in this record.
			saveOrder.put("flag", "Attachprepay");
			saveOrder.put("f_trade_type", "MICROPAY");
			saveOrder.put("f_filiale", filiale);
			saveOrder.put("f_orgid", Config.getClientConfig(filiale).get("orgStr"));
			if ("SUCCESS".equals(res.get("result_code"))) {
				result.put("result_msg", "支付确认成功");
				wxPayment.pay(saveOrder.toString());
			} else if (WXPayUtil.USERPAYING.equals(errCode) || WXPayUtil.SYSTEMERROR.equals(errCode)
					|| WXPayUtil.BANKERROR.equals(errCode)) {
				// These codes leave the outcome undecided, so the record is kept as 待查询 rather
				// than booked or dropped.
				result.put("result_msg", "支付结果未知").put("err_code_des", res.get("err_code_des"));
				saveOrder.put("f_order_state", "待查询");
				logicServer.run("savewxreturnxml", saveOrder);
			} else {
				// A definite failure saves nothing.
				result.put("result_msg", "支付确认失败").put("err_code_des", res.get("err_code_des"));
			}
		} catch (Exception e) {
			log.debug("付款码支付异常", e);
			// An exception after a success was set, for example in WxPayment.pay, overwrites
			// result_msg with the failure text.
			result.put("result_msg", "支付确认失败").put("err_code_des", e.getMessage());
		}
		return result;
	}
}
