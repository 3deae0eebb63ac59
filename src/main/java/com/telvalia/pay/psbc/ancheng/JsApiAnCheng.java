/*
 * Talks to a bank's open payment platform for one company per call. prePay opens a payment and
 * returns the cashier page, orderStatus asks whether an order is paid, and getRecordFile downloads
 * the reconciliation file for a date and stores each row. All three follow the same path: load the
 * company's keys into the static fields of PSBCSignUtils, build a head/body JSON message, encrypt
 * it and sign the ciphertext. They then post "signature|+|ciphertext" to openPayUri followed by
 * channelId, decrypt the reply and check head.respCode against "000000". Because the keys are
 * shared static state, these three methods are synchronized, so a concurrent call on this bean
 * cannot replace the keys mid-request. The refund methods do no work.
 */
package com.telvalia.pay.psbc.ancheng;

import cn.hutool.core.date.DateTime;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.pay.psbc.mengzhou.HttpService;
import com.telvalia.util.FileUtils;
import com.telvalia.util.PSBCSignUtils;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 安澄 邮储银行 api
 * PSBCSignUtils 的密钥是共用的静态字段，用到密钥的方法逐个执行
 */
@Component
public class JsApiAnCheng implements PaySuper, RefundSuper {
    private static final Logger log = LoggerFactory.getLogger(JsApiAnCheng.class);
    /**
     * Receives the order record (savewxreturnxml) from prePay and each reconciliation row
     * (saveBankPayment) from getRecordFile.
     */
    @Autowired
    private LogicServer logicServer;

    /**
     * 预支付
     *
     * @param json {
     *             filiale : 'xxx',//公司信息
     *             openid : 'xxx',//openid
     *             money : 0.01,//付多少钱
     *             attach : {}//附加信息
     *             }
     * @return JSONObject {
     * stute : success/fail,
     * cashierHtml : 收银台页面（成功时）,
     * respMsg : 错误信息（失败时）
     * }
     */
    @Override
    public synchronized String prePay(JSONObject json) {
        String money = json.getString("money");
        String openid = json.getString("openid");
        String attach = json.getJSONObject("attach").toString();
        // 公司信息
        String filiale = json.getString("filiale");
        // Checked before the try, so an empty company code throws to the caller instead of
        // producing a stute "fail" result.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();

        try {
            log.debug("进入");
            // Setting the keys and every later encrypt, sign and decrypt happen inside one
            // synchronized call. The lock is this bean's monitor, so it only orders calls made
            // through this instance.
            PSBCSignUtils.openPayPrivateKey = wxConfig.getString("privateKey");
            PSBCSignUtils.openPayPublicKey = wxConfig.getString("publicKey");
            log.debug(PSBCSignUtils.openPayPublicKey);
            String channelId = wxConfig.getString("channelId");
            String payItemNo = "";
            payItemNo = wxConfig.getString("ranQiPayItemNo");

            log.debug(channelId);
            log.debug(payItemNo);
            String txnAmt = money;
            log.debug(txnAmt);
            String openId = openid;
            log.debug(openId);
            // orderNo is the merchant order number shared by the platform request and the saved
            // record; msgId comes from a separate call to the same generator.
            String orderNo = PayUtil.getOrderNoByNumber();
            log.debug(orderNo);
            String notifyUrl = wxConfig.getString("wechatNotify");
            log.debug(notifyUrl);
            String openPayUri = wxConfig.getString("openPayUri");
            log.debug("开放式缴费平台地址:{}", openPayUri);
            JSONObject message = new JSONObject();
            JSONObject head = new JSONObject();
            JSONObject body = new JSONObject();

            head.put("version", "1.0.0");
            head.put("trancode", "pay");
            head.put("msgId", PayUtil.getOrderNoByNumber());
            head.put("channelId", channelId);
            message.put("head", head);

            body.put("payItemNo", payItemNo);
            body.put("orderNo", orderNo);
            body.put("orderDesc", "test");
            // The amount in yuan becomes whole fen with half-up rounding: "0.01" gives 1, and
            // "12.345" gives 1234.5, which rounds to 1235. A non-numeric money string throws and
            // ends in the catch.
            body.put("txnAmt", String.valueOf(new BigDecimal(txnAmt).multiply(new BigDecimal("100")).setScale(0, BigDecimal.ROUND_HALF_UP)));
            body.put("backUrl", notifyUrl);
            body.put("frontUrl", "http://wxtest.example/h5/#/paySuccess");
            body.put("txnType", "1");
            body.put("txnTime", new DateTime().toString("yyyyMMddHHmmss"));
            body.put("openId", openId);
            body.put("extends1", "");
            body.put("extends2", "");
            body.put("extends3", "");
            body.put("extends4", "");

            message.put("body", body);
            String plaintext = message.toString();
            log.debug("下单明文为：{}", plaintext);
            String ciphertext = PSBCSignUtils.encrypt(channelId, plaintext);

            String signature = PSBCSignUtils.sign(channelId, ciphertext);

            // The signature covers the ciphertext, not the plaintext, and the two are joined with
            // the literal "|+|" separator.
            String cipherInfo = signature + "|+|" + ciphertext;
            String uri = openPayUri + channelId;
            String response = new HttpService().sendPost(uri, cipherInfo);
            log.info("接口返回密文为：{}", response);

            // The reply is decrypted with the same channelId, and its head.respCode decides
            // success. Any parse error or missing key is caught below as a failure.
            String res = PSBCSignUtils.decrypt(response, channelId);
            log.info("下单接口返回明文为：{}", res);

            JSONObject data = new JSONObject(res);

            if ("000000".equals(data.getJSONObject("head").getString("respCode"))) {
                result.put("stute", "success");
                result.put("cashierHtml", data.getJSONObject("body").getString("cashierHtml"));

                // 保存下单数据
                JSONObject saveOrder = new JSONObject();
                saveOrder.put("f_out_trade_no", orderNo);
                saveOrder.put("f_attach", attach);
                saveOrder.put("f_openid", openid);
                saveOrder.put("flag", "JsApiAnCheng");
                saveOrder.put("f_order_state", "已下单");
                saveOrder.put("f_order_type", "燃气收费");
                saveOrder.put("f_trade_type", "JSAPI");
                saveOrder.put("f_filiale", filiale);
                // The saved amount is computed again by PayUtil.yuan2FenInt from money, separately
                // from the BigDecimal value sent as txnAmt.
                saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
                JSONObject clientConfig = Config.getClientConfig(filiale);
                saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                // The order is recorded only after a success code, so a failed request leaves no
                // row to query later.
                logicServer.run("savewxreturnxml", saveOrder);
            } else {
                result.put("stute", "fail");
                result.put("respMsg", data.getJSONObject("head").getString("respMsg"));
            }
        } catch (Exception e) {
            result.put("stute", "fail");
            // respMsg holds the exception object itself rather than its message.
            result.put("respMsg", e);
            log.debug("邮储银行下单异常错误", e);
        }
        return result.toString();
    }

    /**
     * 查询订单状态
     *
     * @param value {
     *              out_trade_no : 'xxxxx',//商户订单号
     *              f_attach : 'xxx',//附加信息
     *              f_filiale : 'xxx',//公司信息
     *              f_total_fee :'xxx',//总值
     *              }
     * @return {
     * result_code : 'SUCCESS',  //业务结果
     * trade_state: 'SUCCESS',   //交易状态
     * transaction_id : '1234567', //订单号
     * time_end : Date     //查询时间
     * }
     */
    @Override
    public synchronized String orderStatus(String value) {
        // Failure replies carry stute and trade_state as lowercase "fail" and no result_code.
        // Success replies carry result_code and trade_state as "SUCCESS", so comparing trade_state
        // with "SUCCESS" separates the two.
        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            String orderNo = jsonObject.getString("out_trade_no");
            jsonObject.getString("f_attach");

            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            PSBCSignUtils.openPayPrivateKey = wxConfig.getString("privateKey");
            PSBCSignUtils.openPayPublicKey = wxConfig.getString("publicKey");
            String channelId = wxConfig.getString("channelId");
            String payItemNo = "";
            payItemNo = wxConfig.getString("ranQiPayItemNo");
            String openPayUri = wxConfig.getString("openPayUri");
            JSONObject message = new JSONObject();
            JSONObject head = new JSONObject();
            JSONObject body = new JSONObject();
            head.put("version", "1.0.0");
            // trancode "confirm" asks for an order's status by payItemNo and orderNo; the order
            // number is the out_trade_no that prePay saved.
            head.put("trancode", "confirm");
            head.put("msgId", PayUtil.getOrderNoByNumber());
            head.put("channelId", channelId);
            message.put("head", head);
            body.put("payItemNo", payItemNo);
            body.put("orderNo", orderNo);
            body.put("extends1", "");
            body.put("extends2", "");
            body.put("extends3", "");
            body.put("extends4", "");
            message.put("body", body);
            String plaintext = message.toString();
            log.info("查询明文为：{}", plaintext);
            String ciphertext = PSBCSignUtils.encrypt(channelId, plaintext);
            String signature = PSBCSignUtils.sign(channelId, ciphertext);

            String cipherInfo = signature + "|+|" + ciphertext;
            String uri = openPayUri + channelId;
            String response = new HttpService().sendPost(uri, cipherInfo);

            String res = PSBCSignUtils.decrypt(response, channelId);
            log.info("查询接口返回明文为：{}", res);
            JSONObject data = new JSONObject(res);
            if ("000000".equals(data.getJSONObject("head").getString("respCode"))) {
                // Only orderStatus "02" in the body counts as paid. Any other status, or any head
                // code other than "000000", goes to a fail branch.
                if ("02".equals(data.getJSONObject("body").getString("orderStatus"))) {
                    // 交易成功
                    result.put("result_code", "SUCCESS");
                    result.put("trade_state", "SUCCESS");
                    // transaction_id is the orderNo echoed in the reply body, and total_fee is the
                    // caller's own f_total_fee. time_end is the time of this query, not a payment
                    // time taken from the reply.
                    result.put("transaction_id", data.getJSONObject("body").getString("orderNo"));
                    result.put("total_fee", jsonObject.get("f_total_fee"));
                    result.put("time_end", new DateTime().toString("yyyyMMddHHmmss"));
                } else {
                    result.put("stute", "fail");
                    result.put("trade_state", "fail");
                }
            } else {
                result.put("stute", "fail");
                result.put("trade_state", "fail");
            }
        } catch (Exception e) {
            log.debug("查询订单出错:" + e);
            result.put("stute", "fail");
            result.put("trade_state", "fail");
        }
        return result.toString();
    }

    /**
     * 获取对账数据，下载并解压对账文件后逐行保存
     *
     * @param json {
     *             f_filiale : 'xxx',//公司信息
     *             txnDate : 'xxx'//对账日期
     *             }
     * @return JSONObject 失败时 {
     * stute : fail,
     * respMsg : 错误信息
     * }
     */
    @Override
    public synchronized JSONObject getRecordFile(JSONObject json) {

        // 公司信息
        String filiale = json.getString("f_filiale");
        // As in prePay, the empty-company check and the config lookup run outside the try, so
        // their failures throw to the caller.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();

        try {
            log.debug("进入");
            PSBCSignUtils.openPayPrivateKey = wxConfig.getString("privateKey");
            PSBCSignUtils.openPayPublicKey = wxConfig.getString("publicKey");
            log.debug(PSBCSignUtils.openPayPublicKey);
            String channelId = wxConfig.getString("channelId");
            log.debug(channelId);
            String payItemNo = wxConfig.getString("ranQiPayItemNo");
            log.debug(payItemNo);
            String openPayUri = wxConfig.getString("openPayUri");
            log.debug(openPayUri);
            JSONObject message = new JSONObject();
            JSONObject head = new JSONObject();
            JSONObject body = new JSONObject();

            head.put("version", "1.0.0");
            // trancode "reconcile" requests the reconciliation file for txnDate, which is passed
            // through exactly as the caller gave it.
            head.put("trancode", "reconcile");
            head.put("msgId", PayUtil.getOrderNoByNumber());
            head.put("channelId", channelId);
            message.put("head", head);

            body.put("txnDate", json.getString("txnDate"));
            message.put("body", body);
            String plaintext = message.toString();
            log.debug("下单明文为：{}", plaintext);
            String ciphertext = PSBCSignUtils.encrypt(channelId, plaintext);

            String signature = PSBCSignUtils.sign(channelId, ciphertext);

            String cipherInfo = signature + "|+|" + ciphertext;
            String uri = openPayUri + channelId;
            String response = new HttpService().sendPost(uri, cipherInfo);
            log.info("接口返回密文为：{}", response);
            String res = PSBCSignUtils.decrypt(response, channelId);
            JSONObject data = new JSONObject(res);
            log.info("对账接口返回明文：{}", res);

            if ("000000".equals(data.getJSONObject("head").getString("respCode"))) {
                //对账文件保存路径
                String zipFilePath = Config.wechatConfig.getString("mendRecordPath") + channelId + ".zip";
                String unzipDir = Config.wechatConfig.getString("mendRecordPath") + channelId;

                // fileContent from the reply body is written into the zip by
                // FileUtils.decodeFileContent and then extracted into unzipDir.
                FileUtils.decodeFileContent(zipFilePath, data.getJSONObject("body").getString("fileContent"));
                FileUtils.unzip(zipFilePath, unzipDir);

                log.info("下载成功");
                String fileName = data.getJSONObject("body").getString("fileName");
                File createFile = new File(unzipDir);
                File[] files = createFile.listFiles();
                if (files == null || files.length == 0) {
                    log.debug("该文件没有任何东西");
                } else {
                    for (File file : files) {
                        log.debug("文件名" + file.getName());
                        if (file.isFile()) {
                            // Of the extracted files, only the one whose name equals body.fileName
                            // is read; every other file is passed over.
                            if (fileName.equals(file.getName())) {
                                try {
                                    // The file is read as GBK text, one list entry per line. An
                                    // IOException here marks the result as fail, but the loop goes
                                    // on to the other files.
                                    List<String> lines = org.apache.commons.io.FileUtils.readLines(file, "GBK");
                                    Iterator temp = lines.iterator();
                                    while (temp.hasNext()) {
                                        String line1 = String.valueOf(temp.next());
                                        // Each line loses every "|-|" and is then split on the
                                        // literal "|+|", so "A|+|B|-|" becomes "A|+|B" and then
                                        // ["A", "B"].
                                        String line = line1.replace("|-|", "");
                                        log.info("line的值是===>" + line);
                                        String[] lineValues = line.split("\\|\\+\\|");
                                        log.info("每行数据的参数:" + Arrays.toString(lineValues));
                                        log.info("每行数据的参数长度:" + lineValues.length);
                                        // Only lines with at least eight fields are stored; any
                                        // line with seven or fewer fields is skipped.
                                        if (lineValues.length > 7) {
                                            log.info("时间:" + lineValues[1]);
                                            // Field 1 must be a 14-digit yyyyMMddHHmmss timestamp,
                                            // and it is rewritten with dashes and colons. A
                                            // ParseException is not an IOException, so a bad
                                            // timestamp escapes to the outer catch and stops the
                                            // remaining lines, while rows saved before it stay
                                            // saved.
                                            Date sDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(lineValues[1]);
                                            String f_trade_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sDate);

                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("f_trade_date", f_trade_date);
                                            jsonObject.put("f_trade_number", lineValues[2]);
                                            // Field 7 is stored as both the total charge and the
                                            // gas fee, unchanged as text; fields 2, 3 and 4 become
                                            // the trade number, trade code and organization id.
                                            jsonObject.put("f_total_charge", lineValues[7]);
                                            jsonObject.put("f_gas_fee", lineValues[7]);
                                            jsonObject.put("f_bank_name", "中国邮政储蓄银行");
                                            // 判断支付方式
                                            if (lineValues[2].indexOf("SN") >= 0) {
                                                jsonObject.put("f_payment", "跨屏扫");
                                            } else {
                                                jsonObject.put("f_payment", "微信公众号");
                                            }
                                            jsonObject.put("f_trade_code", lineValues[3]);
                                            jsonObject.put("f_organizat_id", lineValues[4]);
                                            log.debug(jsonObject.toString());
                                            // 保存对账数据
                                            logicServer.run("saveBankPayment", jsonObject);
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    result.put("stute", "fail");
                                    result.put("respMsg", e.getMessage());
                                }
                            }
                        }
                    }
                }
            } else {
                result.put("stute", "fail");
                result.put("respMsg", data.getJSONObject("head").getString("respMsg"));
            }
        } catch (Exception e) {
            result.put("stute", "fail");
            result.put("respMsg", e);
            log.debug("邮储银行下单异常错误", e);
        }
        // On full success the returned object is empty with no stute key; only failures set stute
        // and respMsg.
        return result;
    }

    /**
     * 退款，未实现，返回 null
     */
    @Override
    public String refund(JSONObject json) {
        // Callers get null rather than a JSON string and have to check for it before parsing.
        return null;
    }

    /**
     * 查询订单退款状态，未实现，返回 null
     */
    @Override
    public String refundOrderStatus(String value) {
        return null;
    }
}
