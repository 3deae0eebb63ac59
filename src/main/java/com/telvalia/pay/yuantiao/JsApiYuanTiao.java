/*
 * Places, refunds and checks WeChat official-account payments through an open payment platform,
 * with one configuration set per company (filiale) read from Config.getConfig. Every call follows
 * the same path: build a plain JSON body, encrypt it with the platform public key via
 * RsaEncryptUtil.pubEncrypt, sign the ciphertext with the PFX key via SignUtil, post an envelope
 * with HttpUtil, then decrypt the reply's encryptData and branch on its code. prePay hands a new
 * order to the savewxreturnxml logic. refund and refundOrderStatus set f_order_state in
 * t_weixinreturnxml by row id, so a refund is expected to be followed later by status polling.
 */
package com.telvalia.pay.yuantiao;

import cn.hutool.core.date.DateTime;
import cn.hutool.http.HttpUtil;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.math.BigDecimal;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean; the two autowired services are touched only after the platform answers with code
 * 200.
 */
@Component
public class JsApiYuanTiao implements PaySuper, RefundSuper {

    private final static Logger log = LoggerFactory.getLogger(JsApiYuanTiao.class);

    static {
        //添加BC库
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Used only by prePay to persist the new order.
     */
    @Autowired
    private LogicServer logicServer;
    /**
     * Used by refund and refundOrderStatus to run update statements.
     */
    @Autowired
    private SqlServer sqlServer;

    /**
     * Expects money in yuan as a decimal string, plus openid, a nested attach object and filiale.
     * Lines before the try block throw straight to the caller: a missing key raises JSONException,
     * an empty filiale raises NullPointerException. Returns status plus either cashierHtml or
     * respMsg.
     */
    @Override
    public String prePay(JSONObject json) {

        String money = json.getString("money");
        String openid = json.getString("openid");
        // Kept as JSON text because it is saved as a single f_attach value.
        String attach = json.getJSONObject("attach").toString();
        String filiale = json.getString("filiale");

        if (filiale == null || filiale.length() == 0){
            throw new NullPointerException("公司信息不能为空！");
        }

        // Like the reads above, this lookup runs outside the try, so its failures are not turned
        // into a fail result.
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();

        try {
            //公钥
            String publicKeyStr = wxConfig.getString("publicKey");
            //渠道ID、商户号
            String channelId = wxConfig.getString("channelId");
            // The channel ID and merchant number go both inside the encrypted body and in clear in
            // the envelope.
            String merchantNo = wxConfig.getString("merchantNo");

            //金额，单位是元
            String txnAmt = money;
            //订单号
            String orderNo = PayUtil.getOrderNoByNumber();

            //回调地址
            String notifyUrl = wxConfig.getString("wechatNotify");
            //支付地址
            String PayUrl = wxConfig.getString("PayUrl");

            // transAccount is rounded half up to two places, for example money "12.345" becomes
            // "12.35" and "5" becomes "5.00".
            JSONObject body = new JSONObject();
            //商户下单流水号: 商户：系统 生成，多次支付流水号不能重复
            body.put("machinePayNumber", orderNo);
            //支付金额，保留两位小数
            body.put("transAccount", String.valueOf(new BigDecimal(txnAmt).setScale(2, BigDecimal.ROUND_HALF_UP)));
            //后台通知地址：必填
            body.put("backUrl", notifyUrl);
            //支付方式: 15.微信公众号
            body.put("payWay", 15);
            body.put("merchantNo", merchantNo);//商户号
            body.put("channelId", channelId);//参与渠道ID
            // The same timestamp is sent as machineTime and saved as f_send_time, so later status
            // queries can send back the exact time the platform received.
            String orderDate = new DateTime().toString("yyyy-MM-dd HH:mm:ss");
            //机器下单时间yyyy-MM-dd HH:mm:ss
            body.put("machineTime", orderDate);
            //生成加密请求报文
            String pfxPath = wxConfig.getString("pfxPath");
            String pfxPassWord = wxConfig.getString("pfxPassWord");
            // Encryption comes first and the signature covers the ciphertext, not the plain body.
            String encryptedData = RsaEncryptUtil.pubEncrypt(body.toString(), publicKeyStr);
            // The PFX keystore path and password come from the company configuration.
            String signRSA = SignUtil.sign(pfxPath, pfxPassWord, encryptedData);

            //发送http请求到开放平台
            JSONObject param = new JSONObject();
            // Only merchantNo and channelId are readable in the envelope; the order details travel
            // in encryptData.
            param.put("merchantNo", merchantNo);
            param.put("channelId", channelId);
            param.put("encryptData", encryptedData);
            param.put("signData", signRSA);

            log.debug("开放式缴费平台地址:{}", PayUrl);
            log.debug("开放式缴费平台下单参数:{}", param);
            // The JSON text is the request body; network errors end in the catch below as a fail
            // result.
            String response = HttpUtil.post(PayUrl, param.toString());

            log.info("接口返回报文为：{}", response);

            // The reply must be JSON with an encryptData field, decrypted with the same public key
            // used to encrypt.
            JSONObject responseData = new JSONObject(response);
            //解密返回的数据
            String decodeData = RsaEncryptUtil.pubDecrypt(responseData.getString("encryptData"), publicKeyStr);
            log.debug("接口数据解密后：{}", decodeData);
            JSONObject data = new JSONObject(decodeData);

            // Code 200 means the order was accepted; data holds a JSON string that is parsed a
            // second time to reach html.
            if (data.getInt("code") == 200) {
                JSONObject dataContent = new JSONObject(data.getString("data"));
                //返回给前端用于调起收银台
                result.put("status", "success");
                // The platform's cashier page markup is passed to the front end to open payment.
                result.put("cashierHtml", dataContent.getString("html"));

                //保存到微信流水
                JSONObject saveOrder = new JSONObject();
                // The order is recorded only after the platform accepts it.
                saveOrder.put("f_out_trade_no", orderNo);
                saveOrder.put("f_attach", attach);
                saveOrder.put("f_openid", openid);
                // The flag holds this class's name on the saved row.
                saveOrder.put("flag", "JsApiYuanTiao");
                saveOrder.put("f_order_state", "已下单");
                saveOrder.put("f_send_time", orderDate);
                saveOrder.put("f_order_type", "燃气收费");
                saveOrder.put("f_trade_type", "JSAPI");
                saveOrder.put("f_filiale", filiale);
                // Saved in fen, while the request above sent yuan; refund later divides this value
                // by 100.
                saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
                JSONObject clientConfig = Config.getClientConfig(filiale);
                saveOrder.put("f_orgid", clientConfig.get("orgStr"));

                // If saving throws, the catch below sets status to fail while cashierHtml stays in
                // the result.
                logicServer.run("savewxreturnxml", saveOrder);

            } else {
                result.put("status", "fail");
                result.put("respMsg", data.getString("message"));
            }
        } catch (Exception e) {
            result.put("status", "fail");
            result.put("respMsg", e);
            log.debug("远眺科技平台下单异常错误", e);
        }
        return result.toString();
    }

    /**
     * Returns null for every input.
     */
    @Override
    public JSONObject getRecordFile(JSONObject json) {
        return null;
    }

    /**
     * Expects f_filiale, a numeric id, out_trade_no, f_send_time, f_total_fee in fen and an
     * optional transaction_id. A missing id or filiale throws before the try block. Returns
     * result_msg and trade_state.
     */
    @Override
    public String refund(JSONObject json) {

        String filiale = json.getString("f_filiale");
        // getInt throws JSONException when id is absent or not numeric.
        Integer id = json.getInt("id");

        if (filiale == null || filiale.length() == 0){
            throw new NullPointerException("公司信息不能为空！");
        }

        JSONObject wxConfig = Config.getConfig(filiale);

        JSONObject result = new JSONObject();

        //发送退款请求
        try {
            JSONObject refundParam = new JSONObject();
            //商户号
            String merchantNo = wxConfig.getString("merchantNo");
            //参与渠道ID
            String channelId = wxConfig.getString("channelId");
            //商户下单流水号
            String outTradeNo = json.getString("out_trade_no");
            //机器下单时间yyyy-MM-dd HH:mm:ss
            String orderDate = json.getString("f_send_time");
            //平台中该笔订单交易流水号
            String transactionId = json.optString("transaction_id", "");
            //退款金额
            String refundAmount = json.getString("f_total_fee");

            // machinePayNumber and originalMachinePayNumber both carry the original out trade
            // number, and payCentreOrderNumber is an empty string when transaction_id is absent.
            // transAccount moves the point two places left, for example "1235" becomes "12.35" and
            // "5" becomes "0.05".
            JSONObject body = new JSONObject();
            //参与渠道ID
            body.put("channelId", channelId);
            //商户号
            body.put("merchantNo", merchantNo);
            //退款流水号
            body.put("machinePayNumber", outTradeNo);
            //平台订单号
            body.put("payCentreOrderNumber", transactionId);
            //原支付流水号
            body.put("originalMachinePayNumber", outTradeNo);
            //机器下单时间yyyy-MM-dd HH:mm:ss
            body.put("originalMachineTime", orderDate);
            //机器退款时间yyyy-MM-dd HH:mm:ss
            body.put("machineTime", new DateTime().toString("yyyy-MM-dd HH:mm:ss"));
            //退款金额
            // f_total_fee 为分，平台的金额为元
            body.put("transAccount", new BigDecimal(refundAmount).movePointLeft(2).toString());

            //生成加密请求报文
            String pfxPath = wxConfig.getString("pfxPath");
            String pfxPassWord = wxConfig.getString("pfxPassWord");
            String publicKeyStr = wxConfig.getString("publicKey");
            // Same encrypt-then-sign order as prePay.
            String encryptedData = RsaEncryptUtil.pubEncrypt(body.toString(), publicKeyStr);
            String signRSA = SignUtil.sign(pfxPath, pfxPassWord, encryptedData);

            //发送http请求
            JSONObject param = new JSONObject();
            param.put("merchantNo", merchantNo);
            param.put("channelId", channelId);
            param.put("encryptData", encryptedData);
            param.put("signData", signRSA);

            // Refunds go to their own configured address, RefundUrl.
            String refundUrl = wxConfig.getString("RefundUrl");

            log.debug("远眺科技退款地址: {},退款参数: {}", refundUrl, refundParam);
            String response = HttpUtil.post(refundUrl, param.toString());

            log.debug("远眺科技退款返回加密数据: {}", response);

            // The reply is decrypted with the same public key, as in prePay.
            JSONObject responseData = new JSONObject(response);
            //解密返回的数据
            String decodeData = RsaEncryptUtil.pubDecrypt(responseData.getString("encryptData"), publicKeyStr);
            log.debug("接口数据解密后：{}", decodeData);
            JSONObject data = new JSONObject(decodeData);

            // Errors from here on are only printed, and the method returns whatever result holds
            // so far. For example, if the decrypted data lacks code, getInt throws, result stays
            // empty and "{}" is returned.
            try {
                log.debug("远眺科技退款返回解密数据: {}", data);

                //成功 200
                if (data.getInt("code") != 200) {
                    result.put("result_msg", "退款失败");
                    result.put("trade_state", "FAIL");
                    return result.toString();
                } else {
                    // Code 200 only means the refund was accepted, so the row becomes "退款中";
                    // refundOrderStatus later sets the final state.
                    result.put("result_msg", "退款中");
                    result.put("trade_state", "SUCCESS");
                }

                //推退款状态，修改数据库状态
                //更新微信流水信息表状态
                String state = "退款中";
                // The row is chosen by the id passed in, not by the trade number.
                String update = "update t_weixinreturnxml set f_order_state ='" + state + "' where id = '" + id+ "'";
                sqlServer.runSQL(update);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            log.debug("潜能中行退款异常错误", e);
            result.put("result_msg", "退款失败");
            result.put("trade_state", "FAIL");
        }
        return result.toString();
    }

    /**
     * value is a JSON string with out_trade_no, f_send_time and f_filiale. Everything runs inside
     * the try, so any failure yields status and trade_state "fail". On success the reply uses
     * WeChat-style keys (result_code, trade_state, transaction_id, total_fee, time_end).
     */
    @Override
    public String orderStatus(String value) {

        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            //商户下单流水号: 商户：系统 生成，多次支付流水号不能重复
            String orderNo = jsonObject.getString("out_trade_no");
            //机器下单时间yyyy-MM-dd HH:mm:ss
            String orderDate = jsonObject.getString("f_send_time");
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            //参与渠道ID
            String channelId = wxConfig.getString("channelId");
            String merchantNo = wxConfig.getString("merchantNo");

            // The query body carries no merchantNo; the order is identified by its number and
            // original order time.
            JSONObject body = new JSONObject();
            //参与渠道ID
            body.put("channelId", channelId);
            //商户下单流水号: 商户：系统 生成，多次支付流水号不能重复
            body.put("machinePayNumber", orderNo);
            //机器下单时间yyyy-MM-dd HH:mm:ss
            body.put("machineTime", orderDate);

            String publicKeyStr = wxConfig.getString("publicKey");
            String pfxPath = wxConfig.getString("pfxPath");
            String pfxPassWord = wxConfig.getString("pfxPassWord");
            //生成加密请求报文
            String encryptedData = RsaEncryptUtil.pubEncrypt(body.toString(), publicKeyStr);
            String signRSA = SignUtil.sign(pfxPath, pfxPassWord, encryptedData);

            //发送http请求(post JSON)
            JSONObject param = new JSONObject();
            param.put("merchantNo", merchantNo);
            param.put("channelId", channelId);
            param.put("encryptData", encryptedData);
            param.put("signData", signRSA);

            String QueryUrl = wxConfig.getString("QueryUrl");

            log.debug("开放平台查询地址:{}", QueryUrl);
            log.debug("开放平台查询参数:{}", param);
            String response = HttpUtil.post(QueryUrl, param.toString());
            log.debug("开放平台查询返回报文:{}", response);
            JSONObject responseData = new JSONObject(response);
            //解密返回的数据
            String decodeData = RsaEncryptUtil.pubDecrypt(responseData.getString("encryptData"), publicKeyStr);
            log.debug("接口数据解密后：{}", decodeData);
            JSONObject data = new JSONObject(decodeData);
            //平台提供订单状态
            if (data.getInt("code") == 200) {
                JSONObject dataContent = new JSONObject(data.getString("data"));
                // orderStatus 0 is taken as paid; any other value gives fail.
                if (dataContent.getInt("orderStatus") == 0) {
                    //SUCCESS
                    result.put("result_code", "SUCCESS");
                    // total_fee converts the platform's yuan transAccount to fen, and time_end is
                    // the local time of this query formatted yyyyMMddHHmmss, not the platform's
                    // payment time.
                    result.put("trade_state", "SUCCESS");
                    //支付中心订单号
                    result.put("transaction_id", dataContent.getString("serverOrderNumber"));
                    //付款总金额,单位是分
                    result.put("total_fee", PayUtil.yuan2FenInt(dataContent.get("transAccount")));
                    //支付完成时间
                    result.put("time_end", new DateTime().toString("yyyyMMddHHmmss"));
                } else {
                    result.put("status", "fail");
                    result.put("trade_state", "fail");
                }
            } else {
                result.put("status", "fail");
                result.put("trade_state", "fail");
            }
        } catch (Exception e) {
            log.debug("查询订单出错:" + e);
            result.put("status", "fail");
            result.put("trade_state", "fail");
        }
        return result.toString();
    }

    /**
     * Posts the same query body as orderStatus to the same QueryUrl. A non-zero orderStatus is
     * taken as refunded and triggers two updates. Every branch sets trade_state to FAIL or fail;
     * the refunded case differs by result_msg "退款成功", while the pending cases use return_msg.
     */
    @Override
    public String refundOrderStatus(String value) {

        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            //商户下单流水号
            String orderNo = jsonObject.getString("out_trade_no");
            //机器下单时间yyyy-MM-dd HH:mm:ss
            String orderDate = jsonObject.getString("f_send_time");
            //流水号
            Integer id = jsonObject.getInt("id");
            // getInt on id and the other reads here throw inside the try, giving status "fail".
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            //参与渠道ID
            String channelId = wxConfig.getString("channelId");
            String merchantNo = wxConfig.getString("merchantNo");

            JSONObject body = new JSONObject();
            //参与渠道ID
            body.put("channelId", channelId);
            //商户下单流水号
            body.put("machinePayNumber", orderNo);
            //机器下单时间yyyy-MM-dd HH:mm:ss
            body.put("machineTime", orderDate);

            String publicKeyStr = wxConfig.getString("publicKey");
            String pfxPath = wxConfig.getString("pfxPath");
            String pfxPassWord = wxConfig.getString("pfxPassWord");
            //生成加密请求报文
            String encryptedData = RsaEncryptUtil.pubEncrypt(body.toString(), publicKeyStr);
            String signRSA = SignUtil.sign(pfxPath, pfxPassWord, encryptedData);

            //发送http请求(post JSON)
            JSONObject param = new JSONObject();
            param.put("merchantNo", merchantNo);
            param.put("channelId", channelId);
            param.put("encryptData", encryptedData);
            param.put("signData", signRSA);

            String QueryUrl = wxConfig.getString("QueryUrl");

            log.debug("开放平台退款状态查询地址:{}", QueryUrl);
            log.debug("开放平台退款状态查询参数:{}", param);
            String response = HttpUtil.post(QueryUrl, param.toString());
            log.debug("开放平台退款状态查询返回报文:{}", response);
            JSONObject responseData = new JSONObject(response);
            //解密返回的数据
            String decodeData = RsaEncryptUtil.pubDecrypt(responseData.getString("encryptData"), publicKeyStr);
            log.debug("接口数据解密后：{}", decodeData);
            JSONObject data = new JSONObject(decodeData);
            //平台提供订单状态
            if (data.getInt("code") == 200) {
                JSONObject dataContent = new JSONObject(data.getString("data"));
                // orderStatus 0 means the order still shows as paid, so the caller keeps polling.
                if (dataContent.getInt("orderStatus") != 0) {
                    //订单状态等于已退款
                    String state = "已退款";
                    // The id comes from getInt, so it is always numeric inside the quotes.
                    String update = "update t_weixinreturnxml set f_order_state ='" + state + "' where id = '" + id+ "'";
                    sqlServer.runSQL(update);
                    //更新单据状态，单引号转义
                    String updateSql = "update t_bank_payment set f_state ='无效' where f_trade_number = '" + orderNo.replace("'", "''")+ "'";
                    // Marks the matching bank payment rows as void; single quotes in the trade
                    // number are doubled, so A'1 becomes A''1 inside the literal.
                    sqlServer.runSQL(updateSql);
                    result.put("result_msg", "退款成功");
                    result.put("trade_state", "FAIL");
                } else {
                    //订单状态不等于已退款，继续循环
                    result.put("return_msg", "退款处理中");
                    result.put("trade_state", "FAIL");
                    log.debug("订单状态等于已支付：" + dataContent.getString("orderStatus"));
                }
            } else {
                result.put("return_msg", "退款处理中");
                result.put("trade_state", "FAIL");
                // Any code other than 200 is reported as still processing, not as an error.
                log.debug("查询失败：" + data.getInt("code"));
            }
        } catch (Exception e) {
            log.debug("查询订单出错:" + e);
            result.put("status", "fail");
            result.put("trade_state", "fail");
        }
        return result.toString();
    }
}
