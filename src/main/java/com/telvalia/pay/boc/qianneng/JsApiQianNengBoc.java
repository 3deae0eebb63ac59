/*
 * Connects the payment and refund interfaces to a bank gateway for WeChat payments: in-page
 * (JSAPI) orders, payment-code orders, QR-code orders, order queries, refunds, refund queries and
 * the daily reconciliation file. Each call looks up the company's config with
 * Config.getConfig(filiale) and wraps its fields as {"data": {...}}, with a service name and
 * merchantMsg set to the config's mchNo. It posts that JSON with HttpUtil.post and branches on the
 * integer status in the parsed reply. Only prePay stores a local order, through logicServer.
 * refund and refundOrderStatus move a t_weixinreturnxml row through its states with sqlServer.
 * Results go back as JSON strings, except from getRecordFile, which returns the JSONObject itself.
 */
package com.telvalia.pay.boc.qianneng;

import cn.hutool.http.HttpUtil;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 潜能中行微信公众号支付
 */
@Component
public class JsApiQianNengBoc implements PaySuper, RefundSuper {
    private static final Logger log = LoggerFactory.getLogger(JsApiQianNengBoc.class);

    /**
     * Used only by prePay, to store the accepted order through the savewxreturnxml logic.
     */
    @Autowired
    private LogicServer logicServer;

    /**
     * Runs the state updates on t_weixinreturnxml and t_bank_payment in refund and
     * refundOrderStatus.
     */
    @Autowired
    private SqlServer sqlServer;

    /**
     * 微信下单
     * @param json
     * 参数:
     * money:金额
     * openid:openid
     * attach:附加信息(对象)
     * filiale:公司id
     * @return
     */
    @Override
    public String prePay(JSONObject json) {
        // getString throws for a missing money, openid or filiale key, and getJSONObject throws if
        // attach is absent or not an object, so such input fails before any request is sent.
        String money = json.getString("money");
        String openid = json.getString("openid");
        // newAttach is what the gateway receives, while attach itself, untrimmed, is what gets
        // saved in the local order row.
        String newAttach = json.getJSONObject("attach").toString();
        JSONObject attach = json.getJSONObject("attach");
        JSONObject newAttachParam = new JSONObject();
        // 处理附加字段
        log.debug("下单attach=" + attach);
        // For siteOtherFee payments the gateway copy is cut down to two fields:
        // {"f_type":"siteOtherFee","f_userfiles_id":"12","money":"3.50","x":1} becomes
        // {"f_userfiles_id":"12","money":"3.50"}, and a missing field becomes an empty string. Any
        // other f_type, or none, sends the full attach.
        if(attach.has("f_type") && "siteOtherFee".equals(attach.getString("f_type"))) {
            newAttachParam.put("f_userfiles_id", attach.optString("f_userfiles_id", ""));
            newAttachParam.put("money", attach.optString("money", ""));
            newAttach = newAttachParam.toString();
        }
        String filiale = json.getString("filiale");
        String userfilesid = json.optString("userfilesid", "");
        // orderType defaults to 燃气收费 and also builds body: orderType 燃气收费 with userfilesid 12
        // gives body 燃气收费-12, and with no userfilesid the body ends in a bare hyphen.
        String orderType = json.optString("orderType", "燃气收费");

        // A missing filiale already throws from getString, so this check only catches an empty
        // one. It runs before the try, so the caller receives the exception.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();
        // Errors in here, including the RuntimeException thrown by the inner catch, are only
        // logged by the outer catch. prePay then returns whatever result holds, for example an
        // empty object if a config key is missing.
        try {
            String service = "wxJsPay";
            String mchNo = wxConfig.getString("mchNo");
            String appid = wxConfig.getString("appId");
            // 生成订单号
            String outTradeNo = PayUtil.getOrderNoByNumber();
            String tradeType = "wechat_jsapi";
            String body = orderType + "-" + userfilesid;
            String detail = orderType;
            // The amount goes through PayUtil.yuan2FenInt here and again for f_total_fee, so the
            // sent and the stored totals come from the same conversion.
            String totalAmount = String.valueOf(PayUtil.yuan2FenInt(money));
            String notifyUrl = wxConfig.getString("wechatNotify");

            //请求参数
            JSONObject bodyParam = new JSONObject();
            bodyParam.put("service", service);
            bodyParam.put("merchantMsg", mchNo);
            // Optional gateway fields are sent as empty strings rather than left out.
            bodyParam.put("storeNo", "");
            bodyParam.put("outTradeNo", outTradeNo);
            bodyParam.put("tradeType", tradeType);
            bodyParam.put("body", body);
            bodyParam.put("f_attach", newAttach);
            bodyParam.put("currency", "");
            bodyParam.put("buyerId", openid);
            bodyParam.put("deviceInfo", "");
            bodyParam.put("clientIp", "");
            bodyParam.put("limitCredit", "");
            bodyParam.put("startTime", "");
            bodyParam.put("expireTime", "");
            bodyParam.put("fixBuyer", "");
            bodyParam.put("buyerName", "");
            bodyParam.put("buyerMobile", "");
            bodyParam.put("buyerCertType", "");
            bodyParam.put("buyerCertNo", "");
            bodyParam.put("detail", detail);
            bodyParam.put("pay_source", "微信");
            bodyParam.put("totalAmount", totalAmount);
            bodyParam.put("notifyUrl", notifyUrl);
            bodyParam.put("wxAppid", appid);
            JSONObject dataParam = new JSONObject();
            // Every request in this class nests its fields under a single data key.
            dataParam.put("data", bodyParam);

            String PayUrl = wxConfig.getString("PayUrl");
            log.debug("潜能中行下单地址: {},下单bogy参数: {}", PayUrl, dataParam);
            try {
                // 向中行请求
                String res = HttpUtil.post(PayUrl, dataParam.toString());
                log.debug("请求结果：" + res);
                // Only status 200 saves the order and returns the payment fields. Any other status
                // returns that code and the gateway msg, and a reply that is not JSON or lacks
                // status goes to the catch below.
                JSONObject responseJson = new JSONObject(res);
                // 状态码
                if (responseJson.getInt("status") == 200) {
                    // 保存订单
                    JSONObject saveOrder = new JSONObject();
                    // The order row is written only after the gateway accepted the order, with
                    // state 已下单 and a flag naming this class. The gateway's tradeNo is stored next
                    // to the local outTradeNo.
                    saveOrder.put("f_out_trade_no", outTradeNo);
                    saveOrder.put("f_attach", attach);
                    saveOrder.put("f_openid", openid);
                    saveOrder.put("f_order_state", "已下单");
                    saveOrder.put("f_order_type", orderType);
                    saveOrder.put("flag", "JsApiQianNengBoc");
                    saveOrder.put("f_trade_type", "JSAPI");
                    JSONObject resultBody = responseJson.getJSONObject("body");
                    saveOrder.put("tradeNo", resultBody.getString("tradeNo"));
                    saveOrder.put("f_filiale", filiale);
                    saveOrder.put("f_total_fee", String.valueOf(PayUtil.yuan2FenInt(money)));
                    saveOrder.put("f_userfiles_id", userfilesid);
                    // 获取公司的机构
                    JSONObject client_config = Config.getClientConfig(filiale);
                    // f_orgid comes from the company's client config value orgStr, not from the
                    // payment config.
                    saveOrder.put("f_orgid", client_config.get("orgStr"));

                    // If saving throws, the lines below are skipped and the caller gets the catch
                    // path's result_msg and err_msg instead of the payment fields, even though the
                    // gateway already holds the order.
                    logicServer.run("savewxreturnxml", saveOrder);
                    result.put("code", 200);
                    result.put("msg", "SUCCESS");
                    result.put("out_trade_no", outTradeNo);
                    // 下单成功，返回前端信息
                    result.put("tradeNo", resultBody.getString("tradeNo"));
                    result.put("Message", resultBody.getString("Message"));
                    // prepayId and payInfo are handed back to the caller. A missing key in the
                    // reply throws here and leaves result only partly filled.
                    result.put("prepayId", resultBody.getString("prepayId"));
                    result.put("payInfo", resultBody.getString("payInfo"));
                } else {
                    // 下单失败
                    result.put("code", responseJson.getInt("status"));
                    // msg is read with get().toString(), so any JSON type is accepted, but a
                    // missing msg throws into the catch.
                    result.put("error", "下单失败，失败原因:" + responseJson.get("msg").toString());
                }
            } catch (Exception e) {
                // The catch records the error in result and then throws. The outer catch swallows
                // that exception, so the recorded fields are what the caller receives.
                log.debug("请求响应错误");
                result.put("result_msg", "请求响应错误");
                result.put("err_msg", e.getMessage());
                throw new RuntimeException("下单请求潜能中行未正常响应");
            }

        } catch (Exception e) {
            log.debug("潜能中行下单异常错误", e);
        }
        return result.toString();
    }


    /**
     * 付款码下单
     * @param json
     * 参数 money,auth_code,filiale,attach
     * @return
     */
    public String microPay(JSONObject json) {
        // Charges a payment code scanned from the payer (auth_code). Unlike prePay it sends no
        // notify URL and reads the outcome straight from the reply.
        log.debug("潜能中行收到付款码下单支付请求:{}", json);
        String money = json.getString("money");
        String filiale = json.getString("filiale");
        // 用户缴费id
        String userFilesId = json.optString("f_userfiles_id", "");
        String newAttach = json.getJSONObject("attach").toString();
        JSONObject attach = json.getJSONObject("attach");
        JSONObject newAttachParam = new JSONObject();
        // 处理附加字段
        log.debug("下单attach=" + attach);
        // Same siteOtherFee trimming as in prePay.
        if(attach.has("f_type") && "siteOtherFee".equals(attach.getString("f_type"))) {
            newAttachParam.put("f_userfiles_id", attach.optString("f_userfiles_id", ""));
            newAttachParam.put("money", attach.optString("money", ""));
            newAttach = newAttachParam.toString();
        }
        // body defaults to 燃气-天然气 and is sent as both body and detail.
        String body = json.optString("body", "燃气-天然气");
        String authCode = json.getString("auth_code");
        String orderType = json.optString("orderType", "燃气收费");

        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        // Both config lookups sit outside the try, so a failure there reaches the caller as an
        // exception.
        JSONObject wxConfig = Config.getConfig(filiale);
        // 获取公司配置
        JSONObject client_config = Config.getClientConfig(filiale);
        // 返回
        JSONObject result = new JSONObject();
        // 生成订单号
        String outTradeNo = PayUtil.getOrderNoByNumber();

        try {
            // 下单支付
            String service = "microPay";
            String mchNo = wxConfig.getString("mchNo");
            String totalAmount = String.valueOf(PayUtil.yuan2FenInt(money));

            // 请求参数
            JSONObject bodyParam = new JSONObject();
            bodyParam.put("service", service);
            bodyParam.put("merchantMsg", mchNo);
            // 设备信息
            bodyParam.put("deviceInfo", json.optString("deviceInfo", ""));
            bodyParam.put("body", body);
            bodyParam.put("detail", body);
            bodyParam.put("f_attach", newAttach);
            bodyParam.put("totalAmount", totalAmount);
            // 支付授权码
            bodyParam.put("authCode", authCode);
            // Unlike prePay, company, order type, record id and org go into the request body
            // itself, and no local order row is saved.
            bodyParam.put("f_userfiles_id", userFilesId);

            bodyParam.put("f_filiale", filiale);
            bodyParam.put("orderType", orderType);
            bodyParam.put("outTradeNo", outTradeNo);

            bodyParam.put("pay_source", "微信");
            bodyParam.put("f_trade_type", "MICROPAY");

            // 机构名称
            bodyParam.put("f_orgid", client_config.get("orgStr"));

            JSONObject dataParam = new JSONObject();
            dataParam.put("data", bodyParam);

            // 扫描后直接下单
            String microPayUrl = wxConfig.getString("microPayUrl");
            log.debug("潜能中行查询扫码下单接口: {},下单参数: {}", microPayUrl, dataParam);
            // The post goes to the microPayUrl config key.
            String res = HttpUtil.post(microPayUrl, dataParam.toString());
            log.debug("请求结果：" + res);
            JSONObject responseJson = new JSONObject(res);

            // Status 200 returns SUCCESS with the gateway's transaction id, trade time and its own
            // outTradeNo. Any other status returns FAIL with no order number.
            if (responseJson.getInt("status") == 200) {
                // 中行的下单请求成功
                result.put("result_code", "SUCCESS");
                result.put("result_msg", "支付结果未知");
                result.put("trade_state", "SUCCESS");

                JSONObject resultBody = responseJson.getJSONObject("body");
                result.put("transaction_id", resultBody.getString("transactionId"));
                result.put("time_end", resultBody.getString("tradeTime"));
                result.put("out_trade_no", resultBody.getString("outTradeNo"));

            } else {
                result.put("result_code", "FAIL");
                result.put("result_msg", "支付确认失败");
                result.put("trade_state", "FAIL");
            }

        } catch (Exception e) {
            // Any throw lands here: from the post, from the JSON parse, from a missing status or
            // from a missing reply field.
            log.debug("付款码下单异常", e);
            // 银行可能已扣款，结果未知，交回订单号以便查询
            result.put("result_code", "FAIL");
            result.put("result_msg", "支付结果未知");
            result.put("out_trade_no", outTradeNo);
        }
        return result.toString();
    }


    /**
     * 二维码下单
     * @param json
     * 参数:
     * money:金额
     * attach:附加信息(对象)
     * filiale:公司名
     * f_userfiles_id:用户档案id
     * body 支付内容
     * @return
     */
    public String codePay(JSONObject json) {
        // Places a QR-code order. It takes the same inputs as microPay except auth_code, and adds
        // the codeNotify callback.
        log.debug("潜能中行收到二维码下单支付请求:{}", json);
        String money = json.getString("money");
        String filiale = json.getString("filiale");
        // 用户缴费id
        String userFilesId = json.optString("f_userfiles_id", "");
        String newAttach = json.getJSONObject("attach").toString();
        JSONObject attach = json.getJSONObject("attach");
        JSONObject newAttachParam = new JSONObject();
        // 处理附加字段
        log.debug("下单attach=" + attach);
        if(attach.has("f_type") && "siteOtherFee".equals(attach.getString("f_type"))) {
            newAttachParam.put("f_userfiles_id", attach.optString("f_userfiles_id", ""));
            newAttachParam.put("money", attach.optString("money", ""));
            newAttach = newAttachParam.toString();
        }
        // 支付内容
        String body = json.optString("body", "燃气-天然气");
        String orderType = json.optString("orderType", "燃气收费");

        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        // 获取公司配置
        JSONObject client_config = Config.getClientConfig(filiale);
        // 返回
        JSONObject result = new JSONObject();
        // 生成订单号
        String outTradeNo = PayUtil.getOrderNoByNumber();

        try {
            // 下单支付
            String service = "nativePay";
            String mchNo = wxConfig.getString("mchNo");
            String totalAmount = String.valueOf(PayUtil.yuan2FenInt(money));
            // 回调地址
            String notifyUrl = wxConfig.getString("codeNotify");

            // 请求参数
            JSONObject bodyParam = new JSONObject();
            bodyParam.put("service", service);
            bodyParam.put("merchantMsg", mchNo);
            bodyParam.put("body", body);
            bodyParam.put("detail", body);
            bodyParam.put("f_attach", newAttach);
            bodyParam.put("totalAmount", totalAmount);
            // tradeType wechat_native and service nativePay select the QR flow. notifyUrl comes
            // from codeNotify rather than wechatNotify.
            bodyParam.put("tradeType", "wechat_native");
            bodyParam.put("notifyUrl", notifyUrl);
            bodyParam.put("f_userfiles_id", userFilesId);

            bodyParam.put("f_filiale", filiale);
            bodyParam.put("orderType", orderType);
            bodyParam.put("outTradeNo", outTradeNo);

            bodyParam.put("pay_source", "微信");
            bodyParam.put("f_trade_type", "NATIVE");

            // 机构名称
            bodyParam.put("f_orgid", client_config.get("orgStr"));

            JSONObject dataParam = new JSONObject();
            dataParam.put("data", bodyParam);

            // 下单地址
            String microPayUrl = wxConfig.getString("microPayUrl");
            log.debug("潜能中行二维码下单接口: {},下单参数: {}", microPayUrl, dataParam);
            // The post uses the same microPayUrl key as microPay, so only the service and
            // tradeType fields tell the two apart.
            String res = HttpUtil.post(microPayUrl, dataParam.toString());
            log.debug("请求结果：" + res);
            JSONObject responseJson = new JSONObject(res);

            // Status 200 returns code 200 with the url from the reply body. Other statuses return
            // code 500. outTradeNo is not returned in either case.
            if (responseJson.getInt("status") == 200) {
                // 中行的下单请求成功
                result.put("code", 200);
                result.put("result_msg", "二维码下单成功");

                JSONObject resultBody = responseJson.getJSONObject("body");
                result.put("url", resultBody.getString("url"));

            } else {
                result.put("code", 500);
                result.put("result_msg", "二维码下单失败");
            }

        } catch (Exception e) {
            // Exceptions are only logged, so the caller may get an empty object with no code at
            // all.
            log.debug("二维码下单异常", e);
        }
        return result.toString();
    }


    /**
     * 查询中行订单
     * @param value 订单信息（含f_filiale、out_trade_no）
     * @return
     */
    @Override
    public String orderStatus(String value) {
        // 返回信息
        JSONObject result = new JSONObject();
        // value is a JSON string. A parse error, a missing f_filiale or out_trade_no, or a missing
        // config key all end in the catch, which returns FAIL with the exception message.
        try {
            log.debug("主动查询订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);

            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String service = "queryOrder";
            String mchNo = wxConfig.getString("mchNo");

            JSONObject bodyParam = new JSONObject();
            bodyParam.put("service", service);
            bodyParam.put("merchantMsg", mchNo);
            // The lookup uses only the merchant order number, and tradeNo is sent empty.
            bodyParam.put("outTradeNo", jsonObject.getString("out_trade_no"));
            bodyParam.put("tradeNo", "");
            JSONObject dataParam = new JSONObject();
            dataParam.put("data", bodyParam);

            String QueryUrl = wxConfig.getString("QueryUrl");
            log.debug("潜能中行查询地址: {},查询dataParam参数: {}", QueryUrl, dataParam);
            String res = HttpUtil.post(QueryUrl, dataParam.toString());
            log.debug("请求结果：" + res);
            JSONObject responseJson = new JSONObject(res);
            // Status 200 is reported as SUCCESS. total_fee uses opt, so a missing totalAmount does
            // not throw, and org.json leaves a key out when its value is null. Other statuses
            // return FAIL with the gateway's msg, which must be present or the catch runs.
            if (responseJson.getInt("status") == 200) {
                // 成功
                result.put("result_code", "SUCCESS");
                result.put("trade_state", "SUCCESS");

                JSONObject bodyData = responseJson.getJSONObject("body");
                result.put("transaction_id", bodyData.getString("transactionId"));
                result.put("time_end", bodyData.getString("tradeTime"));
                result.put("total_fee", bodyData.opt("totalAmount"));
                // bank_type carries the reply's toAcctName.
                result.put("bank_type", bodyData.getString("toAcctName"));

            } else {
                result.put("result_code", "FAIL");
                result.put("result_msg", responseJson.getString("msg"));
            }
        } catch (Exception e) {
            log.debug("潜能中行查询订单异常", e);
            result.put("result_code", "FAIL");
            result.put("trade_state", "FAIL");
            result.put("result_msg", e.getMessage());
        }
        log.debug("查询订单返回: {}", result.toString());
        return result.toString();
    }


    /**
     * 中行订单退款
     * @param json
     * 参数:
     * 订单号
     * 退款金额
     * @return
     */
    @Override
    public String refund(JSONObject json) {
        // 公司id
        String filiale = json.getString("f_filiale");
        // 表id
        Integer id = json.getInt("id");
        // getString and getInt throw first when f_filiale or id is missing or id is not an
        // integer, so this check only catches an empty f_filiale. All of these escape to the
        // caller.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        // 返回
        JSONObject result = new JSONObject();
        try {
            // 请求参数
            JSONObject refundParam = new JSONObject();

            String service = "refundOrder";
            String mchNo = wxConfig.getString("mchNo");
            // 商户订单号
            String outTradeNo = json.getString("out_trade_no");
            // 中行订单号
            String transactionId = json.optString("transaction_id", "");

            // 退款金额
            String refundAmount = json.getString("f_total_fee");
            // No amount conversion happens here: f_total_fee goes out as given, and it is the same
            // field name that prePay stores after yuan2FenInt.
            String refundReason = "退款";
            String opUserId = "微信公众号";

            refundParam.put("service", service);
            refundParam.put("transactionId", transactionId);
            refundParam.put("merchantMsg", mchNo);
            refundParam.put("outTradeNo", outTradeNo);
            refundParam.put("tradeNo", "");
            // outRefundNo reuses the merchant order number, which is the same pair
            // refundOrderStatus later queries with.
            refundParam.put("outRefundNo", outTradeNo);
            refundParam.put("refundAmount", refundAmount);
            refundParam.put("refundReason", refundReason);
            refundParam.put("opUserId", opUserId);

            JSONObject dataParam = new JSONObject();
            dataParam.put("data", refundParam);

            // 退款地址
            String refundUrl = wxConfig.getString("refundUrl");
            log.debug("潜能中行退款地址: {},退款参数: {}", refundUrl, refundParam);

            // 向中行发送退款请求
            try {
                // 向中行请求
                String res = HttpUtil.post(refundUrl, dataParam.toString());
                log.debug("请求结果：" + res);

                JSONObject responseJson = new JSONObject(res);
                log.debug("潜能中行退款返回数据: {}", responseJson);

                // Only status 500 counts as a failure. Any other status marks the row 退款中 and
                // returns SUCCESS, and the final state is set later by refundOrderStatus.
                if (responseJson.getInt("status") == 500) {
                    // 失败
                    result.put("result_msg", "退款失败");
                    result.put("trade_state", "FAIL");
                } else {
                    JSONObject resultData = new JSONObject();
                    result.put("result_msg", "退款中");
                    result.put("trade_state", "SUCCESS");
                    // id is the t_weixinreturnxml row id. The update runs only after a non-500
                    // reply, so a refused request never touches the row.
                    sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='退款中' where id = '" + id + "'");
                }

            } catch (Exception ex) {
                // A failure in the post, the parse or the update reports FAIL. The row changes
                // only if the update itself completed.
                ex.printStackTrace();
                result.put("result_msg", "退款失败");
                result.put("trade_state", "FAIL");
            }
        } catch (Exception e) {
            // Reached when mchNo, out_trade_no, f_total_fee or refundUrl is missing, before any
            // request is sent.
            log.debug("潜能中行退款异常错误", e);
            result.put("result_msg", "退款失败");
            result.put("trade_state", "FAIL");
        }
        return result.toString();
    }


    /**
     * 主动查询中行退款状态
     * @param value 订单信息（含f_filiale、out_trade_no、id）
     * @return
     */
    @Override
    public String refundOrderStatus(String value) {
        // 返回信息
        JSONObject result = new JSONObject();
        // value must parse to JSON holding f_filiale, out_trade_no and an integer id. If any is
        // missing, the outer catch returns return_msg 查询失败 with no trade_state.
        try {
            log.debug("主动查询退款订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);

            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String service = "refundQuery";
            String mchNo = wxConfig.getString("mchNo");
            String outTradeNo = jsonObject.getString("out_trade_no");
            Integer id = jsonObject.getInt("id");

            JSONObject refundParam = new JSONObject();
            refundParam.put("service", service);
            refundParam.put("merchantMsg", mchNo);
            // The query is keyed by outTradeNo and an outRefundNo equal to it, matching what
            // refund sent. refundNo stays empty.
            refundParam.put("refundNo", "");
            refundParam.put("outTradeNo", outTradeNo);
            refundParam.put("outRefundNo", outTradeNo);
            JSONObject dataParam = new JSONObject();
            dataParam.put("data", refundParam);

            // 退款查询地址
            String queryUrl = wxConfig.getString("queryRefundUrl");
            log.debug("潜能中行退款结果查询地址: {},查询参数: {}", queryUrl, dataParam);

            try {
                // 向中行请求
                String res = HttpUtil.post(queryUrl, dataParam.toString());
                log.debug("请求结果：" + res);

                JSONObject responseJson = new JSONObject(res);
                // 查询到的退款返回信息
                log.debug("潜能中行退款结果查询返回信息: {}", responseJson);
                // Both updates run before the result is filled in. If reading outRefundNo or
                // refundTime then throws, the inner catch below keeps what was written.
                if (responseJson.getInt("status") == 200) {
                    // 退款成功
                    JSONObject resultData = responseJson.getJSONObject("body");
                    // On status 200 the order row becomes 已退款, and the t_bank_payment row whose
                    // f_trade_number equals this order number becomes 无效.
                    sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='已退款' where id = '" + id + "'");
                    sqlServer.runSQL("update t_bank_payment set f_state ='无效' where f_trade_number = '" + jsonObject.getString("out_trade_no").replace("'", "''") + "'");
                    result.put("result_msg", "退款成功");
                    result.put("trade_state", "FAIL");
                    result.put("out_trade_no", resultData.getString("outRefundNo"));
                    result.put("time_end", resultData.getString("refundTime"));
                    log.debug(result.toString());
                } else if(responseJson.getInt("status") == 502) {
                    // Status 502 means the refund is still in progress: nothing is written, so the
                    // row keeps its current state.
                    result.put("return_msg", "退款处理中");
                    result.put("trade_state", "FAIL");
                    log.debug("订单状态不等于已支付：" + responseJson.get("status"));
                } else if(responseJson.getInt("status") == 501) {
                    // Status 501 passes the gateway's msg back without touching the database.
                    result.put("return_msg", responseJson.getString("msg"));
                    result.put("trade_state", "FAIL");
                    log.debug("查询失败: {}", responseJson.getString("msg"));
                }else {
                    // Any other status puts the order row back to 已支付.
                    sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='已支付' where id = '" + id + "'");
                    result.put("trade_state", "FAIL");
                    result.put("return_msg", "退款失败");
                }

            }catch (Exception ex) {
                // 查询失败时退款可能仍在处理，订单保持退款中
                log.error("操作失败：原因" + ex.getMessage());
                result.put("return_msg", "系统异常");
                ex.printStackTrace();
            }

        } catch (Exception e) {
            result.put("return_msg", "查询失败");
            log.debug("中行查询订单异常：" + e);
        }
        return result.toString();
    }

    /**
     * Downloads the previous day's reconciliation file for one company. It returns a JSONObject
     * with status success plus path and size, or status fail.
     */
    @Override
    public JSONObject getRecordFile(JSONObject json) {
        String filiale = json.getString("f_filiale");
        // 返回
        JSONObject result = new JSONObject();

        // Same empty-company check as the other methods. It runs before the try, so it reaches the
        // caller.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }

        JSONObject wxConfig = Config.getConfig(filiale);
        try {
            String getFileUrl = wxConfig.getString("getFileUrl");
            String mchNo = wxConfig.getString("mchNo");
            // 下载中行对账文件， 日期一天以前
            Calendar cal = Calendar.getInstance();
            //得到前一天
            cal.add(Calendar.DATE, -1);
            // billdate is yesterday in yyyy-MM-dd form, in the JVM default time zone. It names
            // both the requested bill and the saved file.
            String billdate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());

            JSONObject getFileParam = new JSONObject();
            getFileParam.put("service", "reconDownload");
            getFileParam.put("merchantMsg", mchNo);
            getFileParam.put("billdate", billdate);
            // 对账文件类型
            getFileParam.put("settle_type", 1);
            JSONObject dataParam = new JSONObject();
            dataParam.put("data", getFileParam);
            log.debug("潜能中行下载对账文件地址: {},参数: {}", getFileUrl, dataParam);

            try {
                String res = HttpUtil.post(getFileUrl, dataParam.toString());
                log.debug("请求结果：" + res);
                JSONObject responseJson = new JSONObject(res);
                // Only status 200 leads to a download, and the reply's body.downFileName is used
                // as the URL to fetch. Other statuses return fail without a respMsg.
                if (responseJson.getInt("status") == 200) {
                    JSONObject resultData = responseJson.getJSONObject("body");
                    String downloadUrl = resultData.getString("downFileName");
                    try {

                        // 将中行对账文件保存到mendRecordPath
                        String recordBasePath = Config.wechatConfig.getString("mendRecordPath");
                        // The file goes to mendRecordPath/filiale/billdate.csv. mendRecordPath is
                        // read from the shared Config.wechatConfig, not from the per-company
                        // config.
                        String downloadFilePath = recordBasePath + File.separator +
                                filiale + File.separator + billdate + ".csv";
                        // Both paths are made canonical, and the target must lie under the base
                        // directory. A filiale such as ../x resolves outside it, so the method
                        // throws before downloading and the catch reports fail.
                        File recordBaseDir = new File(recordBasePath + File.separator).getCanonicalFile();
                        File downloadFile = new File(downloadFilePath).getCanonicalFile();
                        if (!downloadFile.toPath().startsWith(recordBaseDir.toPath())) {
                            throw new IllegalArgumentException("对账文件路径不正确：" + filiale);
                        }
                        // The download writes to the original path string, and the returned byte
                        // count becomes size.
                        long size = HttpUtil.downloadFile(downloadUrl, downloadFilePath);

                        log.info("下载成功,文件大小为：{},文件路径为：{}", size, downloadFilePath);
                        result.put("status", "success");
                        result.put("respMsg", "下载对账文件成功");
                        result.put("path", downloadFilePath);
                        result.put("size", size);
                    } catch (Exception e) {
                        // respMsg holds the exception object itself, not its message.
                        result.put("status", "fail");
                        result.put("respMsg", e);
                        log.debug("潜能中行下载对账文件", e);
                    }

                } else {
                    result.put("status", "fail");
                    log.info("下载失败");
                }

            } catch (Exception e) {
                // A failed post, an unparsable reply or a missing status reports fail with no
                // respMsg.
                result.put("status", "fail");
                log.debug("潜能中行下载对账文件异常：" + e);
            }
        } catch (Exception e) {
            // Reached when getFileUrl or mchNo is missing from the company config.
            result.put("status", "fail");
            result.put("respMsg", e);
            log.debug("潜能中行下载对账文件", e);
        }
        return result;
    }
}
