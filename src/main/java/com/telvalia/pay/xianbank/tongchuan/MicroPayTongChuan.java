/*
 * Places and queries bar-code payments through the bank's 统传 channel. prePay checks the request
 * and builds the bank's JSON request. It encrypts the request with the company's secret and
 * private key, POSTs it, and decrypts the reply. It then maps the bank's trade state to an order
 * state and saves the order through logicServer's savewxreturnxml. orderStatus sends the order
 * number and platform id along the same encrypt, post and decrypt path. On SUCCESS it writes the
 * payment details onto the order row already in t_weixinreturnxml. Both methods catch their own
 * exceptions and return a JSON string with result_msg and, on failure, err_msg.
 */
package com.telvalia.pay.xianbank.tongchuan;

import cn.hutool.core.date.DateUtil;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 西安银行统传 付款码支付
 **/
@Component
public class MicroPayTongChuan implements PaySuper {

    private static final Logger log = LoggerFactory.getLogger(MicroPayTongChuan.class);

    /**
     * Runs the savewxreturnxml business logic, which both methods use to persist order data.
     */
    @Autowired
    private LogicServer logicServer;

    /**
     * Used only by orderStatus, to find the id of an order row that already exists.
     */
    @Autowired
    private SqlServer sqlServer;

    /**
     * 西安银行付款码下单
     * @param json 参数
     *        money  支付金额
     *        auth_code 付款码
     *        attach 附加参数
     *        filiale 公司信息
     *        doorId 门店编号
     *        openplAppId 开放平台唯一标识
     */
    @Override
    public String prePay(JSONObject json) {
        // 返回值参数
        JSONObject result = new JSONObject();
        // Every exception below, the validation errors included, ends in the final catch, so the
        // caller gets 支付确认失败 plus the message instead of an exception.
        try{
            // 支付金额，单位为元，转化字符串后，会乘以 100
            String money = String.valueOf(json.get("money"));
            // 付款码
            String auth_code = String.valueOf(json.get("auth_code"));
            // 附加参数
            String attach = String.valueOf(json.get("attach"));
            // 公司信息
            String filiale = String.valueOf(json.get("filiale"));
            // 门店编号
            String doorId = String.valueOf(json.get("doorId"));
            // 开放平台唯一标识
            String openplAppId = String.valueOf(json.get("openplAppId"));

            // All checks run before any config lookup or network call, so a rejected request never
            // reaches the bank.
            if (filiale == null || filiale.length() == 0){
                throw new RuntimeException("公司信息不能为空！");
            }

            // A money value that is not a number makes parseDouble throw, and that is reported
            // like any other failure; "0" and "-1" are rejected here.
            if (Double.parseDouble(money) <= 0){
                throw new RuntimeException("支付金额必须大于0");
            }

            if ("".equals(auth_code)){
                throw new RuntimeException("付款码不能为空!");
            }

            if ("".equals(openplAppId)){
                throw new RuntimeException("开放平台唯一标识不能为空!");
            }

            if ("".equals(doorId)){
                throw new RuntimeException("门店编号不能为空!");
            }

            // 获取公司的配置信息
            JSONObject wxConfig = Config.getConfig(filiale);
            // 商户订单号
            String outTradeNo = PayUtil.getOrderNum(openplAppId);
            // 总金额（分）
            String totalFee = String.valueOf(PayUtil.yuan2FenInt(money));

            // Keys are the bank's field names and must be sent exactly as written, ATTATCH
            // included.
            JSONObject jsonString = new JSONObject();
            jsonString.put("OPENPL_APPID",openplAppId);//平台唯一标识
            jsonString.put("OUT_TRADE_NO",outTradeNo);//商户交易流水号
            jsonString.put("DOOR_ID",doorId);//门店编号
            // At 100 fen per yuan, a money of "12.34" is sent as TOTAL_FEE "1234".
            jsonString.put("TOTAL_FEE",totalFee);//订单总金额，单位为分
            jsonString.put("AUTH_CODE",auth_code);//用户终端条码,支付宝、微信、QQ钱包、翼支付用户的付款码
            jsonString.put("ATTATCH",attach); // 商家数据包

            log.debug("签名参数: {}", jsonString);
            String privateKey = wxConfig.getString("privateKey");//商户RSA私钥
            String openplAppsecret = wxConfig.getString("openpl_appsecret");//平台通信加密密钥
            // The same secret and private key decrypt the reply below, so request and reply must
            // both use this company's config.
            String postMessage = FormatUtils.encryptMessageByPrivateKey(openplAppsecret,privateKey, String.valueOf(jsonString));//加密请求报文
            String microPayUrl = wxConfig.getString("MicroPayUrl");//设置统传的付款码接口地址

            log.debug("西银惠付付款码下单地址: {},下单参数: {}", microPayUrl, jsonString);
            // If doPostBytes returns null, neither branch below runs and the method returns an
            // empty JSON object.
            byte[] data = null;
            try {
                data = HttpNetProvider.doPostBytes(microPayUrl, postMessage, "application/json");
            } catch (Exception e) {
                log.debug("请求响应错误");
                // The rethrow below lands in the outer catch, which overwrites these keys, so the
                // caller sees 支付确认失败 and the rethrown message.
                result.put("result_msg", "请求响应错误");
                result.put("err_msg", e.getMessage());
                throw new RuntimeException("付款码下单请求西银惠付未正常响应");
            }
            if (data != null) {
                String returnMessage = new String(data,StandardCharsets.UTF_8);
                // The decrypted reply is a map, and its key "0" holds the response JSON text
                // parsed on the next line.
                Map<String, String> response = FormatUtils.handleReturnMessage(openplAppsecret,privateKey,returnMessage);//解密返回报文
                JSONObject jo = new JSONObject(response.get("0"));
                log.debug("西银惠付下单返回的信息为 " + jo);
                // Only a "0000" header code leads on to saving the order. Any other code is reported
                // as 支付确认失败 with the bank's H_RSP_MSG.
                if ("0000".equals(jo.getString("H_RSP_CODE"))) {
                    // These identify the order for the caller; a later orderStatus call needs the
                    // same company, platform id and order number.
                    result.put("f_out_trade_no", outTradeNo);
                    result.put("openol_appid", openplAppId);
                    result.put("f_filiale",filiale);
                    result.put("flag", "MicroPayTongChuan");

                    JSONObject saveOrder = new JSONObject();
                    String tradeState =  jo.getString("TRADE_STATE");
                    // A payment that is not settled yet is still saved, as 待查询, so the order can
                    // be looked up again later.
                    if ("NOTPAY".equals(tradeState) || "USERPAYING".equals(tradeState)){
                        saveOrder.put("f_order_state", "待查询");
                        result.put("result_msg", "支付结果未知");
                    } else if ("SUCCESS".equals(tradeState)){
                        saveOrder.put("f_order_state", "已支付");
                        saveOrder.put("f_time_end", jo.getString("TIME_END"));
                        result.put("result_msg", "支付确认成功");
                    } else {
                        throw new RuntimeException("付款码下单失败,银行返回信息:" + jo);
                    }

                    // 获取支付类型
                    String orderType =  jo.optString("PAY_PASS");
                    String payPass = "";
                    // optString yields "" when PAY_PASS is absent, so the switch never sees null
                    // and falls to 未知.
                    switch (orderType){
                        case "000":
                            payPass = "六码合一";break;
                        case "100":
                            payPass = "西安银行";break;
                        case "001":
                            payPass = "支付宝";break;
                        case "010":
                            payPass = "微信";break;
                        case "002":
                            payPass = "翼支付";break;
                        case "003":
                            payPass = "银联支付";break;
                        case "004":
                            payPass = "京东支付";break;
                        case "005":
                            payPass = "QQ钱包支付";break;
                        case "POS":
                            payPass = "银行卡支付";break;
                        case "101":
                            payPass = "智能POS刷卡支付";break;
                        default:
                            payPass = "未知";
                    }
                    // The same label is returned as qrcodetype and stored as f_bank_type.
                    result.put("qrcodetype", payPass);

                    // 获取附加参数
                    JSONObject param = new JSONObject(attach);
                    // attach must be JSON object text; otherwise this constructor throws after the
                    // bank has answered, and the order is not saved.
                    String userFilesId = param.optString("f_userfiles_id", "");

                    // 保存西银惠付下单返回的订单信息
                    saveOrder.put("f_mch_id", jo.optString("MCHNT_NO"));
                    saveOrder.put("f_out_trade_no", outTradeNo);
                    // 定时器查询时要用平台唯一标识
                    saveOrder.put("openol_appid", openplAppId);
                    // optString stores "" for any of these fields the bank leaves out, rather than
                    // failing.
                    saveOrder.put("f_transaction_id", jo.optString("TRANSACTION_ID"));
                    saveOrder.put("f_attach", attach);
                    saveOrder.put("f_order_type", "燃气收费");
                    saveOrder.put("flag", "MicroPayTongChuan");
                    saveOrder.put("f_trade_type", "MICROPAY");
                    saveOrder.put("f_bank_type", payPass);
                    saveOrder.put("f_filiale", filiale);
                    saveOrder.put("f_userfiles_id", userFilesId);
                    saveOrder.put("f_openid", jo.optString("OPENID"));
                    saveOrder.put("f_cash_fee", jo.optString("CASH_FEE"));
                    saveOrder.put("f_total_fee", jo.optString("TOTAL_FEE"));
                    // This overwrites the TIME_END stored for SUCCESS above, so the saved end time
                    // is the local clock in yyyyMMddHHmmss, not the bank's.
                    saveOrder.put("f_time_end", DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss"));

                    // 保存 orgId
                    JSONObject clientConfig = Config.getClientConfig(filiale);
                    // The organisation string comes from the company's client config, not from the
                    // bank reply.
                    saveOrder.put("f_orgid", clientConfig.get("orgStr"));

                    // 保存订单信息（业务数据）
                    logicServer.run("savewxreturnxml", saveOrder);
                } else {
                    // Reached only when H_RSP_CODE is not "0000"; nothing is saved in this case.
                    result.put("result_msg", "支付确认失败");
                    result.put("err_msg", jo.optString("H_RSP_MSG"));
                }
            }
        } catch (Exception e){
            log.debug("西银惠付付款码下单异常错误",e);
            result.put("result_msg", "支付确认失败");
            result.put("err_msg", e.getMessage());
        }
        // Without any exception, result holds result_msg and, on success, the order fields, or is
        // "{}" when data was null.
        return result.toString();
    }

    /**
     * 西安银行付款码结果查询
     * @param value
     *        f_filiale 公司信息
     *        openol_appid 开放平台唯一标识
     *        out_trade_no 商户订单号
     */
    @Override
    public String orderStatus(String value) {
        // 返回参数
        JSONObject result = new JSONObject();
        try {
            // 请求参数
            JSONObject jsonObject = new JSONObject(value);
            // value must be JSON text with f_filiale, openol_appid and out_trade_no; a missing key
            // makes getString throw, and that is reported as 支付确认失败.
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String privateKey = wxConfig.getString("privateKey");//商户RSA私钥
            String openplAppsecret = wxConfig.getString("openpl_appsecret");//平台通信加密密钥
            String openplAppId = jsonObject.getString("openol_appid");
            String outTradeNo = jsonObject.getString("out_trade_no");
            // The query request carries only the platform id and the merchant order number sent at
            // prePay.
            JSONObject jsonString = new JSONObject();
            jsonString.put("OPENPL_APPID",openplAppId);//平台唯一标识
            jsonString.put("OUT_TRADE_NO",outTradeNo);//商户交易流水号

            // 根据私钥加密请求报文
            String postMessage = FormatUtils.encryptMessageByPrivateKey(openplAppsecret,privateKey, String.valueOf(jsonString));
            // 获取付款码的查询地址
            String microqueryUrl = wxConfig.getString("MicroqueryUrl");

            log.debug("西银惠付付款码查询地址: {},查询参数: {}", microqueryUrl, jsonString);
            byte[] data = null;
            try {
                data = HttpNetProvider.doPostBytes(microqueryUrl, postMessage, "application/json");
            } catch (Exception e) {
                log.debug("请求响应错误");
                result.put("result_msg", "请求响应错误");
                result.put("err_msg", e.getMessage());
                // As in prePay, the outer catch replaces these keys with 支付确认失败 and this message.
                throw new RuntimeException("付款码下单请求西银惠付未正常响应");
            }
            if (data != null) {
                String returnMessage = new String(data,StandardCharsets.UTF_8);
                Map<String, String> response = FormatUtils.handleReturnMessage(openplAppsecret,privateKey,returnMessage);//解密返回报文
                // The reply uses the same "0" key layout that prePay decrypts.
                JSONObject jo = new JSONObject(response.get("0"));
                log.debug("西银惠付查询返回的信息为 " + jo);
                if ("0000".equals(jo.getString("H_RSP_CODE"))) {
                    String tradeState =  jo.getString("TRADE_STATE");
                    // Pending states change nothing in the database; the caller is expected to
                    // query again.
                    if ("NOTPAY".equals(tradeState) || "USERPAYING".equals(tradeState)){
                        result.put("result_msg", "支付结果未知");
                    } else if ("SUCCESS".equals(tradeState)){
                        result.put("result_msg", "支付确认成功");
                        // 查询订单号是否在业务系统已经存在
                        JSONArray query = sqlServer.query("select id from t_weixinreturnxml where f_out_trade_no = '" + outTradeNo.replace("'", "''") + "'");
                        JSONObject saveOrder = new JSONObject();
                        // Only an order row that already exists is updated; when none matches,
                        // nothing is saved, though the result still says 支付确认成功.
                        if (query.length() > 0){
                            // 获取支付类型
                            String orderType =  jo.optString("PAY_PASS");
                            String payPass = "";
                            switch (orderType){
                                case "000":
                                    payPass = "六码合一";break;
                                case "100":
                                    payPass = "西安银行";break;
                                case "001":
                                    payPass = "支付宝";break;
                                case "010":
                                    payPass = "微信";break;
                                case "002":
                                    payPass = "翼支付";break;
                                case "003":
                                    payPass = "银联支付";break;
                                case "004":
                                    payPass = "京东支付";break;
                                case "005":
                                    payPass = "QQ钱包支付";break;
                                case "POS":
                                    payPass = "银行卡支付";break;
                                case "101":
                                    payPass = "智能POS刷卡支付";break;
                                default:
                                    payPass = "未知";
                            }
                            // Unlike prePay, no attach, company or user id is set here; only
                            // payment fields and the row id are passed on.
                            saveOrder.put("f_order_state", "已支付");
                            saveOrder.put("f_mch_id", jo.optString("MCHNT_NO"));
                            saveOrder.put("f_transaction_id", jo.optString("TRANSACTION_ID"));
                            saveOrder.put("f_bank_type", payPass);
                            saveOrder.put("f_openid", jo.optString("OPENID"));
                            saveOrder.put("f_cash_fee", jo.optString("CASH_FEE"));
                            saveOrder.put("f_total_fee", jo.optString("TOTAL_FEE"));
                            // The end time written is the time of this query, not the bank's
                            // payment time.
                            saveOrder.put("f_time_end", DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss"));
                            // When several rows share the order number, only the first row's id is
                            // used.
                            saveOrder.put("id", query.getJSONObject(0).get("id"));
                            // 更新已存在订单的支付信息（业务数据）
                            logicServer.run("savewxreturnxml", saveOrder);
                        }
                    } else {
                        // Failed or closed states throw, so the caller receives 支付确认失败 with the
                        // bank reply in err_msg.
                        throw new RuntimeException("付款码下单失败,银行返回信息:" + jo);
                    }
                } else {
                    // A non-"0000" header is reported as a communication failure, not as a payment
                    // failure.
                    result.put("result_msg", "查询通讯失败");
                    // getString throws when H_RSP_MSG is absent, and the outer catch then turns
                    // the result into 支付确认失败.
                    result.put("err_msg", jo.getString("H_RSP_MSG"));
                }
            }
        } catch (Exception e){
            log.debug("西银惠付付款码查询异常错误:",e);
            // This overwrites any result_msg set earlier in this call, the 支付确认成功 from a SUCCESS
            // reply included when the update that follows it fails.
            result.put("result_msg", "支付确认失败");
            result.put("err_msg", e.getMessage());
        }
        return result.toString();
    }
}
