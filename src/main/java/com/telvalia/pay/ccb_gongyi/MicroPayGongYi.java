/*
 * Takes bank payment-code (barcode) payments and checks their status afterwards. prePay validates
 * the request and builds an ordered key=value string. It encrypts that string with the last 30
 * characters of a configured public key, posts it to the gateway, maps the bank's RESULT to an
 * order state and saves the order through logicServer. orderStatus takes that saved order as JSON,
 * including the qrcodetype prePay stored, and sends a PAY101 query; on success it marks the
 * t_weixinreturnxml row paid with SQL. Neither method throws: any exception becomes a JSON string
 * carrying result_msg and err_msg.
 */
package com.telvalia.pay.ccb_gongyi;

import COM.CCB.EnDecryptAlgorithm.MCipherEncryptor;

import cn.hutool.core.date.DateUtil;
import cn.hutool.http.HttpUtil;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MicroPayGongYi implements PaySuper {
    private static final Logger log = LoggerFactory.getLogger(MicroPayGongYi.class);

    @Autowired
    private LogicServer logicServer;
    @Autowired
    private SqlServer sqlServer;

    @Override
    public String prePay(JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            String money = String.valueOf(json.get("money"));//金额
            String auth_code = String.valueOf(json.get("auth_code"));//条码
            String attach = String.valueOf(json.get("attach"));//附加信息
            String filiale = String.valueOf(json.get("filiale"));//公司id
            // optString gives "" when posid is absent, so the configured POSID2 and PUBKEY2 are
            // used instead.
            String posidParam = json.optString("posid");
            if (filiale == null || filiale.length() == 0) {
                throw new RuntimeException("公司信息不能为空！");
            }
            // 正则限制只能输入数字，和两位小数
            Pattern pattern = Pattern.compile("\\d+(\\.\\d{1,2})?");
            Matcher matcher = pattern.matcher(money);
            if (!matcher.matches()) {
                throw new RuntimeException("金额格式不正确，无法进行交易");
            }
            // 判断输入的金额是否大于0
            if (Double.parseDouble(money) <= 0) {
                throw new RuntimeException("支付金额必须大于0");
            }
            // Only an empty string is rejected here.
            if ("".equals(auth_code)) {
                throw new RuntimeException("付款码不能为空!");
            }
            //获取公司配置参数
            JSONObject wxConfig = Config.getConfig(filiale);
            String merflag = "1";
            String merchantid = wxConfig.getString("MERCHANTID2");
            String posid = "".equals(posidParam) ? wxConfig.getString("POSID2") : posidParam;
            String branchid = wxConfig.getString("BRANCHID");
            String orderid = PayUtil.getOrderNoByNumber();
            String qrcode = auth_code;
            String amount = money;
            String txcode = "PAY100";
            // LinkedHashMap keeps insertion order, so the encrypted string lists the fields in
            // exactly this order and ends with a trailing "&", e.g.
            // "MERFLAG=1&...&TXCODE=PAY100&".
            LinkedHashMap<String, Object> linkMap = new LinkedHashMap<>();
            linkMap.put("MERFLAG", merflag);
            linkMap.put("MERCHANTID", merchantid);
            linkMap.put("POSID", posid);
            linkMap.put("TERMNO1", "");
            linkMap.put("TERMNO2", "");
            linkMap.put("BRANCHID", branchid);
            linkMap.put("ORDERID", orderid);
            linkMap.put("QRCODE", qrcode);
            linkMap.put("AMOUNT", amount);
            linkMap.put("TXCODE", txcode);
            StringBuilder macString = new StringBuilder();
            for (Map.Entry<String, Object> entry : linkMap.entrySet()) {
                macString.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            // With an explicit posid, the public key is read from the config entry whose key is
            // the posid itself.
            String pubkey = "".equals(posidParam) ? wxConfig.getString("PUBKEY2") : wxConfig.getString(posidParam);
            // Only the last 30 characters are used; a shorter key throws, which the outer catch
            // reports as a failed payment.
            String PUB = pubkey.substring(pubkey.length() - 30);
            MCipherEncryptor ccbEncryptor = new MCipherEncryptor(PUB);
            String ccbParam = ccbEncryptor.doEncrypt(macString.toString());
                // ccbParam is added only after macString is built, so it is sent as a form field
                // but is not part of the encrypted text.
                linkMap.put("ccbParam", ccbParam);
            // The order is posted to the ORDER_STATUS address, the same one orderStatus queries.
            String downPayApi = wxConfig.getString("ORDER_STATUS");
            log.debug("巩义建行付款码下单地址: {},下单参数: {}", downPayApi, new JSONObject(linkMap));
            String response = HttpUtil.post(downPayApi, linkMap);
            log.debug("巩义建行付款码下单返回数据: {}", response);
            // 解析返回结果
            JSONObject jo;
            try {
                jo = new JSONObject(response);
            } catch (Exception e) {
                throw new RuntimeException("付款码下单请求建行未正常响应");
            }
            JSONObject saveOrder = new JSONObject();
            // Set before RESULT is checked, so the order number is still returned when the bank
            // rejects the payment and the catch adds the error fields.
            result.put("f_out_trade_no", orderid);
            // A missing RESULT or "N" throws before anything is saved. "Q" or "U" saves the order
            // as 待查询 so orderStatus can poll it later, and "Y" saves it as 已支付.
            if (jo.isNull("RESULT") || "N".equals(jo.getString("RESULT"))) {
                throw new RuntimeException("付款码下单失败,银行返回信息:" + response);
            } else if ("Q".equals(jo.getString("RESULT")) || "U".equals(jo.getString("RESULT"))) {
                //支付中需要轮询
                saveOrder.put("f_order_state", "待查询");
                result.put("result_msg", "支付结果未知");
            } else if ("Y".equals(jo.getString("RESULT"))) {
                saveOrder.put("f_order_state", "已支付");
                result.put("result_msg", "支付确认成功");
            }
            // An absent QRCODETYPE is saved as 未知, so the order the bank accepted is still saved.
            String qrcodetype = jo.optString("QRCODETYPE");
            String qrcodename = "";
            switch (qrcodetype) {
                case "1":
                    qrcodename = "龙支付";
                    break;
                case "2":
                    qrcodename = "微信";
                    break;
                case "3":
                    qrcodename = "支付宝";
                    break;
                case "4":
                    qrcodename = "银联";
                    break;
                default:
                    qrcodename = "未知";
                    break;
            }
            result.put("qrcodetype", qrcodetype);
            result.put("posid", posid);
            // 获取userfiles_id（attach 不是 JSON 时为空）
            JSONObject param = attach.startsWith("{") ? new JSONObject(attach) : new JSONObject();
            String userFilesId = param.optString("f_userfiles_id", "");
            //更新weixinreturnxml
            saveOrder.put("f_out_trade_no", orderid);
            // 定时器查询时要用二维码类型
            saveOrder.put("qrcodetype", qrcodetype);
            // The transaction id is the local order number, because no bank transaction id is read
            // from the response.
            saveOrder.put("f_transaction_id", orderid);
            saveOrder.put("f_attach", attach);
            saveOrder.put("f_order_type", "燃气收费");
            saveOrder.put("flag", "MicroPayGongYi");
            saveOrder.put("f_trade_type", "MICROPAY");
            saveOrder.put("f_bank_type", qrcodename);
            saveOrder.put("f_filiale", filiale);
            saveOrder.put("f_userfiles_id", userFilesId);
            saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
            // The end time is when this record is saved, formatted like 20240101123000, not a time
            // reported by the bank.
            saveOrder.put("f_time_end", DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss"));
            JSONObject clientConfig = Config.getClientConfig(filiale);
            saveOrder.put("f_orgid", clientConfig.get("orgStr"));
            // Called only after the bank answered Q, U or Y, so rejected or unreadable responses
            // leave no saved order.
            logicServer.run("savewxreturnxml", saveOrder);
        } catch (Exception e) {
            // Every failure, including validation, missing config keys and HTTP or parse errors,
            // ends here and is returned to the caller as 支付确认失败 with the exception message.
            log.debug("巩义建行付款码下单异常错误", e);
            result.put("result_msg", "支付确认失败");
            result.put("err_msg", e.getMessage());
        }
        log.debug("巩义建行付款码下单返回: {}", result.toString());
        return result.toString();
    }

    @Override
    public String orderStatus(String value) {
        JSONObject result = new JSONObject();
        try {
            // value must hold f_filiale, out_trade_no and qrcodetype; a missing one makes
            // getString throw, and the catch below reports it.
            JSONObject jsonObject = new JSONObject(value);
            //获取公司配置参数
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String orderStatus = wxConfig.getString("ORDER_STATUS");
            String posidParam = jsonObject.optString("posid");
            String MERFLAG = "1";
            String MERCHANTID = wxConfig.getString("MERCHANTID2");
            String POSID = "".equals(posidParam) ? wxConfig.getString("POSID2") : posidParam;
            String BRANCHID = wxConfig.getString("BRANCHID");
            String ORDERID = jsonObject.getString("out_trade_no");
            // The query counter is one more than the saved attempt count: f_judge_count 2 sends
            // "3", and an absent count sends "1".
            String QRYTIME = String.valueOf(jsonObject.optInt("f_judge_count", 0) + 1);
            String QRCODETYPE = jsonObject.getString("qrcodetype");
            String TXCODE = "PAY101";
            // Unlike prePay, this string starts with "&" and has no trailing "&"; the field order
            // here is what gets encrypted.
            StringBuffer tmp = new StringBuffer();
            tmp.append("&MERFLAG=");
            tmp.append(MERFLAG);
            tmp.append("&MERCHANTID=");
            tmp.append(MERCHANTID);
            tmp.append("&POSID=");
            tmp.append(POSID);
            tmp.append("&TERMNO1=");
            tmp.append("&TERMNO2=");
            tmp.append("&BRANCHID=");
            tmp.append(BRANCHID);
            tmp.append("&ORDERID=");
            tmp.append(ORDERID);
            tmp.append("&QRYTIME=");
            tmp.append(QRYTIME);
            tmp.append("&QRCODETYPE=");
            tmp.append(QRCODETYPE);
            tmp.append("&TXCODE=");
            tmp.append(TXCODE);
            // The key is chosen the same way as in prePay, so a query uses the same key as the
            // order it checks.
            String pubkey = "".equals(posidParam) ? wxConfig.getString("PUBKEY2") : wxConfig.getString(posidParam);
            String PUB = pubkey.substring(pubkey.length() - 30);
            MCipherEncryptor ccbEncryptor = new MCipherEncryptor(PUB);
            String ccbParam = ccbEncryptor.doEncrypt(tmp.toString());
            // A raw HashMap, so the order of the form fields is not fixed; only the encrypted
            // string has a fixed order.
            Map map = new HashMap();
            map.put("MERFLAG", MERFLAG);
            map.put("TXCODE", TXCODE);
            map.put("TERMNO1", "");
            map.put("TERMNO2", "");
            map.put("ORDERID", ORDERID);
            map.put("QRYTIME", QRYTIME);
            map.put("QRCODETYPE", QRCODETYPE);
            map.put("QRCODE", "");
            map.put("REMARK1", "");
            map.put("REMARK2", "");
            map.put("SUB_APPID", "");
            map.put("RETURN_FIELD", "");
            map.put("ccbParam", ccbParam);
            // MERCHANTID, POSID and BRANCHID travel only in the query string, while ccbParam is
            // sent both there and in the form body.
            String url = orderStatus + "?MERCHANTID=" + MERCHANTID + "&POSID=" + POSID + "&BRANCHID=" + BRANCHID + "&ccbParam=" + ccbParam;
            log.debug("即将发起查询请求，url:" + url + ",参数map:" + new JSONObject(map));
            String response = HttpUtil.post(url, map);
            log.debug("查询响应结果:" + response);
            JSONObject jo = null;
            try {
                jo = new JSONObject(response);
            } catch (Exception e) {
                throw new RuntimeException("获取支付结果建行未正常响应");
            }
            // A missing RESULT or "N" throws and is reported as failed. "Q" or "U" returns 支付结果未知
            // without touching the database, so the saved row stays in the state prePay gave it.
            if (jo.isNull("RESULT") || "N".equals(jo.getString("RESULT"))) {
                throw new RuntimeException("付款码查询失败,银行返回信息:" + response);
            } else if ("Q".equals(jo.getString("RESULT")) || "U".equals(jo.getString("RESULT"))) {
                result.put("result_msg", "支付结果未知");
            } else if ("Y".equals(jo.getString("RESULT"))) {
                // 支付成功返回数据给client.
                result.put("f_out_trade_no", ORDERID);
                result.put("result_msg", "支付确认成功");
                // 修改weixinreturnxml状态为已支付
                String f_time_end = DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss");
                // Single quotes in the order number are doubled, so a value like a'b is matched as
                // the literal a'b.
                sqlServer.runSQL("update t_weixinreturnxml set f_order_state = '已支付',f_time_end = '" + f_time_end + "' where f_out_trade_no = '" + ORDERID.replace("'", "''") + "'");
            }
        } catch (Exception e) {
            // Query failures are returned to the caller in the same shape as prePay failures.
            log.debug("巩义建行付款码查询异常错误:", e);
            result.put("result_msg", "支付确认失败");
            result.put("err_msg", e.getMessage());
        }
        log.debug("巩义建行付款码查询返回: {}", result.toString());
        return result.toString();
    }
}
