/*
 * Creates, queries and refunds WeChat Pay v3 JSAPI orders, with one merchant account per branch
 * code read from Config. prePay places the order remotely, records it through the injected logic
 * service and returns the fields the client needs to launch payment. orderStatus looks an order up
 * by its trade number. refund asks for a full refund keyed by that same number and marks the
 * stored row in t_weixinreturnxml, and refundOrderStatus later queries the refund and moves the
 * row's state on. Each call builds its own SDK config from the branch keys, so the methods share
 * no state beyond the two injected services.
 */
package com.telvalia.rs.apiv3pay;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.util.WxSign;
import com.telvalia.weixin.Config;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.core.exception.HttpException;
import com.wechat.pay.java.core.exception.MalformedMessageException;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.core.exception.ValidationException;
import com.wechat.pay.java.service.payments.jsapi.JsapiService;
import com.wechat.pay.java.service.payments.jsapi.model.Amount;
import com.wechat.pay.java.service.payments.jsapi.model.Payer;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayResponse;
import com.wechat.pay.java.service.payments.jsapi.model.QueryOrderByOutTradeNoRequest;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.AmountReq;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.QueryByOutRefundNoRequest;
import com.wechat.pay.java.service.refund.model.Refund;
import com.wechat.pay.java.service.refund.model.Status;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no per-request state: the logger and the two injected services are the only fields, and
 * every merchant setting is looked up by branch on each call.
 */
@Component
public class ApiV3Pay implements PaySuper, RefundSuper {
    static Logger log = Logger.getLogger(ApiV3Pay.class);
    /**
     * Runs named server-side logic; prePay uses it only to save the new order record.
     */
    @Autowired
    private LogicServer logicServer;
    /**
     * Executes update statements against t_weixinreturnxml in the two refund methods.
     */
    @Autowired
    private SqlServer sqlServer;
    /**
     * Expects money, openid, attach and filiale, with orderType defaulting to a fee label. attach
     * must hold JSON object text because it is parsed again after a successful order. A failure
     * outside the SDK call, such as a missing key or branch config, is rethrown as
     * RuntimeException. SDK failures are mapped to a code in the result instead.
     */
    @Override
    public String prePay(JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            String money = json.getString("money");
            String openid = json.getString("openid");
            String attach = json.getString("attach");
            String filiale = json.getString("filiale");
            String orderType = json.optString("orderType", "燃气收费");

            // Each branch has its own app id, merchant id, key file, serial number, v3 key and
            // notify address, and getString throws if any of them is absent.
            JSONObject filialConfig = Config.getConfig(filiale);
            String appId = filialConfig.getString("miniAppId");
            String mchId = filialConfig.getString("mchId");
            String privateKeyPath = filialConfig.getString("privateKeyPath");
            String merchantSerialNumber = filialConfig.getString("merchantSerialNumber");
            String apiV3key = filialConfig.getString("apiV3key");
            String NOTIFY_URL = filialConfig.getString("miniPayNotify");

            // The merchant trade number is a fresh random string, separate from the nonce used
            // later for the client signature. It is saved as f_out_trade_no so the order can be
            // found again.
            String outTradeNo = WxSign.getNonceStr();

            //设置参数
            RSAAutoCertificateConfig config = new RSAAutoCertificateConfig.Builder()
                    .merchantId(mchId)
                    .privateKeyFromPath(privateKeyPath)
                    .merchantSerialNumber(merchantSerialNumber)
                    .apiV3Key(apiV3key)
                    .build();
            JsapiService jsapiService = new JsapiService.Builder().config(config).build();
            PrepayRequest request = new PrepayRequest();

            Amount amount = new Amount();
            // The amount sent here and the f_total_fee saved below both come from the same
            // yuan2FenInt conversion of money.
            amount.setTotal(PayUtil.yuan2FenInt(money));
            request.setAttach(attach);
            request.setAmount(amount);
            request.setDescription(orderType);
            request.setMchid(mchId);
            request.setAppid(appId);
            request.setNotifyUrl(NOTIFY_URL);
            request.setOutTradeNo(outTradeNo);
            Payer payer = new Payer();
            payer.setOpenid(openid);
            request.setPayer(payer);
            // Stays null unless prepay returns, and that decides below whether the order is saved.
            String prepayId = null;
            // 调用下单方法，得到应答
            try {
                // Each SDK failure type gets its own code and message: 500 for a failed HTTP send,
                // 305 for a response signature that fails verification, 100 for an error answer
                // from the service and 501 for a body that cannot be parsed. 200 means the prepay
                // id came back, and any other exception escapes to the outer catch.
                PrepayResponse prepay = jsapiService.prepay(request);
                prepayId = prepay.getPrepayId();
                log.info("下单成功");
                result.put("code", 200);
            } catch (HttpException e) {
                // 发送HTTP请求失败
                log.error("发送HTTP请求失败");
                result.put("msg", "发送HTTP请求失败");
                result.put("code", 500);

            } catch (ValidationException e) {
                // 验证签名失败
                log.error("发送HTTP请求成功，验证微信支付返回签名失败");
                result.put("msg", "发送HTTP请求成功，验证微信支付返回签名失败");
                result.put("code",305);
            } catch (ServiceException e) {
                // 服务返回异常
                log.error("发送HTTP请求成功，服务返回异常");
                result.put("msg", "发送HTTP请求成功，服务返回异常");
                result.put("code",100);
            } catch (MalformedMessageException e) {
                // 服务返回成功，返回体类型不合法，或者解析返回体失败
                log.error("服务返回成功，content-type不为application/json、解析返回体失败。");
                result.put("msg", "服务返回成功，content-type不为application/json、解析返回体失败。");
                result.put("code", 501);
            }

            // Only a successful order is recorded, in the ordered state. The user file id is read
            // from attach and defaults to empty, f_orgid comes from the branch client config, and
            // flag marks the row as created by this class.
            if (prepayId != null && !prepayId.isEmpty()) {
                JSONObject param = new JSONObject(attach);
                String userFilesId = param.optString("f_userfiles_id", "");
                JSONObject saveOrder = new JSONObject();
                saveOrder.put("f_out_trade_no", outTradeNo);
                saveOrder.put("f_attach", attach);
                saveOrder.put("f_openid", openid);
                saveOrder.put("f_total_fee", String.valueOf(PayUtil.yuan2FenInt(money)));
                saveOrder.put("f_order_state", "已下单");
                saveOrder.put("f_order_type", orderType);
                saveOrder.put("flag", "ApiV3Pay");
                saveOrder.put("f_filiale", filiale);
                saveOrder.put("f_userfiles_id", userFilesId);
                JSONObject clientConfig = Config.getClientConfig(filiale);
                saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                logicServer.run("savewxreturnxml", saveOrder);
            }
            // The signing fields are filled whether or not prepay succeeded, so callers must check
            // code before using pg.
            String timestamp = WxSign.getTimeStamp();
            String nonceStr = WxSign.getNonceStr();
            String pg = ("prepay_id=" + prepayId);
            // Builds four lines, each ending in a newline including the last: for example the
            // appId, the timestamp, the nonce and prepay_id=abc. WxSign.getSign signs this text
            // with the merchant private key, and signType RSA names that scheme to the client.
            String signatureStr = Stream.of(appId, timestamp, nonceStr, pg).collect(Collectors.joining("\n", "", "\n"));
            //生成签名
            String sign = WxSign.getSign(signatureStr, privateKeyPath);

            result.put("timeStamp", timestamp);
            result.put("nonceStr", nonceStr);
            result.put("sign", sign);
            result.put("signType", "RSA");
            result.put("pg", pg);
            result.put("outTradeNo", outTradeNo);
            result.put("appId", appId);


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        log.debug("result=" + result);
        return result.toString();
    }


    /**
     * Reads f_filiale and out_trade_no from the JSON text. Config errors, such as a missing branch
     * key, reach the caller because they happen before the try. Any failure of the query itself is
     * logged and turned into the empty object text {}.
     */
    @Override
    public String orderStatus(String value) {
        JSONObject jsonObject = new JSONObject(value);
        String filiale = jsonObject.getString("f_filiale");
        JSONObject filialConfig = Config.getConfig(filiale);
        String mchId = filialConfig.getString("mchId");
        String privateKeyPath = filialConfig.getString("privateKeyPath");
        String merchantSerialNumber = filialConfig.getString("merchantSerialNumber");
        String apiV3key = filialConfig.getString("apiV3key");

        RSAAutoCertificateConfig config = new RSAAutoCertificateConfig.Builder()
                .merchantId(mchId)
                .privateKeyFromPath(privateKeyPath)
                .merchantSerialNumber(merchantSerialNumber)
                .apiV3Key(apiV3key)
                .build();
        JsapiService jsapiService = new JsapiService.Builder().config(config).build();

        QueryOrderByOutTradeNoRequest request = new QueryOrderByOutTradeNoRequest();
        request.setMchid(mchId);
        request.setOutTradeNo(jsonObject.getString("out_trade_no"));

        try {
            Transaction transaction = jsapiService.queryOrderByOutTradeNo(request);
            log.debug("查询订单返回:" + transaction.toString());
            // The SDK Transaction's toString is returned as is.
            return transaction.toString();
        } catch (Exception e) {
            log.debug("查询订单出错:" + e);
            return "{}";
        }
    }


    /**
     * Needs f_filiale, f_total_fee, f_transaction_id, out_trade_no and the row id. A failure at
     * any step, whether reading input, building config, calling the refund API or updating the
     * row, gives a failure result_msg with trade_state FAIL. Success means the refund was
     * accepted, not finished, so the row moves to the in-progress refund state and
     * refundOrderStatus settles it later.
     */
    @Override
    public String refund(JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            String filiale = json.getString("f_filiale");
            JSONObject filialConfig = Config.getConfig(filiale);
            String mchId = filialConfig.getString("mchId");
            String privateKeyPath = filialConfig.getString("privateKeyPath");
            String merchantSerialNumber = filialConfig.getString("merchantSerialNumber");
            String apiV3key = filialConfig.getString("apiV3key");
            RSAAutoCertificateConfig config = new RSAAutoCertificateConfig.Builder()
                    .merchantId(mchId)
                    .privateKeyFromPath(privateKeyPath)
                    .merchantSerialNumber(merchantSerialNumber)
                    .apiV3Key(apiV3key)
                    .build();
            RefundService refundService = new RefundService.Builder().config(config).build();
            CreateRequest createRequest = new CreateRequest();
            AmountReq amountReq = new AmountReq();
            // f_total_fee must be an integer in the same unit as the stored order fee. It is
            // widened to long for the request. The whole order is refunded, and the order number
            // is the refund number that refundOrderStatus looks up.
            amountReq.setRefund((long)json.getInt("f_total_fee"));
            amountReq.setTotal((long)json.getInt("f_total_fee"));
            amountReq.setCurrency("CNY");
            createRequest.setAmount(amountReq);
            // The refund is tied to the WeChat transaction id rather than to the merchant order
            // number.
            createRequest.setTransactionId(json.getString("f_transaction_id"));
            createRequest.setOutRefundNo(json.getString("out_trade_no"));
            try {
                Refund refund = refundService.create(createRequest);
                String refundId = refund.getRefundId();
                result.put("result_msg", "退款中");
                result.put("trade_state", "SUCCESS");

                // Stores the refund id and the creation time returned by the service on the row
                // whose id was passed in.
                sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='退款中' , f_refund_id = '" + refundId + "' , f_send_time = '" + refund.getCreateTime() + "' where id = '" + json.getInt("id") + "'");
            } catch (Exception e) {
                result.put("result_msg", "退款失败");
                result.put("trade_state", "FAIL");
            }
        } catch (Exception e) {
            result.put("result_msg", "退款失败");
            result.put("trade_state", "FAIL");
        }
        return result.toString();
    }

    @Override
    public String refundOrderStatus(String value) {
        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询退款订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            String filiale = jsonObject.getString("f_filiale");
            int id = jsonObject.getInt("id");

            JSONObject filialConfig = Config.getConfig(filiale);
            String mchId = filialConfig.getString("mchId");
            String privateKeyPath = filialConfig.getString("privateKeyPath");
            String merchantSerialNumber = filialConfig.getString("merchantSerialNumber");
            String apiV3key = filialConfig.getString("apiV3key");
            RSAAutoCertificateConfig config = new RSAAutoCertificateConfig.Builder()
                    .merchantId(mchId)
                    .privateKeyFromPath(privateKeyPath)
                    .merchantSerialNumber(merchantSerialNumber)
                    .apiV3Key(apiV3key)
                    .build();
            RefundService refundService = new RefundService.Builder().config(config).build();
            QueryByOutRefundNoRequest request = new QueryByOutRefundNoRequest();
            request.setOutRefundNo(jsonObject.getString("out_trade_no"));
            try {
                Refund refund = refundService.queryByOutRefundNo(request);
                Status status = refund.getStatus();
                // SUCCESS marks the row refunded, and CLOSED and ABNORMAL put it back to the paid
                // state. PROCESSING and any other status leave the row as it is. Success and
                // failure messages go under result_msg, while pending and error messages go under
                // return_msg.
                switch (status) {
                    case SUCCESS:
                        //退款成功
                        sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='已退款' where id = '" + id + "'");
                        result.put("result_msg", "退款成功");
                        result.put("trade_state", "FAIL");
                        log.debug("订单状态退款成功");
                        break;
                    case CLOSED:
                    case ABNORMAL:
                        sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='已支付' where id = '" + id + "'");
                        result.put("result_msg", "退款失败/已关闭");
                        result.put("trade_state", "FAIL");
                        log.debug("订单状态退款失败/已关闭");
                        break;
                    case PROCESSING:
                        result.put("return_msg", "退款处理中");
                        result.put("trade_state", "FAIL");
                        log.debug("订单状态退款处理中");
                        break;
                    default:
                        result.put("return_msg", "退款处理中");
                        result.put("trade_state", "FAIL");
                        log.debug("订单状态退款未知");
                        break;

                }
            } catch (Exception ex) {
                result.put("return_msg", "退款查询接口请求失败");
                result.put("trade_state", "FAIL");
                log.debug("退款查询接口请求失败");
            }
        } catch (Exception e) {
            result.put("return_msg", "查询失败");
            result.put("trade_state", "FAIL");
            log.debug("退款查询接口请求异常：" + e.getMessage());
        }

        return result.toString();
    }

    @Override
    public JSONObject getRecordFile(JSONObject json) {

        return null;
    }

}
