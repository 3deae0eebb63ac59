/*
 * Connects the payment flow to a bank gateway that takes signed form-style messages: each
 * operation builds a parameter object, renders it as key=value pairs joined by &, signs that text
 * with the merchant's private certificate, and posts or returns it as transData plus signMsg.
 * Gateway replies are checked against the gateway public certificate before their pairs are parsed
 * back into JSON and mapped to result_code, trade_state and result_msg. prePay records the order
 * with its merchant order number and date, which status queries and refunds later expect back as
 * out_trade_no and f_trdate. refund moves a stored row to 退款中, refundOrderStatus moves it to 已退款
 * on confirmation, getRecordFile stores and unpacks a day's reconciliation archive, and
 * notifySuccess builds the signed reply to an asynchronous notice.
 */
package com.telvalia.pay.sxnxs.jingyang;

import com.af.plugins.RestTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.pay.NotifySuper;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.pay.yuantiao.SignUtil;
import com.telvalia.pay.yuantiao.ValidateUtil;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.FileUtils;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component serving the pay, refund and notify contracts for one gateway; every operation
 * reads merchant number, certificate path and password, and gateway URLs from the per-company
 * config selected by the caller's filiale value.
 */
@Component
public class JsApiJingYang implements PaySuper, RefundSuper, NotifySuper {

    private static final Logger log = LoggerFactory.getLogger(JsApiJingYang.class);
    /**
     * Used only by prePay, to persist the new order through the "savewxreturnxml" logic.
     */
    private final LogicServer logicServer;
    /**
     * Used by refund and refundOrderStatus to update the order row's state directly with SQL.
     */
    private final SqlServer sqlServer;

    public JsApiJingYang(LogicServer logicServer, SqlServer sqlServer) {
        this.logicServer = logicServer;
        this.sqlServer = sqlServer;
    }

    /**
     * Builds and signs the order message and records the order, but does not contact the gateway
     * itself: the caller receives transData, signMsg and payUrl and submits them. A missing money,
     * openid, attach, filiale or userid key makes getString throw before the try block, so the
     * caller gets an exception rather than a 500 JSON result.
     */
    @Override
    public String prePay(JSONObject json) {
        String money = json.getString("money");
        String openid = json.getString("openid");
        String newAttach = json.getJSONObject("attach").toString();
        JSONObject attach = json.getJSONObject("attach");
        JSONObject newAttachParam = new JSONObject();
        log.debug("下单attach=" + attach);
        // For the siteOtherFee type only the user file id and money are kept, each defaulting to
        // an empty string when absent; other types keep the attach text unchanged.
        if (attach.has("f_type") && "siteOtherFee".equals(attach.getString("f_type"))) {
            newAttachParam.put("f_userfiles_id", attach.optString("f_userfiles_id", ""));
            newAttachParam.put("money", attach.optString("money", ""));
            newAttach = newAttachParam.toString();
        }
        String filiale = json.getString("filiale");
        String userfilesid = json.optString("userfilesid", "");
        String userId = json.getString("userid");
        String orderType = json.optString("orderType", "燃气收费");
        // getString has already thrown if the key is absent, so this check catches the
        // empty-string case; it runs outside the try, so it reaches the caller as an exception.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject result = new JSONObject();
        try {
            JSONObject wxConfig = Config.getConfig(filiale);
            String merchId = wxConfig.getString("merchId"); // 商户号
            String certPassword = wxConfig.getString("certPassword"); // 证书密码
            String privatePfxPath = wxConfig.getString("privatePfxPath"); // 证书路径
            String gatewayPublicCerPath = wxConfig.getString("gatewayPublicCerPath"); // 公钥证书路径
            // Today's date in yyyyMMdd; the same value is saved as f_trdate, which refund later
            // sends as the original order date.
            String merchDate = new SimpleDateFormat("yyyyMMdd").format(new Date()); // 商户日期
            String payUrl = wxConfig.getString("payUrl"); // 网关地址

            // Fresh merchant order number; it goes to the gateway as merchOrderId and is saved as
            // f_out_trade_no, the key later queries look up by.
            String merchOrderId = PayUtil.getOutTradeNo();

            JSONObject payParam = new JSONObject();
            payParam.put("versionNo", "1.0.0");
            payParam.put("merchId", merchId);
            payParam.put("merchDate", merchDate);
            payParam.put("merchOrderId", merchOrderId);
            // The order name is the order type followed by the user id, for example the default
            // "燃气收费" plus the caller's userid.
            payParam.put("orderName", orderType + userId);
            payParam.put("ccy", "CNY");
            // The gateway amount is in yuan as a double, so "12.50" is sent as 12.5, while the
            // stored total is converted to fen.
            payParam.put("txnAmt", Double.valueOf(money));
            payParam.put("orderTime", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));
            payParam.put("frontURL", wxConfig.getString("payRedirectUrl"));

            // formatURL with an empty base renders the parameters as a query string; removing the
            // first '?' leaves only the key=value pairs, which is the exact text that gets signed
            // and sent as transData.
            String transData = RestTools.formatURL("", payParam).replaceFirst("\\?", ""); // 去掉问号

            log.info("源数据：{}", transData);

            // The signature must be computed over the final transData string; changing transData
            // after this point would make the gateway reject the signature.
            String signMsg = SignUtil.sign(privatePfxPath, certPassword, transData);

            log.info("源数据签名：{}", signMsg);

            // 最终提交的数据
            JSONObject payEndParam = new JSONObject();
            payEndParam.put("transData", transData); // 业务报文
            payEndParam.put("signMsg", signMsg); // 签名
            log.info("陕西信合银行下单参数：{}, 网关地址：{}", payEndParam, payUrl);
            // 处理下单数据
            JSONObject saveOrder = new JSONObject();
            // The order row is written before the signed message is returned, with state 已下单; if
            // saving throws, the catch turns the whole call into a 500 result and no payment
            // parameters are returned.
            saveOrder.put("f_out_trade_no", merchOrderId);
            saveOrder.put("f_attach", attach);
            saveOrder.put("f_openid", openid);
            saveOrder.put("f_trdate", merchDate);
            saveOrder.put("flag", "JsApiJingYang");
            saveOrder.put("f_order_state", "已下单");
            saveOrder.put("f_order_type", orderType);
            saveOrder.put("f_trade_type", "JSAPI");
            saveOrder.put("f_filiale", filiale);
            saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
            saveOrder.put("f_userid", userId);
            saveOrder.put("f_userfiles_id", userfilesid);
            JSONObject clientConfig = Config.getClientConfig(filiale);
            // Organisation id comes from the client-side config of the same company, not from the
            // payment config.
            saveOrder.put("f_orgid", clientConfig.get("orgStr"));
            logicServer.run("savewxreturnxml", saveOrder);
            // 将网关地址放进去
            payEndParam.put("payUrl", payUrl);

            result.put("code", "200");
            result.put("msg", "参数组织成功");
            // On success the returned JSON is payEndParam itself, containing transData, signMsg
            // and payUrl.
            result = payEndParam;
        } catch (Exception e) {
            // Any failure from config lookup, signing or order saving lands here and is reported
            // as code 500 with the exception message.
            log.debug("下单异常，异常内容：" + e.getMessage());
            result.put("code", "500");
            result.put("msg", "下单异常，异常内容：" + e.getMessage());
        }
        return result.toString();
    }

    /**
     * Takes a JSON string with f_filiale, out_trade_no and f_total_fee, asks the gateway for the
     * payment state, and maps it to WeChat-style fields; every failure path yields result_code and
     * trade_state FAIL.
     */
    @Override
    public String orderStatus(String queryVal) {
        JSONObject result = new JSONObject();

        try {
            log.info("主动查询订单状态：{}", queryVal);
            JSONObject jsonObject = new JSONObject(queryVal);
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String merchId = wxConfig.getString("merchId"); // 商户号
            String certPassword = wxConfig.getString("certPassword"); // 证书密码
            String privatePfxPath = wxConfig.getString("privatePfxPath"); // 证书路径
            String gatewayPublicCerPath = wxConfig.getString("gatewayPublicCerPath"); // 公钥证书路径
            String queryUrl = wxConfig.getString("queryUrl"); // 网关地址

            // 封装查询订单参数
            JSONObject queryParam = new JSONObject();
            queryParam.put("versionNo", "1.0.0");
            // orderType "01" queries a payment; refundOrderStatus sends "02" for the same order
            // number to query its refund.
            queryParam.put("orderType", "01");
            queryParam.put("merchId", merchId);
            queryParam.put("merchOrderId", jsonObject.getString("out_trade_no"));
            // merchDate here is the query date, not the date the order was placed.
            queryParam.put("merchDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));

            String transData = RestTools.formatURL("", queryParam).replaceFirst("\\?", ""); // 去掉问号

            log.info("源数据：{}", transData);

            String signMsg = SignUtil.sign(privatePfxPath, certPassword, transData);

            log.info("源数据签名：{}", signMsg);

            // 最终提交的数据
            JSONObject payEndParam = new JSONObject();
            payEndParam.put("transData", transData); // 业务报文
            payEndParam.put("signMsg", signMsg); // 签名
            log.info("陕西信合银行查询订单状态参数：{}, 网关地址：{}", payEndParam, queryUrl);
            // 发送请求，查询订单状态
            String resp = RestTools.post(queryUrl, payEndParam);
            log.info("请求返回参数：{}", resp);
            JSONObject respData = new JSONObject(resp);
            String respTransData = respData.getString("transData");
            String respSignMsg = respData.getString("signMsg");
            // Only a reply whose transData verifies against the gateway public certificate is
            // parsed; otherwise the method reports a signature failure without reading the reply.
            boolean validate = ValidateUtil.validate(gatewayPublicCerPath, respTransData, respSignMsg);
            if (validate) {
                JSONObject respTrans = new JSONObject();
                // Each pair is split at its first '=', so a value that itself contains '=' stays
                // whole, and a repeated key keeps its last value. A pair with no '=' gives indexOf
                // -1, substring throws, and the outer catch reports FAIL with the exception
                // message.
                String[] split = respTransData.split("&");
                for (String s : split) {
                    int idx = s.indexOf("=");
                    String key = s.substring(0, idx);
                    String value = s.substring(idx + 1);
                    respTrans.put(key, value);
                }
                // The query itself succeeded only when retCode is 000000 and retMsg is 交易成功; any
                // other reply reports the gateway's retMsg. Payment state is then read separately
                // from txnStat.
                if (respTrans.get("retCode").toString().equals("000000") && respTrans.getString("retMsg").equals("交易成功")) {
                    String txnStat = respTrans.getString("txnStat");
                    String txnMsg;
                    // txnStat 01 to 04 map to processing, success, failure and order-not-found;
                    // any other code maps to unknown and is treated as not successful.
                    switch (txnStat) {
                        case "01":
                            txnMsg = "交易处理中";
                            break;
                        case "02":
                            txnMsg = "交易成功";
                            break;
                        case "03":
                            txnMsg = "交易失败";
                            break;
                        case "04":
                            txnMsg = "订单不存在";
                            break;
                        default:
                            txnMsg = "交易状态未知";
                            break;
                    }
                    log.info("订单{}状态为:{}", respTrans.getString("merchOrderId"), txnMsg);
                    // Only txnStat "02" produces SUCCESS; total_fee is echoed from the caller's
                    // f_total_fee, not taken from the gateway reply.
                    if (txnMsg.equals("交易成功")) {
                        // 交易成功，返回给公众号参数
                        result.put("result_code", "SUCCESS");
                        result.put("trade_state", "SUCCESS");
                        result.put("transaction_id", respTrans.getString("txnSeq")); // 这个是陕西流水号
                        // time_end carries the gateway's txnDate value as returned.
                        result.put("time_end", respTrans.getString("txnDate"));
                        result.put("bank_type", ""); // 陕西信合这里不返回
                        result.put("total_fee", jsonObject.getInt("f_total_fee"));
                    } else {
                        log.error("陕西信合查询订单状态不是交易成功");
                        result.put("result_code", "FAIL");
                        result.put("trade_state", "FAIL");
                        result.put("result_msg", txnMsg);
                    }
                } else {
                    log.error("陕西信合查询订单状态失败");
                    result.put("result_code", "FAIL");
                    result.put("trade_state", "FAIL");
                    result.put("result_msg", respTrans.getString("retMsg"));
                }
            } else {
                log.debug("陕西信合缴费查询订单验签失败");
                result.put("result_code", "FAIL");
                result.put("trade_state", "FAIL");
                result.put("result_msg", "中国银行缴费查询订单验签失败");
            }
        } catch (Exception e) {
            log.error("陕西信合查询订单状态失败");
            result.put("result_code", "FAIL");
            result.put("trade_state", "FAIL");
            result.put("result_msg", e.getMessage());
        }
        return result.toString();
    }

    /**
     * Needs f_filiale, id, f_trdate, out_trade_no and f_total_fee in the input; a missing
     * f_filiale or id, or an empty filiale, throws to the caller before the try block, as does a
     * failing config lookup on the next line. A SUCCESS result means the gateway accepted the
     * refund, not that it finished.
     */
    @Override
    public String refund(JSONObject jsonObject) {
        String filiale = jsonObject.getString("f_filiale");
        Integer id = jsonObject.getInt("id");
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();
        try {
            // The payment notify URL is reused as backURL, so the gateway's refund result is sent
            // to the same address as payment notices.
            String payNotifyUrl = wxConfig.getString("payNotifyUrl");
            String merchId = wxConfig.getString("merchId"); // 商户号
            String refundUrl = wxConfig.getString("refundUrl"); // 退款地址
            String certPassword = wxConfig.getString("certPassword"); // 证书密码
            String privatePfxPath = wxConfig.getString("privatePfxPath"); // 证书路径
            String gatewayPublicCerPath = wxConfig.getString("gatewayPublicCerPath"); // 公钥证书路径
            // The refund gets its own new merchant order number; the original payment is
            // identified by primMerchOrderId and primMerchOrderDate.
            String refundOrderId = PayUtil.getOutTradeNo();


            //封装退款需要的参数
            JSONObject payParam = new JSONObject();
            payParam.put("versionNo", "1.0.0");
            payParam.put("merchId", merchId);
            payParam.put("merchDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
            payParam.put("merchTime", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));
            payParam.put("refundMerchOrderId", refundOrderId);
            payParam.put("primMerchOrderDate", jsonObject.getString("f_trdate"));
            payParam.put("primMerchOrderId", jsonObject.getString("out_trade_no"));
            payParam.put("ccy", "CNY");
            // f_total_fee 为分，网关的金额为元
            payParam.put("refundAmt", new BigDecimal(jsonObject.getString("f_total_fee")).movePointLeft(2).doubleValue());
            payParam.put("backURL", payNotifyUrl);

            String transData = RestTools.formatURL("", payParam).replaceFirst("\\?", ""); // 去掉问号

            log.info("源数据：{}", transData);

            // 进行签名
            String signMsg = SignUtil.sign(privatePfxPath, certPassword, transData);

            log.info("源数据签名：{}", signMsg);

            // 最终提交的数据
            JSONObject payEndParam = new JSONObject();
            payEndParam.put("transData", transData); // 业务报文
            payEndParam.put("signMsg", signMsg); // 签名
            log.info("陕西信合银行退款参数：{}, 网关地址：{}", payEndParam, refundUrl);
            // 发送请求，进行退款
            String resp = RestTools.post(refundUrl, payEndParam);
            log.info("请求返回参数：{}", resp);
            // 验签
            JSONObject respData = new JSONObject(resp);
            String respTransData = respData.getString("transData");
            String respSignMsg = respData.getString("signMsg");
            boolean validate = ValidateUtil.validate(gatewayPublicCerPath, respTransData, respSignMsg);
            if (validate) {
                JSONObject respTrans = new JSONObject();
                String[] split = respTransData.split("&");
                for (String s : split) {
                    int idx = s.indexOf("=");
                    String key = s.substring(0, idx);
                    String value = s.substring(idx + 1);
                    respTrans.put(key, value);
                }
                // Acceptance requires retCode 000000 and retMsg 交易成功; any other reply, a failed
                // signature check or an exception leaves the row untouched and returns FAIL.
                if (respTrans.get("retCode").toString().equals("000000") && respTrans.getString("retMsg").equals("交易成功")) {
                    result.put("result_msg", "退款中");
                    result.put("trade_state", "SUCCESS"); // 退款SUCCESS是退款中，最终退款结果需要异步通知
                    // The row is marked 退款中 and stores the response's merchOrderId as f_refund_id,
                    // with single quotes doubled; id came from getInt, so it is always an integer.
                    sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='退款中' ,f_refund_id = '" + respTrans.getString("merchOrderId").replace("'", "''") + "' where id = '" + id + "'");
                } else {
                    result.put("result_msg", "退款失败");
                    result.put("trade_state", "FAIL");
                }
            } else {
                result.put("result_msg", "验签失败");
                result.put("trade_state", "FAIL");
            }
        } catch (Exception e) {
            log.debug("陕西信合退款异常错误", e);
            result.put("result_msg", "退款失败");
            result.put("trade_state", "FAIL");
        }
        return result.toString();
    }

    /**
     * Takes a JSON string with id, f_filiale and out_trade_no and queries the refund state of that
     * original order; only a confirmed success changes the database.
     */
    @Override
    public String refundOrderStatus(String queryVal) {
        JSONObject result = new JSONObject();

        try {
            log.info("主动查询订单退款状态：{}", queryVal);
            JSONObject jsonObject = new JSONObject(queryVal);
            int id = jsonObject.getInt("id");
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String merchId = wxConfig.getString("merchId"); // 商户号
            String certPassword = wxConfig.getString("certPassword"); // 证书密码
            String privatePfxPath = wxConfig.getString("privatePfxPath"); // 证书路径
            String gatewayPublicCerPath = wxConfig.getString("gatewayPublicCerPath"); // 公钥证书路径
            String queryUrl = wxConfig.getString("queryUrl"); // 网关地址

            // 封装查询订单参数
            JSONObject queryParam = new JSONObject();
            queryParam.put("versionNo", "1.0.0");
            // "02" selects the refund state of the order rather than its payment state.
            queryParam.put("orderType", "02");
            queryParam.put("merchId", merchId);
            queryParam.put("merchOrderId", jsonObject.getString("out_trade_no"));
            queryParam.put("merchDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));

            String transData = RestTools.formatURL("", queryParam).replaceFirst("\\?", ""); // 去掉问号

            log.info("源数据：{}", transData);

            String signMsg = SignUtil.sign(privatePfxPath, certPassword, transData);

            log.info("源数据签名：{}", signMsg);

            // 最终提交的数据
            JSONObject payEndParam = new JSONObject();
            payEndParam.put("transData", transData); // 业务报文
            payEndParam.put("signMsg", signMsg); // 签名
            log.info("陕西信合银行查询订单退款状态参数：{}, 网关地址：{}", payEndParam, queryUrl);
            // 发送请求，查询订单状态
            String resp = RestTools.post(queryUrl, payEndParam);
            log.info("请求返回参数：{}", resp);
            JSONObject respData = new JSONObject(resp);
            String respTransData = respData.getString("transData");
            String respSignMsg = respData.getString("signMsg");
            boolean validate = ValidateUtil.validate(gatewayPublicCerPath, respTransData, respSignMsg);
            if (validate) {
                JSONObject respTrans = new JSONObject();
                // Same pair parsing as orderStatus: first '=' splits key from value, and a
                // malformed pair ends in the catch.
                String[] split = respTransData.split("&");
                for (String s : split) {
                    int idx = s.indexOf("=");
                    String key = s.substring(0, idx);
                    String value = s.substring(idx + 1);
                    respTrans.put(key, value);
                }
                if (respTrans.get("retCode").toString().equals("000000") && respTrans.getString("retMsg").equals("交易成功")) {
                    String txnStat = respTrans.getString("txnStat");
                    String txnMsg;
                    switch (txnStat) {
                        case "01":
                            txnMsg = "交易处理中";
                            break;
                        case "02":
                            txnMsg = "交易成功";
                            break;
                        case "03":
                            txnMsg = "交易失败";
                            break;
                        case "04":
                            txnMsg = "订单不存在";
                            break;
                        default:
                            txnMsg = "交易状态未知";
                            break;
                    }
                    log.info("订单{}退款状态为:{}", respTrans.getString("merchOrderId"), txnMsg);
                    // A confirmed refund marks the row 已退款. trade_state is FAIL in every branch of
                    // this method, so callers tell this outcome apart only by result_msg 退款成功.
                    if (txnMsg.equals("交易成功")) {
                        sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='已退款' where id = '" + id + "'");
                        result.put("result_msg", "退款成功");
                        result.put("trade_state", "FAIL");
                    } else {
                        log.error("陕西信合查询订单退款状态不是交易成功");
                        result.put("result_code", "FAIL");
                        result.put("trade_state", "FAIL");
                        result.put("result_msg", txnMsg);
                    }
                } else {
                    log.error("陕西信合查询订单退款状态失败");
                    result.put("result_code", "FAIL");
                    result.put("trade_state", "FAIL");
                    result.put("result_msg", respTrans.getString("retMsg"));
                }
            } else {
                log.debug("陕西信合缴费查询退款订单验签失败");
                result.put("result_code", "FAIL");
                result.put("trade_state", "FAIL");
                result.put("result_msg", "中国银行缴费查询订单验签失败");
            }
        } catch (Exception e) {
            log.error("陕西信合查询订单退款状态失败");
            result.put("result_code", "FAIL");
            result.put("trade_state", "FAIL");
            result.put("result_msg", e.getMessage());
        }
        return result.toString();
    }

    /**
     * Downloads the reconciliation archive for one date, writes it under the configured
     * mendRecordPath and unpacks it; unlike the other operations it returns the JSONObject rather
     * than its string form.
     */
    @Override
    public JSONObject getRecordFile(JSONObject recordFileParam) {
        JSONObject result = new JSONObject();

        try {
            String filiale = recordFileParam.getString("f_filiale");
            JSONObject wxConfig = Config.getConfig(filiale);
            String merchId = wxConfig.getString("merchId"); // 商户号
            String certPassword = wxConfig.getString("certPassword"); // 证书密码
            String privatePfxPath = wxConfig.getString("privatePfxPath"); // 证书路径
            String gatewayPublicCerPath = wxConfig.getString("gatewayPublicCerPath"); // 公钥证书路径
            String recordFileUrl = wxConfig.getString("recordFileUrl"); // 下载对账单地址

            //默认时间为前一天
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -1);
            String txnDate = recordFileParam.optString("txnDate", new SimpleDateFormat("yyyyMMdd").format(cal.getTime()));

            // 封装下载对账文件参数
            JSONObject getRecordFile = new JSONObject();
            getRecordFile.put("versionNo", "1.0.0");
            getRecordFile.put("merchId", merchId);
            // A new sequence number is generated for each download request.
            getRecordFile.put("merchSeq", PayUtil.getOutTradeNo());
            getRecordFile.put("chkDate", txnDate);

            String transData = RestTools.formatURL("", getRecordFile).replaceFirst("\\?", ""); // 去掉问号

            log.info("源数据：{}", transData);

            String signMsg = SignUtil.sign(privatePfxPath, certPassword, transData);

            log.info("源数据签名：{}", signMsg);

            // 最终提交的数据
            JSONObject payEndParam = new JSONObject();
            payEndParam.put("transData", transData); // 业务报文
            payEndParam.put("signMsg", signMsg); // 签名
            log.info("陕西信合银行下载对账文件参数：{}, 网关地址：{}", payEndParam, recordFileUrl);
            // 发送请求，下载对账文件
            String resp = RestTools.post(recordFileUrl, payEndParam);
            log.info("请求返回参数：{}", resp);
            JSONObject respData = new JSONObject(resp);
            String respTransData = respData.getString("transData");
            String respSignMsg = respData.getString("signMsg");
            // 验签
            boolean validate = ValidateUtil.validate(gatewayPublicCerPath, respTransData, respSignMsg);
            if (validate) {
                JSONObject respTrans = new JSONObject();
                String[] split = respTransData.split("&");
                for (String s : split) {
                    int idx = s.indexOf("=");
                    String key = s.substring(0, idx);
                    String value = s.substring(idx + 1);
                    respTrans.put(key, value);
                }
                // Only retCode is checked here; retMsg is read just to report a failure.
                if (respTrans.getString("retCode").equals("000000")) {
                    String fileData = respTrans.getString("fileData");
                    if (!fileData.isEmpty()) {
                        // Files go to mendRecordPath/merchId/txnDate.zip and unpack into
                        // mendRecordPath/merchId/txnDate, so a second download for the same
                        // merchant and date targets the same paths.
                        String zipFilePath = Config.wechatConfig.getString("mendRecordPath") + File.separator + merchId + File.separator + txnDate + ".zip";// zip文件存储路径
                        String unzipDir = Config.wechatConfig.getString("mendRecordPath") + File.separator + merchId + File.separator + txnDate;// 解压文件存储路径
                        // The archive must be written before unzip runs, since unzip reads the
                        // file that was just decoded from fileData.
                        FileUtils.decodeFileContent(zipFilePath, fileData); // base64解码并生成zip文件
                        FileUtils.unzip(zipFilePath, unzipDir); // 解压zip文件
                        log.error("陕西信合下载对账单成功");
                        result.put("result_code", "SUCCESS");
                        result.put("trade_state", "SUCCESS");
                        result.put("result_msg", "对账单下载成功");
                    } else {
                        log.error("陕西信合下载对账单失败,文件内容为空");
                        result.put("result_code", "FAIL");
                        result.put("trade_state", "FAIL");
                        result.put("result_msg", "文件内容为空");
                    }
                } else {
                    log.error("陕西信合下载对账单失败");
                    result.put("result_code", "FAIL");
                    result.put("trade_state", "FAIL");
                    result.put("result_msg", respTrans.getString("retMsg"));
                }
            } else {
                log.error("陕西信合下载对账单失败，验签失败");
                result.put("result_code", "FAIL");
                result.put("trade_state", "FAIL");
                result.put("result_msg", "验签失败");
            }
        } catch (Exception e) {
            log.error("下载对账文件失败{}", e.getMessage());
            result.put("result_code", "FAIL");
            result.put("trade_state", "FAIL");
            result.put("result_msg", "请求错误");
        }
        return result;
    }

    /**
     * Builds the signed acknowledgement (retCode 000000, 受理成功) for an asynchronous notice; only
     * f_filiale is read from the notice. If config lookup or signing fails, the empty result "{}"
     * is returned instead.
     */
    @Override
    public String notifySuccess(JSONObject notifyData) {
        JSONObject result = new JSONObject();
        try {
            String filiale = notifyData.getString("f_filiale");
            JSONObject wxConfig = Config.getConfig(filiale);
            String certPassword = wxConfig.getString("certPassword"); // 证书密码
            String privatePfxPath = wxConfig.getString("privatePfxPath"); // 证书路径
            //组织返回参数
            JSONObject returnData = new JSONObject();
            returnData.put("versionNo", "1.0.0");			//版本号，定值
            returnData.put("retMsg", "受理成功");
            returnData.put("retCode", "000000");

            // The reply uses the same pair rendering and signing as the outgoing requests, so the
            // gateway can verify it with the merchant certificate.
            String transData = RestTools.formatURL("", returnData).replaceFirst("\\?", ""); // 去掉问号

            log.info("源数据：{}", transData);
            // 签名
            String signMsg = SignUtil.sign(privatePfxPath, certPassword, transData);

            log.info("源数据签名：{}", signMsg);

            // 最终返回的数据
            JSONObject payEndParam = new JSONObject();
            payEndParam.put("transData", transData); // 业务报文
            payEndParam.put("signMsg", signMsg); // 签名

            result = payEndParam;
        } catch (Exception e) {
            log.error("异步通知处理失败");
        }
        return result.toString();
    }
}
