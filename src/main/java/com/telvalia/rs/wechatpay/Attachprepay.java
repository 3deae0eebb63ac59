/*
 * Places JSAPI payments through the WeChat Pay v2 API and queries them. prePay builds the order
 * bean with getPaySendEntity, then signs and posts it with unifiedOrder. Only after a SUCCESS
 * result does it record the order through saveOrder and return a second signed parameter set for
 * the JS-SDK payment. Both public entry points catch any Exception and answer with a JSON error
 * instead of throwing.
 */
package com.telvalia.rs.wechatpay;

import com.google.gson.Gson;
import com.telvalia.entity.WxPaySendData;
import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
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
 * 微信支付 v2 公众号支付（JSAPI）：统一下单、保存订单、返回 JS-SDK 支付参数；查询订单
 */
@Component
public class Attachprepay implements PaySuper {

    static Logger log = Logger.getLogger(Attachprepay.class);

    @Autowired
    private LogicServer logicServer;

    @Override
    public String prePay(JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            // key signs both the order request and the JS-SDK parameters returned below.
            String key = json.getString("key");
            // orderType defaults to 燃气收费 and becomes both the order body and f_order_type.
            String orderType = json.optString("orderType", "燃气收费");
            // The last argument fills outTradeNo, so the merchant trade number is a fresh nonce
            // string, which is also returned to the caller as outTradeNo.
            WxPaySendData sendData = getPaySendEntity(json.getString("appId"), json.getString("mchId"), json.getString("money"),
                    json.getString("openid"), json.getString("attach"), json.getString("ip"), json.getString("wechatNotify"),
                    WxSign.getNonceStr());
            // Replaces the fixed body that getPaySendEntity sets.
            sendData.setBody(orderType);
            Map<String, String> res = unifiedOrder(sendData, key);
            // Only result_code is checked, so a missing result_code also counts as failure; if
            // err_code_des is absent, putting null leaves msg out.
            if (!"SUCCESS".equals(res.get("result_code"))) {
                return result.put("code", 500).put("msg", res.get("err_code_des")).toString();
            }
            // The order row is written only after WeChat accepts the order; if saving throws, the
            // catch answers 500 and prepay_id is never returned.
            saveOrder(sendData, orderType, json.getString("filiale"));
            // A new timestamp and nonce are made for the JS-SDK signature, separate from the
            // order's own nonce.
            String timeStamp = WxSign.getTimeStamp();
            String nonceStr = WxSign.getNonceStr();
            String pg = "prepay_id=" + res.get("prepay_id");
            // Keys use the JS-SDK casing (appId, timeStamp, nonceStr, package, signType), and the
            // TreeMap keeps them sorted.
            SortedMap<Object, Object> params = new TreeMap<>();
            params.put("appId", sendData.getAppid());
            params.put("timeStamp", timeStamp);
            params.put("nonceStr", nonceStr);
            params.put("package", pg);
            params.put("signType", "MD5");
            result.put("code", 200);
            result.put("timeStamp", timeStamp);
            result.put("nonceStr", nonceStr);
            // This signature covers the five params entries, not the fields of result.
            result.put("sign", WxSign.createSign(params, key));
            result.put("signType", "MD5");
            result.put("pg", pg);
            result.put("outTradeNo", sendData.getOut_trade_no());
            result.put("appId", sendData.getAppid());
        } catch (Exception e) {
            // Logged at debug level only; the exception message goes back as msg.
            log.debug("微信下单异常", e);
            result.put("code", 500).put("msg", e.getMessage());
        }
        return result.toString();
    }

    /**
     * 统一下单请求（JSAPI），金额由元转为分
     */
    public WxPaySendData getPaySendEntity(String appId, String mchId, String money, String openid, String attach,
            String ip, String notifyUrl, String outTradeNo) {
        WxPaySendData data = new WxPaySendData();
        data.setAppid(appId);
        data.setMch_id(mchId);
        // The order gets its own nonce, distinct from the outTradeNo passed in.
        data.setNonce_str(WxSign.getNonceStr());
        data.setBody("燃气收费");
        data.setAttach(attach);
        data.setOut_trade_no(outTradeNo);
        // Converts yuan to fen through PayUtil; for example, "12.50" becomes 1250.
        data.setTotal_fee(PayUtil.yuan2FenInt(money));
        data.setSpbill_create_ip(ip);
        data.setNotify_url(notifyUrl);
        // JSAPI orders need the payer's openid, which is set below.
        data.setTrade_type("JSAPI");
        data.setOpenid(openid);
        return data;
    }

    /**
     * 签名并发出统一下单，返回应答
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> unifiedOrder(WxPaySendData data, String key) throws Exception {
        // The Gson round trip turns the bean into a map of its non-null fields; Gson reads numbers
        // into a raw Map as Double, such as 100.0.
        SortedMap<Object, Object> params = new TreeMap<>(new Gson().fromJson(new Gson().toJson(data), Map.class));
        // Puts total_fee back from the bean so the signed text and the XML carry the value as the
        // bean holds it, not the Double.
        params.put("total_fee", data.getTotal_fee());
        // sign is computed before it is added, so it covers every other field.
        params.put("sign", WxSign.createSign(params, key));
        // Posts the XML with a 60000 ms timeout.
        String returnXml = HttpUtil.post("https://api.mch.weixin.qq.com/pay/unifiedorder", XmlUtils.getRequestXml(params), 60000);
        log.debug("统一下单返回:" + returnXml);
        // The reply map is returned as is; prePay is what inspects result_code.
        return WXPayUtil.processResponseXml(returnXml);
    }

    /**
     * 保存已下单的订单
     */
    public void saveOrder(WxPaySendData data, String orderType, String filiale) {
        JSONObject saveOrder = new JSONObject();
        saveOrder.put("f_out_trade_no", data.getOut_trade_no());
        saveOrder.put("f_attach", data.getAttach());
        saveOrder.put("f_openid", data.getOpenid());
        // Stored as a string of fen.
        saveOrder.put("f_total_fee", String.valueOf(data.getTotal_fee()));
        saveOrder.put("f_order_state", "已下单");
        saveOrder.put("f_order_type", orderType);
        saveOrder.put("flag", "Attachprepay");
        saveOrder.put("f_filiale", filiale);
        // attach must be JSON object text, or new JSONObject throws; a missing f_userfiles_id is
        // stored as an empty string.
        saveOrder.put("f_userfiles_id", new JSONObject(data.getAttach()).optString("f_userfiles_id", ""));
        saveOrder.put("f_trade_type", data.getTrade_type());
        // orgStr comes from the filiale's client configuration.
        saveOrder.put("f_orgid", Config.getClientConfig(filiale).get("orgStr"));
        logicServer.run("savewxreturnxml", saveOrder);
    }

    /**
     * 查询订单（v2 orderquery），参数 out_trade_no 与 f_filiale，返回应答的 JSON
     */
    @Override
    public String orderStatus(String value) {
        try {
            JSONObject json = new JSONObject(value);
            SortedMap<Object, Object> params = new TreeMap<>();
            // Accepts either out_trade_no or f_out_trade_no; if both are missing, the query is
            // sent with an empty string.
            params.put("out_trade_no", json.optString("out_trade_no", json.optString("f_out_trade_no")));
            // f_filiale selects the configuration given to fillRequestData; a missing f_filiale
            // throws and ends in the FAIL reply.
            WXPayUtil.fillRequestData(params, Config.getConfig(json.getString("f_filiale")));
            String returnXml = HttpUtil.post("https://api.mch.weixin.qq.com/pay/orderquery", XmlUtils.getRequestXml(params), 60000);
            return new JSONObject(WXPayUtil.processResponseXml(returnXml)).toString();
        } catch (Exception e) {
            log.debug("查询订单异常", e);
            // Errors return in the same return_code/return_msg shape as a WeChat failure, and
            // String.valueOf turns a null message into the text null.
            return new JSONObject().put("return_code", "FAIL").put("return_msg", String.valueOf(e.getMessage())).toString();
        }
    }
}
