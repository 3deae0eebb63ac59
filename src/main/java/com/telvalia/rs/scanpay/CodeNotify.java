/*
 * Handles a scan-pay result. Results that are not successful return FAIL at once. Otherwise
 * PayFee.xml turns the notice into JSON, and the stored order matched by out_trade_no supplies its
 * id, plus its attach when the notice has none. WxPayment.pay then books it, and its return value
 * is passed back.
 */
package com.telvalia.rs.scanpay;

import com.telvalia.entity.WxNofityReturnData;
import com.telvalia.rs.wechatpay.PayFee;
import com.telvalia.rs.wechatpay.WxPayment;
import com.telvalia.sql.SqlServer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 扫码支付的支付结果：找到订单，按燃气缴费记账
 */
@Component
public class CodeNotify {

	static Logger log = Logger.getLogger(CodeNotify.class);

	@Autowired
	private SqlServer sqlServer;

	@Autowired
	private WxPayment wxPayment;

	public String CodeNotifypay(WxNofityReturnData reData) {
		// trade_state is checked only when present, so a notice without it passes on result_code
		// alone.
		if (!"SUCCESS".equals(reData.getResult_code())
				|| reData.getTrade_state() != null && !"SUCCESS".equals(reData.getTrade_state())) {
			log.debug("扫码支付未成功:" + reData);
			return "FAIL";
		}
		JSONObject data = PayFee.xml(reData);
		JSONArray rows = sqlServer.query("select id, f_attach from t_weixinreturnxml where f_out_trade_no = ?",
				reData.getOut_trade_no());
		// When no stored order matches, the data goes to pay without an id; if several match, the
		// first row is used.
		if (rows.length() > 0) {
			data.put("id", rows.getJSONObject(0).get("id"));
			if (reData.getAttach() == null) {
				data.put("f_attach", rows.getJSONObject(0).get("f_attach"));
			}
		}
		return wxPayment.pay(data.toString());
	}
}
