/*
 * Creates, checks, refunds and reconciles WeChat JSAPI payments for one filiale through the bank
 * gateway client DefaultBocomClient. Each method loads that filiale's settings with
 * Config.getConfig, builds a new client from the app id and key pair, and fills a request whose
 * head carries the send time and version 1.0. It then runs the request with a fresh id and turns
 * the reply into a JSON result. The methods share state through the t_weixinreturnxml order row.
 * prePay saves f_out_trade_no and f_trdate, refund writes f_refund_id and 退款中, and
 * refundOrderStatus reads f_refund_id and sets 已退款. So the order number and date from prePay must
 * come back unchanged, and refund must run before refundOrderStatus.
 */
package com.telvalia.pay.boc.yongzhou;

import cn.hutool.core.date.DateTime;

import com.af.plugins.CommonTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;
import com.bocom.api.DefaultBocomClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 永州交行微信支付
 */

@Component
public class JsApiYongZhou implements PaySuper, RefundSuper {
    private static final Logger log = LoggerFactory.getLogger(JsApiYongZhou.class);
    /**
     * Used only by prePay, to run the logic savewxreturnxml that stores the placed order.
     */
    @Autowired
    private LogicServer logicServer;
    /**
     * Runs the raw UPDATE statements in refund and refundOrderStatus that move an order to 退款中 and
     * then to 已退款.
     */
    @Autowired
    private SqlServer sqlServer;
    /**
     * Places an order and returns a JSON string. On success this holds code 200, f_out_trade_no,
     * appId and tranPackage; otherwise it holds a code and an error text. The input needs request
     * (the servlet request, read only for the client IP), money in yuan as a string, openid, an
     * attach object, filiale and userfilesid. orderType defaults to 燃气收费.
     */
    @Override
    public String prePay(JSONObject json) {
        // The value must already be an HttpServletRequest. This line and the reads below run
        // before any try block, so a missing key or wrong type throws straight to the caller.
        HttpServletRequest req = (HttpServletRequest) json.get("request");
        String money = json.getString("money");  // 支付金额,单位：元
        String openid = json.getString("openid");
        // attach must be a nested object. Its JSON text is sent as merMemo and saved as f_attach,
        // so both hold the same text.
        String attach = json.getJSONObject("attach").toString();
        String filiale = json.getString("filiale");
        String userfilesid = json.getString("userfilesid");
        String orderType = json.optString("orderType", "燃气收费"); // 订单类型
        // org.json getString throws when the key is absent, so in practice this check rejects an
        // empty filiale.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();
        // With the default type and userfilesid 1001, the trade content becomes 燃气收费-1001.
        String body = orderType + "-" + userfilesid;
        try {
            // Every setting comes from the filiale's config. If a key is missing, org.json throws,
            // and the outer catch returns code 500 with that message.
            String APP_ID=wxConfig.getString("APP_ID");             // 交行应用ID
            String appId = wxConfig.getString("appId");             // 公众号给交行微信
            String MCH_ID=wxConfig.getString("MCH_ID");             // 交行商户ID
            String partner_id = wxConfig.getString("partner_id");   // 代理商ID
            String MY_PRIVATE_KEY=wxConfig.getString("MY_PRIVATE_KEY"); //交行私钥
            String notifyUrl = wxConfig.getString("wechatNotify");
            String APIGW_PUBLIC_KEY=wxConfig.getString("APIGW_PUBLIC_KEY");//交行公钥

            // A new client is built on each call from the app id, the merchant private key and the
            // gateway public key. No client is kept between calls.
            DefaultBocomClient client = new DefaultBocomClient(APP_ID, MY_PRIVATE_KEY, APIGW_PUBLIC_KEY);
            String PayUrl = wxConfig.getString("payUrl");
            // The order number is used three times: it is sent as payMerTranNo, saved as
            // f_out_trade_no and returned to the caller. orderStatus and refund expect the same
            // value back as out_trade_no.
            String txnOrderId = PayUtil.getOutTradeNo();

            MPNG210005RequestV1 request =new MPNG210005RequestV1();
            request.setServiceUrl(PayUrl);
            MPNG210005RequestV1.MPNG210005RequestV1Biz bizContent =new MPNG210005RequestV1.MPNG210005RequestV1Biz();
            MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqHead reqHead = new MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqHead();
            bizContent.setReqHead(reqHead);
            // All four gateway requests here use this head shape: the send time as yyyyMMddHHmmss
            // and version 1.0.
            reqHead.setTransTime(new DateTime().toString("yyyyMMddHHmmss")); // 请求时间
            reqHead.setVersion("1.0");
            MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody reqBody = new MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody();
            bizContent.setReqBody(reqBody);

            // A single royalty entry carries the whole amount with an empty serial number. The
            // same money string is also set as totalAmount below.
            List<MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody.RoyaltyInfo> royaltyInfo = new ArrayList<MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody.RoyaltyInfo>();
            MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody.RoyaltyInfo royalty_info = new MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody.RoyaltyInfo();
            royaltyInfo.add(royalty_info);
            reqBody.setRoyaltyInfo(royaltyInfo);

            royalty_info.setAmount(money); // 订单金额
            royalty_info.setSerialNo("");
            reqBody.setValidPeriod("");
            reqBody.setTranScene("B2C-PREPAYJSAPI-WECHAT"); // 应用场景
            reqBody.setIp(req.getRemoteAddr()); // 终端ip
            reqBody.setMerPtcId(MCH_ID); // 交行商户ID
            // Only the time of day, HHmmss, goes here. The date part is kept in trDate because
            // orderStatus and refund must later send the same trade date.
            reqBody.setMerTradeTime(new SimpleDateFormat("HHmmss").format(new Date())); // 终端交易时间 HHMMSS
            reqBody.setNotifyUrl(notifyUrl); // 通知地址
            // trDate uses yyyyMMdd and is stored as f_trdate. refund sends it as merTradeDate, and
            // orderStatus expects it under the same key.
            String trDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            reqBody.setMerTradeDate(trDate);
            reqBody.setPartnerId(partner_id);
            reqBody.setPayMerTranNo(txnOrderId); // 商户订单号
            reqBody.setMerMemo(attach);  // 附言

            reqBody.setSubAppId(appId); // 公众号给交行的微信ID
            reqBody.setTotalAmount(money); // 订单金额
            reqBody.setSubOpenId(openid); // 微信openid

            // One require-field entry with an empty value is sent.
            List<MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody.RequireFields> requireFields = new ArrayList<MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody.RequireFields>();
            MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody.RequireFields require_fields = new MPNG210005RequestV1.MPNG210005RequestV1Biz.ReqBody.RequireFields();
            requireFields.add(require_fields);
            reqBody.setRequireFields(requireFields);
            require_fields.setRequireField("");
            reqBody.setLocation("ONLINE");
            reqBody.setCurrency("CNY"); // 币种：人民币
            reqBody.setTranContent(body); // 交易内容
            reqBody.setNoDsctAmount("");
            reqBody.setDisablePayChannels(""); //支持类型
            reqBody.setJumpUrl("");
            reqBody.setShopId("");

            request.setBizContent(bizContent);

            log.debug("永州交行下单地址: {},下单bogy参数: {}", PayUrl, bizContent.toString());

            try {
                // The second argument is a fresh UUID with its dashes removed: 32 hex characters,
                // different on every call.
                MPNG210005ResponseV1 response = (MPNG210005ResponseV1) client.execute(request, UUID.randomUUID().toString().replace("-", ""));
                log.debug("下单请求结果: {}", response.toString());
                // Success is checked on two levels. isSuccess covers the gateway reply; then
                // responseStatus in the reply head decides the business result. Both S and P count
                // as a placed order. Any other status returns the head's responseCode and message.
                if (response.isSuccess()) {
                    if ("S".equals(response.getRspHead().getResponseStatus()) || "P".equals(response.getRspHead().getResponseStatus())) {
                        // The saved row is what later calls rely on, mainly f_out_trade_no,
                        // f_trdate, f_filiale and f_total_fee.
                        JSONObject saveOrder = new JSONObject();
                        saveOrder.put("f_out_trade_no",txnOrderId); // 商户订单号
                        saveOrder.put("f_attach", attach); // 附加
                        saveOrder.put("f_openid",openid);
                        saveOrder.put("f_order_state","已下单");
                        saveOrder.put("f_order_type",orderType);
                        // The flag holds this class's simple name.
                        saveOrder.put("flag", "JsApiYongZhou");
                        saveOrder.put("f_trade_type", "JSAPI");
                        saveOrder.put("f_filiale",filiale);
                        // f_total_fee stores the value from PayUtil.yuan2FenInt. refund later
                        // divides the stored value by 100 to get the amount it sends, so a stored
                        // 1250 is sent as 12.5.
                        saveOrder.put("f_total_fee", String.valueOf(PayUtil.yuan2FenInt(money)));
                        saveOrder.put("f_userfiles_id", userfilesid);
                        saveOrder.put("f_trdate",trDate);
                        // f_orgid is read from the separate client config of the same filiale,
                        // under its orgStr key.
                        JSONObject clientConfig = Config.getClientConfig(filiale);
                        saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                        // The row is saved only after the gateway accepts the order, so a rejected
                        // order leaves no row. If saving throws, the inner catch below treats it
                        // like a failed request.
                        logicServer.run("savewxreturnxml", saveOrder);
                        result.put("code","200");
                        result.put("msg","SUCCESS");
                        result.put("f_out_trade_no", txnOrderId);
                        result.put("appId", appId);
                        result.put("tranPackage", response.getRspBody().getTranPackage()); // 微信预支付交易会话标识
                    }else {
                        result.put("code", response.getRspHead().getResponseCode());
                        result.put("error","请求成功，下单失败，失败原因:" + response.getRspHead().getResponseMsg());
                    }
                }else {
                    result.put("code", response.getRspCode());
                    result.put("error","请求失败，下单失败，失败原因:" + response.getRspMsg());
                }
            }catch (Exception e){
                // Some of these fields get overwritten. The RuntimeException thrown below lands in
                // the outer catch, which sets code to 500 again and adds error with the new
                // exception's message. The caller therefore gets code, result_msg, err_msg and
                // error together, and err_msg keeps the first cause.
                log.debug("请求响应错误");
                result.put("code", "500");
                result.put("result_msg", "请求响应错误");
                result.put("err_msg", e.getMessage());
                throw new RuntimeException("下单请求永州交行未正常响应");
            }
        }catch (Exception e){
            // Any failure before or during the request ends here. The method then returns code 500
            // instead of throwing.
            log.debug("永州交行下单异常错误:{}", e.getMessage());
            result.put("code", "500");
            result.put("error", e.getMessage());
        }
        return result.toString();
    }

    /**
     * Asks the gateway about one order. value is a JSON string with f_filiale, out_trade_no and
     * f_trdate. result_code is SUCCESS only when the reported status is PAIED. trade_state is
     * SUCCESS in that case and FAIL only when an exception is caught; in all other cases it is
     * left unset.
     */
    @Override
    public  String orderStatus(String value) {
        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String APP_ID=wxConfig.getString("APP_ID");
            String MCH_ID=wxConfig.getString("MCH_ID");
            String MY_PRIVATE_KEY=wxConfig.getString("MY_PRIVATE_KEY");
            String APIGW_PUBLIC_KEY=wxConfig.getString("APIGW_PUBLIC_KEY");

            DefaultBocomClient client = new DefaultBocomClient(APP_ID, MY_PRIVATE_KEY, APIGW_PUBLIC_KEY);
            String queryUrl = wxConfig.getString("queryUrl");
            MPNG020702RequestV1 request =new MPNG020702RequestV1();
            request.setServiceUrl(queryUrl);
            // out_trade_no must be the f_out_trade_no that prePay sent as payMerTranNo.
            String outTradeNo = jsonObject.getString("out_trade_no");

            MPNG020702RequestV1.MPNG020702RequestV1Biz bizContent=new MPNG020702RequestV1.MPNG020702RequestV1Biz();
            MPNG020702RequestV1.MPNG020702RequestV1Biz.ReqHead reqHead=new MPNG020702RequestV1.MPNG020702RequestV1Biz.ReqHead();
            bizContent.setReqHead(reqHead);
            reqHead.setTransTime(new DateTime().toString("yyyyMMddHHmmss"));
            reqHead.setVersion("1.0");
            MPNG020702RequestV1.MPNG020702RequestV1Biz.ReqBody reqBody=new MPNG020702RequestV1.MPNG020702RequestV1Biz.ReqBody();
            bizContent.setReqBody(reqBody);
            // The trade date sent is the one prePay sent and stored with the order.
            reqBody.setMerTradeDate(jsonObject.getString("f_trdate"));
            reqBody.setPartnerId("");
            reqBody.setPayMerTranNo(outTradeNo);
            reqBody.setTranScene("B2C-API-SCANCODE");
            List<MPNG020702RequestV1.MPNG020702RequestV1Biz.ReqBody.RequireFields> require_fieldsList=new ArrayList<MPNG020702RequestV1.MPNG020702RequestV1Biz.ReqBody.RequireFields>();
            MPNG020702RequestV1.MPNG020702RequestV1Biz.ReqBody.RequireFields require_fields=new MPNG020702RequestV1.MPNG020702RequestV1Biz.ReqBody.RequireFields();
            require_fieldsList.add(require_fields);
            require_fields.setRequireField("");

            reqBody.setMerPtcId(MCH_ID);
            reqBody.setSysOrderNo("");

            request.setBizContent(bizContent);

            log.debug("永州交行查询地址: {},下单bogy参数: {}", queryUrl, bizContent.toString());

            // Each call gets its own fresh 32-character id, as in prePay.
            MPNG020702ResponseV1 response = (MPNG020702ResponseV1) client.execute(request, UUID.randomUUID().toString().replace("-", ""));
            log.debug("查询请求结果："+response.toString());
            if(response.isSuccess()) {
                MPNG020702ResponseV1.RspBody rspBody=response.getRspBody();
                String orderStatus=rspBody.getOrderStatus();
                String tranStateMsg=rspBody.getTranStateMsg();
                // Only the exact string PAIED counts as paid. transaction_id takes the
                // payMerTranNo from the reply body, and time_end takes the reply head's
                // responseTime.
                if("PAIED".equals(orderStatus)){
                    result.put("result_code", "SUCCESS");
                    result.put("trade_state", "SUCCESS");
                    result.put("transaction_id", rspBody.getPayMerTranNo());
                    result.put("time_end",response.getRspHead().getResponseTime());
                    result.put("time_end",response.getRspHead().getResponseTime());
                }
                else {
                    // Any other order status gives result_code FAIL, with the gateway's
                    // tranStateMsg as the reason and no trade_state.
                    result.put("result_code", "FAIL");
                    result.put("result_msg", tranStateMsg);
                }
            }
            else {
                result.put("result_code", "FAIL");
                result.put("result_msg",response.getRspMsg());
            }
        }catch (Exception e) {
            // Parse errors, missing keys and client errors all end here and are reported as FAIL
            // together with the exception message.
            log.debug("永州交行订单异常",e);
            result.put("result_code", "FAIL");
            result.put("trade_state","FAIL");
            result.put("result_msg",e.getMessage());

        }
        log.debug("查询订单返回: {}", result.toString());
        return result.toString();
    }

    /**
     * Starts a refund of the whole stored fee. The input needs f_filiale, id (the
     * t_weixinreturnxml row), out_trade_no, f_trdate and f_total_fee. If the gateway accepts, it
     * returns trade_state SUCCESS with result_msg 退款中 and marks the row. The final outcome comes
     * from refundOrderStatus.
     */
    @Override
    public String refund(JSONObject json) {
        String filiale = json.getString("f_filiale"); // 分公司信息
        // id is read before the filiale check, so a missing id throws first, outside any try
        // block.
        Integer id = json.getInt("id"); // ID
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        String outTradeNo = json.getString("out_trade_no");// 商户订单号
        String trDate = json.getString("f_trdate");
        // The stored fee is divided by 100 with CommonTools.div; a stored 1250 gives an amount of
        // 12.5. No partial amount is read from the input, so the whole stored fee is always
        // requested.
        String refundAmount = String.valueOf(CommonTools.div(json.getString("f_total_fee"), 100));
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();
        try {
            String APP_ID=wxConfig.getString("APP_ID");
            String MCH_ID=wxConfig.getString("MCH_ID");
            String MY_PRIVATE_KEY=wxConfig.getString("MY_PRIVATE_KEY");
            String APIGW_PUBLIC_KEY=wxConfig.getString("APIGW_PUBLIC_KEY");
            DefaultBocomClient client = new DefaultBocomClient(APP_ID, MY_PRIVATE_KEY, APIGW_PUBLIC_KEY);

            // A new merchant number names the refund itself. It is sent as refundMerTranNo and
            // saved as f_refund_id, which refundOrderStatus sends to look up this refund.
            String txnOrderId = PayUtil.getOutTradeNo();

            String refundUrl = wxConfig.getString("refundUrl");
            MPNG020701RequestV1 request =new MPNG020701RequestV1();
            request.setServiceUrl(refundUrl);

            MPNG020701RequestV1.MPNG020701RequestV1Biz bizContent=new MPNG020701RequestV1.MPNG020701RequestV1Biz();
            MPNG020701RequestV1.MPNG020701RequestV1Biz.ReqHead reqHead=new MPNG020701RequestV1.MPNG020701RequestV1Biz.ReqHead();
            bizContent.setReqHead(reqHead);
            reqHead.setTransTime(new DateTime().toString("yyyyMMddHHmmss"));
            reqHead.setVersion("1.0");
            MPNG020701RequestV1.MPNG020701RequestV1Biz.ReqBody reqBody=new MPNG020701RequestV1.MPNG020701RequestV1Biz.ReqBody();
            bizContent.setReqBody(reqBody);

            reqBody.setAmount(refundAmount);
            reqBody.setTranScene("B2C-PREPAYJSAPI-WECHAT");
            reqBody.setMerPtcId(MCH_ID);
            reqBody.setNotifyUrl("");
            // The original trade date and order number tie the refund to the payment, so they must
            // match what prePay sent.
            reqBody.setMerTradeDate(trDate);
            reqBody.setShopId("");
            reqBody.setPartnerId("");
            reqBody.setPayMerTranNo(outTradeNo);
            reqBody.setMerMemo("退款");
            reqBody.setRefundMerTranNo(txnOrderId);
            reqBody.setCurrency("CNY");
            // The refund time and date are taken from the moment this call runs.
            reqBody.setMerRefundTime(new SimpleDateFormat("HHmmss").format(new Date()));
            reqBody.setMerRefundDate(new SimpleDateFormat("yyyyMMdd").format(new Date()));
            reqBody.setTranContent("");
            reqBody.setSysOrderNo("");

            request.setBizContent(bizContent);

            log.debug("永州交行退款地址: {},退款参数: {}", refundUrl, bizContent.toString());

            try{
                MPNG020701ResponseV1 response = (MPNG020701ResponseV1)client.execute(request, UUID.randomUUID().toString().replace("-", ""));
                log.debug("请求结果："+response);
                if(response.isSuccess()) {
                    // As in prePay, both S and P in the reply head count as accepted.
                    if("S".equals(response.getRspHead().getResponseStatus())||"P".equals(response.getRspHead().getResponseStatus())){
                        result.put("result_msg", "退款中");
                        result.put("trade_state", "SUCCESS");
                        // Only this branch changes the row. It sets 退款中 and the new refund number,
                        // and every failure path leaves the row unchanged.
                        sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='退款中', f_refund_id = '" + txnOrderId + "' where id = '" + id + "'");
                    }else{
                        result.put("fail_msg", response.getRspHead().getResponseMsg());
                        result.put("result_msg", "退款失败");
                        result.put("trade_state", "FAIL");
                    }
                }
                else {
                    result.put("fail_msg", response.getRspHead().getResponseMsg());
                    result.put("result_msg", "退款失败");
                    result.put("trade_state", "FAIL");
                }
            }
            catch (Exception e){
                // Exceptions from execute or from the update end here. They produce no fail_msg,
                // and the stack trace goes to standard error rather than the logger.
                e.printStackTrace();
                result.put("result_msg", "退款失败");
                result.put("trade_state", "FAIL");
            }
        }catch (Exception e) {
            // Failures while reading the config or building the request end here with the same
            // FAIL result.
            log.debug("永州交行退款异常错误", e);
            result.put("result_msg", "退款失败");
            result.put("trade_state", "FAIL");
        }
        return result.toString();
    }

    /**
     * Checks a refund started by refund. value is a JSON string with f_filiale, out_trade_no,
     * f_refund_id and id. The refund is looked up by f_refund_id. out_trade_no is used only to
     * mark payment rows once the refund is complete, and id names the order row to update.
     */
    @Override
    public String refundOrderStatus(String value) {
        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询退款订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String APP_ID=wxConfig.getString("APP_ID");
            String MCH_ID=wxConfig.getString("MCH_ID");
            String MY_PRIVATE_KEY=wxConfig.getString("MY_PRIVATE_KEY");
            String APIGW_PUBLIC_KEY=wxConfig.getString("APIGW_PUBLIC_KEY");
            String outTradeNo = jsonObject.getString("out_trade_no");// 商户订单号
            String refundId = jsonObject.getString("f_refund_id");
            Integer id = jsonObject.getInt("id");

            String queryUrl = wxConfig.getString("queryRefundUrl");
            DefaultBocomClient client = new DefaultBocomClient(APP_ID, MY_PRIVATE_KEY, APIGW_PUBLIC_KEY);

            MPNG020703RequestV1 request =new MPNG020703RequestV1();
            request.setServiceUrl(queryUrl);

            MPNG020703RequestV1.MPNG020703RequestV1Biz bizContent=new MPNG020703RequestV1.MPNG020703RequestV1Biz();
            MPNG020703RequestV1.MPNG020703RequestV1Biz.ReqHead reqHead=new MPNG020703RequestV1.MPNG020703RequestV1Biz.ReqHead();
            bizContent.setReqHead(reqHead);
            reqHead.setTransTime(new DateTime().toString("yyyyMMddHHmmss"));
            reqHead.setVersion("1.0");
            MPNG020703RequestV1.MPNG020703RequestV1Biz.ReqBody reqBody=new MPNG020703RequestV1.MPNG020703RequestV1Biz.ReqBody();
            bizContent.setReqBody(reqBody);
            reqBody.setPartnerId("");
            reqBody.setTranScene("B2C-PREPAYJSAPI-WECHAT");

            reqBody.setRefundMerTranNo(refundId);
            reqBody.setMerPtcId(MCH_ID);
            // The refund date sent is the day of this query, in yyyyMMdd form.
            reqBody.setMerRefundDate(new SimpleDateFormat("yyyyMMdd").format(new Date()));
            reqBody.setSysOrderNo("");

            request.setBizContent(bizContent);

            log.debug("永州交行退款结果查询地址: {},查询参数: {}", queryUrl, bizContent.toString());
            try{
                MPNG020703ResponseV1 response = (MPNG020703ResponseV1)client.execute(request, UUID.randomUUID().toString().replace("-", ""));
                log.debug("永州交行退款结果查询返回信息: {}",response.toString());
                if (response.isSuccess()){
                    // The body's order status is read only after isSuccess passes and the head
                    // status is S or P.
                    if("S".equals(response.getRspHead().getResponseStatus())||"P".equals(response.getRspHead().getResponseStatus())){
                        MPNG020703ResponseV1.RspBody rspBody=response.getRspBody();
                        String orderStatus=rspBody.getOrderStatus();
                        String tranStateMsg=rspBody.getTranStateMsg();
                        // Only REFUNDALL completes the refund. The order row becomes 已退款, and
                        // every t_bank_payment row whose f_trade_number equals the order number
                        // becomes 无效. Any other status changes nothing in the tables and reports
                        // 退款处理中 with trade_state FAIL.
                        if("REFUNDALL".equals(orderStatus)){
                            sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='已退款' where id = '" + id + "'");
                            // 单引号转义，防止订单号拼入SQL时被注入
                            sqlServer.runSQL("update t_bank_payment set f_state ='无效' where f_trade_number = '" + outTradeNo.replace("'", "''") + "'");
                            // The success result holds result_msg 退款成功 but no trade_state key,
                            // unlike every FAIL branch.
                            result.put("result_msg", "退款成功");
                            result.put("out_trade_no", outTradeNo);
                            result.put("f_refund_id", refundId);
                            result.put("time_end",response.getRspHead().getResponseTime());
                            log.debug(result.toString());
                        }else{
                            result.put("fail_msg", tranStateMsg);
                            result.put("return_msg", "退款处理中");
                            result.put("trade_state", "FAIL");
                            log.debug("订单状态不等于全部退款："+orderStatus);
                        }
                    }
                    else {
                        // If the head status is neither S nor P, the head's message is returned
                        // and no table is changed.
                        result.put("return_msg", response.getRspHead().getResponseMsg());
                        result.put("trade_state", "FAIL");
                        log.debug("查询失败",response.getRspHead().getResponseMsg());
                    }
                }
                else {
                    // When the query itself fails, the refund may still be in progress, so the order
                    // stays 退款中 and is queried again.
                    result.put("trade_state", "FAIL");
                    result.put("return_msg", "退款失败");
                }
            }catch (Exception e){
                // An exception here also leaves the order 退款中, the same as a failed reply.
                log.error("操作失败：原因"+e.getMessage());
                result.put("return_msg", "系统异常");
                e.printStackTrace();
            }
        }catch (Exception e){
            // Parse errors and missing keys or settings end here. The result then holds only
            // return_msg.
            result.put("return_msg", "查询失败");
            log.debug("永州交行退款查询订单异常："+e);
        }
        return result.toString();
    }

    /**
     * Downloads the statement file for the previous day to the configured download path. Unlike
     * the other methods, it returns a JSON object, not a string, with status set to success or
     * fail and respMsg set to the gateway message or the error.
     */
    @Override
    public JSONObject getRecordFile(JSONObject json) {
        String filiale = json.getString("f_filiale"); // 分公司信息
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();
        try {
            String APP_ID=wxConfig.getString("APP_ID");
            String MY_PRIVATE_KEY=wxConfig.getString("MY_PRIVATE_KEY");
            String APIGW_PUBLIC_KEY=wxConfig.getString("APIGW_PUBLIC_KEY");
            String MCH_ID=wxConfig.getString("MCH_ID");
            String getFileUrl = wxConfig.getString("getFileUrl");
            // The download path comes from the shared Config.wechatConfig, not from the filiale's
            // config, so every filiale uses the same path.
            String mendRecordPath = Config.wechatConfig.getString("mendRecordPath");

            DefaultBocomClient client = new DefaultBocomClient(APP_ID, MY_PRIVATE_KEY, APIGW_PUBLIC_KEY);

            DownloadNewPosStmtRequestV1 request = new DownloadNewPosStmtRequestV1();
            request.setServiceUrl(getFileUrl);
            request.setDownloadPath(mendRecordPath);
            Calendar cal = Calendar.getInstance();//获得当前时间
            cal.add(Calendar.DATE, - 1);//当前时间减去一天，即一天前的时间
            // billdate is the previous day in yyyy-MM-dd form with dashes, unlike the yyyyMMdd
            // trade dates. Calendar.add rolls back across months and years, so a call on the first
            // of a month asks for the last day of the month before.
            String billdate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
            DownloadNewPosStmtRequestV1.DownloadNewPosStmtRequestV1Biz downloadNewPosStmtRequestV1Biz = new DownloadNewPosStmtRequestV1.DownloadNewPosStmtRequestV1Biz();
            downloadNewPosStmtRequestV1Biz.setTemplateNo("02");
            downloadNewPosStmtRequestV1Biz.setMerchCode(MCH_ID);
            downloadNewPosStmtRequestV1Biz.setIsvNo("");
            downloadNewPosStmtRequestV1Biz.setStmtDate(billdate);
            request.setBizContent(downloadNewPosStmtRequestV1Biz);

            log.debug("永州交行下载对账文件地址: {},参数: {}", getFileUrl, downloadNewPosStmtRequestV1Biz.toString());
            try {
                // The download is sent with its own fresh 32-character id, like the other
                // requests.
                DownloadNewPosStmtResponseV1 response = (DownloadNewPosStmtResponseV1) client.execute(request, UUID.randomUUID().toString().replace("-", ""));

                log.debug("永州交行对账文件下载返回信息: {}", response.toString());
                response.setFilePath(mendRecordPath);
                if (response.isSuccess()) {
                    result.put("status", "success");
                    result.put("respMsg", response.getRspMsg());
                    log.debug("永州交行下载对账文件成功：{}", response.getRspMsg());
                } else {
                    result.put("status", "fail");
                    result.put("respMsg", response.getRspMsg());
                    log.debug("永州交行下载对账文件失败：{}", response.getRspMsg());
                }
            } catch (Exception e) {
                result.put("status", "fail");
                result.put("respMsg", e.getMessage());
                log.debug("永州交行下载对账文件异常：" + e.getMessage());
            }
        }catch (Exception e){
            result.put("status", "fail");
            // Here respMsg holds the exception object itself rather than its message, unlike the
            // inner catch.
            result.put("respMsg", e);
            log.debug("永州交行下载对账文件", e);
        }
        return result;
    }

}
