/*
 * Places and queries JSAPI payment orders with a remote payment gateway over HTTPS, using settings
 * looked up per company by the filiale value. prePay builds a flat parameter map, signs it with a
 * PFX key, posts it as JSON, and on respCode 0000 saves an order row through logicServer before
 * returning the fields a client-side payment call needs. orderStatus repeats the same
 * sign-and-post sequence against the query URL, using the order number and send time that prePay
 * generated and stored, and maps the original transaction's result to SUCCESS or FAIL fields. Both
 * methods report gateway and parsing failures inside the returned JSON string; only prePay's early
 * input checks throw to the caller.
 */
package com.telvalia.pay.xingtaibank.pingxiang;

import com.alibaba.fastjson.JSON;
import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.util.PayUtil;
import com.telvalia.utils.SSLClient;
import com.telvalia.weixin.Config;
import com.google.gson.Gson;
import com.ruim.ifsp.signature.IfspSdkSecurityAtureUtil;
import com.ruim.ifsp.signature.cert.IfspSdkConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring-managed bean so that logicServer can be injected; its only fields are the logger and
 * that service, so nothing per request is kept between calls.
 */
@Component
public class JsApiPingXiang implements PaySuper {
    private static final Logger log = LoggerFactory.getLogger(JsApiPingXiang.class);
    /**
     * Used only by prePay, to persist the order row once the gateway accepts the order.
     */
    @Autowired
    private LogicServer logicServer;

    /**
     * Reads money, openid, attach (a nested JSON object, sent as its JSON text), filiale and
     * userfilesid; with org.json a missing key among these throws before any try block and so
     * reaches the caller. Otherwise returns a JSON string whose code is 200, the HTTP status, the
     * gateway respCode or 500.
     */
    @Override
    public String prePay(JSONObject json) {
        String money = json.getString("money");
        String openid = json.getString("openid");
        String attach = json.getJSONObject("attach").toString();
        String filiale = json.getString("filiale");
        String userfilesid = json.getString("userfilesid");
        // An empty company code is rejected here, outside the try blocks, so the exception goes to
        // the caller instead of becoming a code 500 result.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        // Merchant ids, key and certificate paths, and URLs all come from this object; getString
        // throws on a missing key, which the outer catch turns into code 500.
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();
        try {
            String encoding = "UTF-8";
            String signMethod = wxConfig.getString("signMethod");
            String sdkAppId = wxConfig.getString("app_id");
            String txnType = "1006";
            String txnSubType = "100603";
            String aesWay = "01";
            String merId = wxConfig.getString("mer_id");
            String backEndUrl = wxConfig.getString("wechatNotify");
            // A fresh order number for each call; it is also used as merName and inside
            // txnOrderBody, and is saved as f_out_trade_no, the number orderStatus later queries
            // with.
            String txnOrderId = PayUtil.getOutTradeNo();
            // This exact string is saved as f_send_time and must come back unchanged as
            // origTxnOrderTime when the order is queried.
            String txnOrderTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String txnSecOrderInfoList = attach;
            String txnAccType = "02";
            String accNo = openid;
            String txnSubOpenid = openid;
            // The same converted amount is sent to the gateway and saved as f_total_fee.
            String txnAmt = String.valueOf(PayUtil.yuan2FenInt(money));
            String txnCcyType = "156";
            String merName = txnOrderId;
            String txnOrderBody = wxConfig.getString("body") + txnOrderId;
            String secMerAppId = wxConfig.getString("appId");
            // Every field must be in the map before RSASigndata runs, because the signer works on
            // this map and stores the signature back into it.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("encoding", encoding);
            map.put("signMethod", signMethod);
            map.put("sdkAppId", sdkAppId);
            map.put("txnType", txnType);
            map.put("txnSubType", txnSubType);
            map.put("txnAccType", txnAccType);
            map.put("txnCcyType", txnCcyType);
            map.put("aesWay", aesWay);
            map.put("merId", merId);
            map.put("backEndUrl", backEndUrl);
            map.put("txnOrderId", txnOrderId);
            map.put("txnOrderTime", txnOrderTime);
            map.put("accNo", accNo);
            map.put("secMerAppId", secMerAppId);
            map.put("txnOrderBody", txnOrderBody);
            map.put("txnAmt", txnAmt);
            map.put("txnSubOpenid", txnSubOpenid);
            map.put("merExtInfo", userfilesid);
            map.put("merName", merName);
            map.put("txnSecOrderInfoList", txnSecOrderInfoList);//分账信息
            Gson gson = new Gson();

            String crePath = wxConfig.getString("crePath");//证书目录下cer
            String pfxPath = wxConfig.getString("pfxPath");//SSL目录下pfx格式的文件路径
            String pfxPassWord = wxConfig.getString("pfxPassWord");
            // Any failure from signing through response parsing becomes code 500 with the
            // exception message; the outer catch only covers the configuration reads above.
            try {
                //加签
                boolean rsaSigndata = IfspSdkSecurityAtureUtil.RSASigndata(map, pfxPath, pfxPassWord);
                log.debug("rsaSigndata:" + rsaSigndata);
                String signature = (String) map.get(IfspSdkConstants.param_signature);
                log.debug("signature:" + signature);
                // 验签
                String requestMsg = JSON.toJSON(map).toString();
                Map respMsg = JSON.parseObject(requestMsg, Map.class);
                boolean rsaValidata = IfspSdkSecurityAtureUtil.RSAValidata(respMsg, crePath);
                log.debug("rsaValidata:" + rsaValidata);
                // Gson serialises the signed map, signature included, into the request body.
                JSONObject jsonParams = new JSONObject(gson.toJson(map));
                HttpClient httpclient = new SSLClient();
                // 创建Post请求
                String PrePayUrl = wxConfig.getString("PrePayUrl");
                log.debug("邢台银行下单地址: {},下单参数: {}", PrePayUrl, jsonParams);
                HttpPost postRequest = new HttpPost(PrePayUrl);
                postRequest.setEntity(new StringEntity(jsonParams.toString(), "UTF-8"));
                // 发送请求
                HttpResponse httpResponse = httpclient.execute(postRequest);
                log.debug("httpResponse====>" + httpResponse.getStatusLine());
                //判断是否下单成功
                int StatusCode = httpResponse.getStatusLine().getStatusCode();
                // A non-200 status returns that HTTP status as code, and no order row is saved.
                if (StatusCode != 200) {
                    log.debug("邢台银行服务平台连接错误，错误代码:" + StatusCode);
                    result.put("code", StatusCode);
                    result.put("error", "邢台银行服务平台连接错误，错误代码:" + StatusCode);
                    return result.toString();
                }
                //获取返回结果
                HttpEntity entity = httpResponse.getEntity();
                String rs = EntityUtils.toString(entity, "UTF-8");
                log.debug("同步返回结果：" + rs);
                JSONObject responseJson = new JSONObject(rs);
                log.debug("邢台银行下单返回结果：" + responseJson);
                // respCode is compared with the string "0000", so a numeric respCode would not
                // match and would take the failure branch.
                if (("0000").equals(responseJson.get("respCode"))) {
                    //入库
                    JSONObject saveOrder = new JSONObject();
                    saveOrder.put("f_out_trade_no", txnOrderId);
                    saveOrder.put("f_attach", attach);
                    saveOrder.put("f_openid", openid);
                    saveOrder.put("f_order_state", "已下单");
                    saveOrder.put("f_order_type", "燃气收费");
                    saveOrder.put("flag", "JsApiPingXiang");
                    saveOrder.put("f_trade_type", "JSAPI");
                    saveOrder.put("f_filiale", filiale);
                    saveOrder.put("f_total_fee", txnAmt);
                    saveOrder.put("f_send_time", txnOrderTime);
                    saveOrder.put("f_userfiles_id", userfilesid);
                    JSONObject clientConfig = Config.getClientConfig(filiale);
                    saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                    // The order row is saved before respData is read. If the pay fields cannot be
                    // parsed afterwards, the row stays as 已下单 and the caller gets code 500.
                    logicServer.run("savewxreturnxml", saveOrder);
                    result.put("code", 200);
                    result.put("msg", "SUCCESS");
                    result.put("f_out_trade_no", txnOrderId);

                    // Converting respData to text and parsing it again accepts it either as a
                    // nested object or as JSON text; a missing pay field throws and lands in the
                    // catch as code 500.
                    JSONObject payInfo = new JSONObject(responseJson.get("respData").toString());
                    result.put("appId", payInfo.getString("appId"));
                    result.put("timeStamp", payInfo.getString("timeStamp"));
                    result.put("signType", payInfo.getString("signType"));
                    result.put("package", payInfo.getString("package"));
                    result.put("nonceStr", payInfo.getString("nonceStr"));
                    result.put("paySign", payInfo.getString("paySign"));
                } else {
                    //下单不成功
                    result.put("code", responseJson.get("respCode"));
                    result.put("error", "下单失败，失败原因:" + responseJson.get("respMsg").toString());
                }
            } catch (Exception e) {
                log.debug("下单异常，异常内容：" + e.getMessage());
                result.put("code", 500);
                result.put("error", "下单异常，异常内容：" + e.getMessage());
            }
        } catch (Exception e) {
            log.debug("邢台银行下单异常错误", e);
            result.put("code", 500);
            result.put("error", "下单异常，异常内容：" + e.getMessage());
        }
        return result.toString();
    }


    /**
     * value is a JSON string with f_filiale, out_trade_no, f_send_time and f_total_fee; every
     * failure, including malformed input or a missing key, is caught and reported in the returned
     * JSON.
     */
    @Override
    public String orderStatus(String value) {
        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            //取出公司对应配置信息
            String filiale = jsonObject.getString("f_filiale");
            JSONObject wxConfig = Config.getConfig(filiale);
            String encoding = "UTF-8";
            String signMethod = wxConfig.getString("signMethod");
            String sdkAppId = wxConfig.getString("app_id");
            String txnType = "1009";
            String txnSubType = "100900";
            String merId = wxConfig.getString("mer_id");
            // Sent as origTxnOrderId and origTxnOrderTime, so these must be the txnOrderId and
            // txnOrderTime that prePay sent and saved.
            String origTxnOrderId = jsonObject.getString("out_trade_no");//订单号
            String origTxnOrderTime = jsonObject.getString("f_send_time");//订单时间
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("encoding", encoding);
            map.put("signMethod", signMethod);
            map.put("sdkAppId", sdkAppId);
            map.put("txnType", txnType);
            map.put("txnSubType", txnSubType);
            map.put("merId", merId);
            map.put("origTxnOrderId", origTxnOrderId);
            map.put("origTxnOrderTime", origTxnOrderTime);
            Gson gson = new Gson();

            String crePath = wxConfig.getString("crePath");//证书目录下cer
            String pfxPath = wxConfig.getString("pfxPath");//SSL目录下pfx格式的文件路径
            String pfxPassWord = wxConfig.getString("pfxPassWord");
            //加签
            boolean rsaSigndata = IfspSdkSecurityAtureUtil.RSASigndata(map, pfxPath, pfxPassWord);
            log.debug("rsaSigndata:" + rsaSigndata);
            String signature = (String) map.get(IfspSdkConstants.param_signature);
            log.debug("signature:" + signature);
            // 验签
            String requestMsg = JSON.toJSON(map).toString();
            Map respMsg = JSON.parseObject(requestMsg, Map.class);
            boolean rsaValidata = IfspSdkSecurityAtureUtil.RSAValidata(respMsg, crePath);
            log.debug("rsaValidata:" + rsaValidata);

            JSONObject jsonParams = new JSONObject(gson.toJson(map));
            HttpClient httpclient = new SSLClient();
            // 创建Post请求
            String queryUrl = wxConfig.getString("queryUrl");
            log.debug("邢台银行查询地址: {},查询参数: {}", queryUrl, jsonParams);
            HttpPost postRequest = new HttpPost(queryUrl);
            postRequest.setEntity(new StringEntity(jsonParams.toString(), "UTF-8"));
            // 发送请求
            HttpResponse httpResponse = httpclient.execute(postRequest);
            log.debug("httpResponse====>" + httpResponse.getStatusLine());
            //判断是否查询成功
            int StatusCode = httpResponse.getStatusLine().getStatusCode();
            // As in prePay, a non-200 status is returned as code, with none of the result_code or
            // trade_state keys set.
            if (StatusCode != 200) {
                log.debug("邢台银行服务平台连接错误，错误代码:" + StatusCode);
                result.put("code", StatusCode);
                result.put("error", "邢台银行服务平台连接错误，错误代码:" + StatusCode);
                return result.toString();
            }
            //获取返回结果
            HttpEntity entity = httpResponse.getEntity();
            String rs = EntityUtils.toString(entity, "UTF-8");
            log.debug("同步返回结果：" + rs);
            JSONObject responseJson = new JSONObject(rs);
            log.debug("邢台银行查询返回结果：" + responseJson);
            // Two levels are checked: respCode says the query itself worked, origRespCode says
            // whether the original payment succeeded.
            if (("0000").equals(responseJson.get("respCode"))) {
                //判断订单原结果
                if (("0000").equals(responseJson.get("origRespCode"))) {//原基础交易成功
                    result.put("result_code", "SUCCESS");
                    result.put("trade_state", "SUCCESS");
                    result.put("transaction_id", responseJson.get("origRespTxnSsn"));
                    result.put("time_end", responseJson.get("origTxnOrderTime"));//返回原交易时间
                    // total_fee echoes the caller's f_total_fee, not an amount taken from the
                    // response.
                    result.put("total_fee", jsonObject.get("f_total_fee"));
                } else {
                    result.put("result_code", "FAIL");
                    // opt yields null for a missing origRespMsg, and org.json's put with a null
                    // value removes the key, so return_msg may be absent.
                    result.put("return_msg", responseJson.opt("origRespMsg"));
                    log.debug("订单状态不等于已支付：" + responseJson.get("origRespCode"));
                }
            } else {
                result.put("result_code", "FAIL");
                // return_msg carries the query's respCode here, while respMsg goes only to the
                // log.
                result.put("return_msg", responseJson.get("respCode"));
                log.debug("查询订单异常：" + responseJson.get("respMsg"));
            }
        } catch (Exception e) {
            // This path sets only trade_state FAIL and no result_code, whereas the FAIL branches
            // above set result_code without trade_state, so callers must check both keys.
            result.put("trade_state", "FAIL");
            log.debug("邢台银行查询订单异常：" + e);
        }
        return result.toString();
    }
}
