/*
 * Builds a signed payment URL for a JSAPI payment and asks a bank gateway whether an order is
 * paid, using per-company settings from Config. prePay puts the order fields into a map, signs it
 * with a certificate loaded from the configured path, and checks that signature against the
 * configured public certificate. Only if the check passes does it return the URL and record the
 * order through logicServer under "savewxreturnxml". orderStatus signs the order and merchant
 * numbers, posts them to the configured query URL and maps the gateway's codes onto result_code
 * and trade_state. Neither method keeps state between calls, and each loads its certificate
 * afresh.
 */
package com.telvalia.pay.icbc.weinan;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.util.PayUtil;
import com.telvalia.util.SignUtils;
import com.telvalia.weixin.Config;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 中国工商银行微信支付 api
 *
 */
@Component
public class JsApiWeinan implements PaySuper {
    /**
     * Runs named server logic; prePay uses it to save the order once the payment URL has been
     * built.
     */
    @Autowired
    private LogicServer logicServer;

    private static final Logger log = LoggerFactory.getLogger(JsApiWeinan.class);

    /**
     * 预支付
     *
     * @param json {
     *             filiale : 'xxx',//公司信息
     *             openid : 'xxx',//openid
     *             money : 0.01,//付多少钱
     *             attach : {}//扩展字段
     *             }
     * @return 带签名的支付地址，验签失败或出错时为空串
     */
    @Override
    public String prePay(JSONObject json) {
        String money = json.getString("money");
        String openid = json.getString("openid");
        String attach = json.getJSONObject("attach").toString();
        String filiale = json.getString("filiale");
        // The check sits outside the try block, so an empty company code reaches the caller as an
        // exception instead of an empty string.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        // This lookup is also outside the try, so any exception it raises goes to the caller
        // rather than becoming an empty result.
        JSONObject wxConfig = Config.getConfig(filiale);
        String result = "";
        try {
            String outTradeNo = PayUtil.getOutTradeNo();
            String mchntNo = wxConfig.getString("mchnt_no");
            String channelId = wxConfig.getString("channel_id");
            // The amount comes from PayUtil.yuan2FenInt and is kept as a string because the
            // signing map holds only strings; the same value is later saved as f_total_fee.
            String totalFee = String.valueOf(PayUtil.yuan2FenInt(money));
            String payCardType = wxConfig.getString("pay_card_type");

            // 组装下单参数
            Map<String, String> sqMap = new HashMap<>();
            sqMap.put("ORDER_NO", outTradeNo);
            sqMap.put("MCHNT_NO", mchntNo);
            sqMap.put("CHANNEL_ID", channelId);
            sqMap.put("PAY_AMT", totalFee);
            sqMap.put("PAY_CARD_TYPE", payCardType);
            sqMap.put("OPEN_ID", openid);

            // The plain text is taken before SDKUtil.sign runs, and signing adds a "signature"
            // entry to sqMap (read back just below). So the plain part holds only the six order
            // fields, and the signature travels separately as SIGNATURE.
            String plain = SignUtils.plainStr(sqMap);
            log.debug("plain:" + plain);
            plain = URLEncoder.encode(plain, "UTF-8");
            // A new SDKConfig and CertUtil are built from sign_cert_path and sign_cert_name on
            // every call; nothing is cached in this bean.
            SDKConfig paySDKConfig = new SDKConfig();
            String signCertPath = wxConfig.getString("sign_cert_path");
            String signCertName = wxConfig.getString("sign_cert_name");
            paySDKConfig.loadPropertiesFromPath(signCertPath, signCertName);
            CertUtil payCertUtil = new CertUtil(paySDKConfig, "");
            SDKUtil.sign(sqMap, "UTF-8", payCertUtil);
            log.debug("initial signature:" + sqMap.get("signature"));

            String signature = sqMap.get("signature");
            String signCertPub = wxConfig.getString("sign_cert_pub");
            String payUrl = wxConfig.getString("payUrl");
            boolean verSignResult;
            sqMap.put("signature", signature);
            try {
                // Validation runs on the same map that was signed, using the public certificate
                // from sign_cert_pub. A false result leaves result as the empty string and saves
                // no order.
                verSignResult = SDKUtil.validate(sqMap, "UTF-8", signCertPub);
                if (verSignResult) {
                    signature = URLEncoder.encode(signature, "UTF-8");
                    // Only the signature is URL-encoded here because plain was encoded above.
                    // payUrl is prepended unchanged, so any separator before the query text has to
                    // come from the configured value.
                    result = payUrl + plain + "&SIGNATURE=" + signature;
                    log.debug("payUrl:" + result);
                    // 保存下单数据
                    JSONObject saveOrder = new JSONObject();
                    saveOrder.put("f_out_trade_no", outTradeNo);
                    saveOrder.put("f_attach", attach);
                    saveOrder.put("f_openid", openid);
                    saveOrder.put("f_order_state", "已下单");
                    saveOrder.put("f_order_type", "燃气收费");
                    saveOrder.put("flag", "JsApiWeinan");
                    saveOrder.put("f_trade_type", "JSAPI");
                    saveOrder.put("f_filiale", filiale);
                    saveOrder.put("f_total_fee", totalFee);
                    JSONObject clientConfig = Config.getClientConfig(filiale);
                    saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                    // The order is saved under the generated outTradeNo, which is the number
                    // orderStatus later needs as out_trade_no. A failure here is caught below and
                    // clears result.
                    logicServer.run("savewxreturnxml", saveOrder);
                } else {
                    // 验签失败
                    log.debug("验签失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 订单未保存时不交出支付地址
                result = "";
            }
        } catch (Exception e) {
            // Failures before validation, such as a missing config key or a certificate load
            // error, end here, and the method returns the empty string it started with.
            log.debug("渭南西安银行下单异常错误", e);
        }
        return result;
    }

    /**
     * 查询订单状态
     *
     * @param value {
     *              out_trade_no : 'xxxxx',//商户订单号
     *              f_filiale : 'xxxx'//公司信息代码
     *              }
     * @return {
     * result_code : 'SUCCESS',  //业务结果
     * trade_state: 'SUCCESS',   //交易状态
     * transaction_id : '1234567', //支付流水号
     * time_end : Date     //支付完成时间
     * }
     */
    @Override
    public String orderStatus(String value) {
        // Stays empty when the gateway answers with a non-200 status, so the caller then receives
        // "{}" with neither result_code nor trade_state.
        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String mchntNo = wxConfig.getString("mchnt_no");
            String orderNo = jsonObject.getString("out_trade_no");
            String queryUrl = wxConfig.getString("queryUrl");

            Map<String, String> sqMap = new HashMap<>();
            sqMap.put("ORDER_NO", orderNo);
            sqMap.put("MCHNT_NO", mchntNo);
            SDKConfig paySDKConfig = new SDKConfig();
            String signCertPath = wxConfig.getString("sign_cert_path");
            String signCertName = wxConfig.getString("sign_cert_name");
            paySDKConfig.loadPropertiesFromPath(signCertPath, signCertName);
            CertUtil payCertUtil = new CertUtil(paySDKConfig, "");
            SDKUtil.sign(sqMap, "UTF-8", payCertUtil);

            // The body is hand-built, single-quoted text. The signature computed over ORDER_NO and
            // MCHNT_NO is inserted as it is, without escaping.
            String sendMsg = "{'ORDER_NO':'" + orderNo + "','MCHNT_NO':'" + mchntNo + "'," + "'SIGNATURE':'" + sqMap.get("signature") + "'}";
            log.debug("渭南西安银行查询参数:" + sendMsg);

            URL url = new URL(queryUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            // writeBytes sends only the low byte of each char, so the message goes out as
            // single-byte characters.
            dos.writeBytes(sendMsg);
            dos.flush();
            dos.close();

            int resultCode = connection.getResponseCode();
            log.debug("resultCode:" + resultCode);
            if (HttpURLConnection.HTTP_OK == resultCode) {
                StringBuffer sb = new StringBuffer();
                String readLine = new String();
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Each line gets a newline appended, and JSONObject parsing treats that as
                // whitespace.
                while ((readLine = responseReader.readLine()) != null) {
                    sb.append(readLine).append("\n");
                }
                responseReader.close();
                log.debug("返回信息: {}", sb.toString());
                JSONObject jsonResult = new JSONObject(sb.toString());
                // The codes are compared as strings, so "0000".equals matches only a JSON string
                // value and a numeric 0 never counts. A missing key makes get throw, and that case
                // lands in the catch.
                if ("0000".equals(jsonResult.get("H_RSP_CODE"))) {
                    // 交易查询成功
                    if ("1".equals(jsonResult.get("ORDER_STATUS"))) {
                        // 交易成功
                        result.put("result_code", "SUCCESS");
                        result.put("trade_state", "SUCCESS");
                        // For a paid order, the payment log id, pay time and order amount are
                        // copied from the gateway reply as they arrive.
                        result.put("transaction_id", jsonResult.get("PAY_LOG_ID"));
                        result.put("time_end", jsonResult.get("PAY_TIME"));
                        result.put("total_fee", jsonResult.get("ORDER_AMT"));
                    } else {
                        // 其他情况订单不等于已支付情况
                        result.put("result_code", "FAIL");
                        result.put("return_msg", jsonResult.get("H_RSP_MSG"));
                        log.debug("订单状态不等于已支付：" + jsonResult.get("ORDER_STATUS"));
                    }
                } else {
                    // 交易查询失败
                    result.put("result_code", "FAIL");
                    result.put("return_msg", jsonResult.get("H_RSP_MSG"));
                    log.debug("操作失败原因：" + jsonResult.get("H_RSP_MSG"));
                }
            }
        } catch (Exception e) {
            // On any exception only trade_state is set, with no result_code, unlike the FAIL
            // branches above, which set result_code and return_msg.
            result.put("trade_state", "FAIL");
            log.debug("西安银行查询订单异常：" + e);
        }
        log.debug("最终结果信息: {}", result.toString());
        return result.toString();
    }
}
