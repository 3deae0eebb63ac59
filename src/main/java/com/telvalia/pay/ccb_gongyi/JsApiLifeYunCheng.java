/*
 * Creates an order at the bank gateway with txCode SXHYYY10003, saves the local order and returns
 * a JSON result whose code is "200" or "500". It also answers the gateway's payment notification.
 * The envelope here is signed as MD5(txCode + data + MD5Key), with secID read from config and no
 * thirdSysID or transID. prePay and notifySuccess read the same sm4Key, MD5Key and secID for each
 * company from Config.getConfig. notifySuccess checks the notification digest, decrypts it, marks
 * the matching t_weixinreturnxml row as paid, and returns an encrypted, signed acknowledgement.
 * orderStatus never calls the gateway and always reports FAIL.
 */
package com.telvalia.pay.ccb_gongyi;

import cn.hutool.http.HttpUtil;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.NotifySuper;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.ccb_gongyi.utils.MD5;
import com.telvalia.pay.ccb_gongyi.utils.SM4Tool;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.WebServiceException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsApiLifeYunCheng implements PaySuper, NotifySuper {

    private static final Logger log = LoggerFactory.getLogger(JsApiLifeYunCheng.class);
    /**
     * Used only by prePay, to save the order once the gateway reports status "1".
     */
    @Autowired
    private LogicServer logicServer;
    /**
     * Used only by notifySuccess, to mark the saved order as paid.
     */
    @Autowired
    private SqlServer sqlServer;

    public JsApiLifeYunCheng() {
    }
    public static void main(String[] args) throws Exception {
    }

    /**
     * 按建设银行要求格式封装的参数，生成调用的json字符串
     */
    @Override
    public String prePay(JSONObject json) {
        // Every path below puts a code: "200" only after the order is saved, and "500" with a msg
        // otherwise.
        JSONObject result = new JSONObject();
        try {
        // 金额
        String money = String.valueOf(json.get("money"));
        // 微信用户id
        String openid = json.getString("openid");
        // 附加信息
        String attach = String.valueOf(json.get("attach"));
        // 公司信息
        String filiale = json.getString("filiale");
        // 订单类型
        String orderType = json.optString("orderType", "");
        // 集团信息为空
        if (filiale == null || filiale.length() == 0) {
            // WebServiceException is unchecked. The outer catch turns it into code "500", with its
            // message prefixed in msg.
            throw new WebServiceException("公司信息不能为空！");
        }
        // 定义正则表达式模式
        Pattern pattern = Pattern.compile("\\d+(\\.\\d{1,2})?");
        // 创建匹配器
        Matcher matcher = pattern.matcher(money);
        // 检查金额是否符合格式
        if (!matcher.matches()) {
            // The whole string must be digits with up to two decimals, so "12.5" passes while
            // "12.345" and "-5" fail; zero is handled by the next check.
            throw new WebServiceException("金额格式不正确，无法进行交易");
        }
        // 检查金额，为0不允许交易
        if (Double.parseDouble(money) <= 0.0) {
            throw new WebServiceException("支付金额必须大于0");
        }
        // 取config文件
        JSONObject wxConfig = Config.getConfig(filiale);
        // 订单类型为空时默认为燃气收费
        if (orderType == null || orderType.length() == 0) {
            orderType = "燃气收费";
        }
        String MD5Key = wxConfig.getString("MD5Key");
        String secID = wxConfig.getString("secID");
        String txCode = "SXHYYY10003";
        // 内部订单号
        String orderId = PayUtil.getOutTradeNo();
        /*
            请求参数原文
         */
        JSONObject attachInfo = new JSONObject(attach);

        // projectId and sm4Key are required settings; getString throws when either is missing,
        // which gives code "500".
        String projectId = wxConfig.getString("projectId");
        String key =  wxConfig.getString("sm4Key");

        JSONArray customDetail = new JSONArray();
        JSONObject userInfoCode = new JSONObject();
        userInfoCode.put("name", "f_userinfo_code");
        // attach must be a JSON object that contains f_userinfo_code; without it, getString throws
        // and the result is code "500".
        userInfoCode.put("value", attachInfo.getString("f_userinfo_code"));
        customDetail.put(userInfoCode);

        // orderno is the local order number from PayUtil.getOutTradeNo. The same value is saved as
        // f_out_trade_no, which notifySuccess uses to find the row.
        JSONObject dataParam = new JSONObject();
        dataParam.put("txCode", txCode);
        dataParam.put("orderno", orderId);
        dataParam.put("projectid", projectId);
        // billdate holds only the date, in "yyyyMMdd" form, unlike the full timestamp in
        // JsApiLife.
        dataParam.put("billdate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        dataParam.put("payamt", money);
        dataParam.put("freeamt", "0");
        dataParam.put("customDetail", customDetail);
        log.debug("加密前参数明文: {}",dataParam);
        // The auth digest below covers this ciphertext, so data has to be computed first.
        String data = SM4Tool.encryptEcb(key, dataParam.toString());//使用sm4加密
        // auth=md5（TxCode+data+secKey）
        String auth = MD5.getMD5(txCode + data+MD5Key, "UTF-8");
        JSONObject paramMap = new JSONObject();
        paramMap.put("txCode", txCode);
        paramMap.put("data", data);
        paramMap.put("auth", auth);
        paramMap.put("secID", secID);
        String uploadBillUrl = wxConfig.getString("uploadBillUrl");
        log.debug("建行悦生活导入缴费单地址: {},下单参数: {}", uploadBillUrl, paramMap);
        String response = HttpUtil.post(uploadBillUrl, paramMap.toString());//调用建设银行接口导入缴费单
        log.debug("response请求返回的报文: " + response);
        JSONObject responseData = new JSONObject(response);
        // The reply digest is recomputed with the same txCode and MD5Key over the reply's data.
        // The data is decrypted only when the two digests match.
        String respAuth = responseData.getString("auth");
        String respData = responseData.getString("data");
        String authMe = MD5.getMD5(txCode + respData+MD5Key, "UTF-8");
        if (respAuth.equals(authMe)) {
            response = SM4Tool.decryptEcb(key,respData);
            log.debug("建行悦生活下单返回数据解密后data: {}",response);
            JSONObject respDataInfo = new JSONObject(response);
            // getString throws when status is missing, which gives code "500". Any value other
            // than "1" returns the bank's errorTip.
            if (respDataInfo.getString("status").equals("1")) {
                //保存下单信息
                String userFilesId = attachInfo.optString("f_userfiles_id", "");
                JSONObject saveOrder = new JSONObject();
                saveOrder.put("f_out_trade_no", orderId);
                saveOrder.put("f_attach", attach);
                saveOrder.put("f_openid", openid);
                saveOrder.put("f_order_state", "已下单");
                saveOrder.put("f_order_type", orderType);
                // Uses the same flag value as JsApiLife, so saved records do not tell the two
                // classes apart by flag.
                saveOrder.put("flag", "JsApiLife");
                saveOrder.put("f_trade_type", "JSAPI");
                saveOrder.put("f_filiale", filiale);
                saveOrder.put("f_userfiles_id", userFilesId);
                saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
                JSONObject clientConfig = Config.getClientConfig(filiale);
                saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                // If saving throws, the outer catch answers code "500" even though the bank
                // already accepted the order.
                logicServer.run("savewxreturnxml", saveOrder);
                result.put("code", "200");
                // orderNo comes from the bank's decrypted reply, not from the local orderId.
                result.put("orderNo",respDataInfo.getString("orderno"));
                // optString returns "" for a missing key, while payRedirectUrl is required and
                // throws when it is absent.
                result.put("clientType",wxConfig.optString("clientType"));
                result.put("unionPayFlag",wxConfig.optString("unionPayFlag"));
                result.put("channelType",wxConfig.optString("channelType"));
                result.put("payRedirectUrl",wxConfig.getString("payRedirectUrl"));
            } else {
                log.debug("建行悦生活导入缴费单请求成功导单失败");
                result.put("code", "500");
                result.put("msg", respDataInfo.getString("errorTip"));
            }
        }else {
            log.debug("下建行悦生活导入缴费单异常错误，验签失败：");
            result.put("code", "500");
            result.put("msg", "验签失败");
        }
        } catch (Exception e) {
            log.debug("下建行悦生活导入缴费单异常错误，异常内容：" + e.getMessage());
            result.put("code", "500");
            result.put("msg", "下单异常，异常内容："+e.getMessage());
        }

        return result.toString();
    }

    /**
     * 不支持主动查询，固定返回失败
     */
    @Override
    public String orderStatus(String value) {
        // No gateway call is made, so the paid state can only come from notifySuccess.
        JSONObject result = new JSONObject();

        result.put("result_code", "FAIL");

        result.put("trade_state", "FAIL");

        return result.toString();
    }

    @Override
    public String notifySuccess(JSONObject json) {
        // json must carry f_filiale, txCode, data and auth. These reads happen before the try, so
        // a missing key throws out of the method without a reply.
        JSONObject responseData = new JSONObject();
        JSONObject result = new JSONObject();
        // 获取公司信息
        String filiale = json.getString("f_filiale");
        JSONObject wxConfig = Config.getConfig(filiale);
        wxConfig.getString("projectId");
        String sm4Key =  wxConfig.getString("sm4Key");
        String md5Key = wxConfig.getString("MD5Key");
        String secID = wxConfig.getString("secID");
        String txCode = json.getString("txCode");
        String data = json.getString("data");
        String auth = json.getString("auth");

        // The reply status starts at "1" and is set to "2" on a digest mismatch, a non-"1" payment
        // status, any outer exception or a successful update. It stays "1" only when the parse or
        // update step fails.
        String myAuth = MD5.getMD5(txCode+data+md5Key, "UTF-8");
        result.put("orderno","");
        result.put("txCode",txCode);
        result.put("status","1");
        try {
            assert myAuth != null;
            if(myAuth.equals(auth)){
                String respStr = SM4Tool.decryptEcb(sm4Key,data);
                JSONObject respData = new JSONObject(respStr);
                // orderno is copied into the reply so the gateway can match the acknowledgement to
                // its notification.
                String orderno = respData.getString("orderno");
                result.put("orderno",orderno);
                if (respData.getString("status").equals("1")){
                    String transaction_id = respData.getString("paymentFlowNo");
                    String payTime = respData.getString("payTime");
                    try {
                        // payTime must be "yyyy-MM-dd HH:mm:ss". A parse failure falls into the
                        // inner catch and leaves status "1", just like a failed update.
                        Date parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(payTime);
                        String time_end = new SimpleDateFormat("yyyyMMddHHmmss").format(parse);
                        // 转义单引号，防止SQL注入
                        sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='已支付' ,f_transaction_id = '" + transaction_id.replace("'", "''")+"',f_time_end = '"+time_end+"' where f_out_trade_no = '"+orderno.replace("'", "''")+"'");
                        result.put("status","2");
                    } catch (Exception e) {
                        // 未能记为已支付：不回成功，银行会重发通知
                        log.error("悦生活支付通知处理失败", e);
                        result.put("status","1");
                    }
                }else {
                    result.put("status","2");
                }
            }else {
                result.put("status","2");
            }
        } catch (Exception e) {
            result.put("status","2");
        }
        // data and auth start empty, so if encryption fails below, the reply goes out with empty
        // strings in both.
        responseData.put("txCode",txCode);
        responseData.put("data","");
        responseData.put("auth","");
        responseData.put("secID",secID);
        try {
            String sm4Data = SM4Tool.encryptEcb(sm4Key,result.toString());
            // The acknowledgement is signed with the same layout as requests: MD5 of txCode plus
            // the ciphertext plus md5Key.
            String md5Str = MD5.getMD5(txCode + sm4Data+md5Key, "UTF-8");
            responseData.put("data",sm4Data);
            responseData.put("auth",md5Str);
        } catch (Exception e) {
            log.error("返回数据加密失败");
        }
        return responseData.toString();
    }
}
