/*
 * Creates a bill at the bank's payment gateway for an incoming payment request, records the local
 * order, and later asks the gateway whether that bill was paid. prePay checks the company and
 * amount and reads that company's settings from Config.getConfig. It then sends an SM4-ECB
 * encrypted payload with an MD5 auth digest, decrypts the reply and, on status "1", saves the
 * order through logicServer. orderStatus sends the same kind of envelope with a query txCode and
 * maps the decrypted reply onto result_code, trade_state, transaction_id, time_end and total_fee.
 * Both methods catch any Exception: prePay then returns an empty string, and orderStatus returns
 * trade_state FAIL.
 */
package com.telvalia.pay.ccb_gongyi;

import cn.hutool.http.HttpUtil;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.ccb_gongyi.utils.MD5;
import com.telvalia.pay.ccb_gongyi.utils.SM4Tool;
import com.telvalia.util.PayUtil;
import com.telvalia.util.WxSign;
import com.telvalia.weixin.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 建行悦生活下单服务
 */
@Component
public class JsApiLife implements PaySuper {

    private static final Logger log = LoggerFactory.getLogger(JsApiLife.class);


    /**
     * Used only at the end of prePay, to save the order through the "savewxreturnxml" logic after
     * the gateway accepts the bill.
     */
    @Autowired
    private LogicServer logicServer;

    public JsApiLife() {
    }
    public static void main(String[] args) throws Exception {
    }

    /**
     * 按建设银行要求格式封装的参数，生成调用的json字符串
     */
    @Override
    public String prePay(JSONObject json) {
        // The empty string means failure to the caller. Any exception, including the
        // RuntimeExceptions thrown below, lands in the outer catch, which resets result to "" and
        // only logs the message.
        String result = "";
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
            String othertype = json.optString("othertype", "");
            // 集团信息为空
            if (filiale == null || filiale.length() == 0) {
                throw new RuntimeException("公司信息不能为空！");
            }
            // 定义正则表达式模式
            Pattern pattern = Pattern.compile("\\d+(\\.\\d{1,2})?");
            // 创建匹配器
            Matcher matcher = pattern.matcher(money);
            // 检查金额是否符合格式
            if (!matcher.matches()) {
                // matches() needs the whole string to be digits with at most two decimals: "12"
                // and "12.5" pass, while "12.345", "-5" and ".5" fail.
                throw new RuntimeException("金额格式不正确，无法进行交易");
            }
            // 检查金额，为0不允许交易
            if (Double.parseDouble(money) <= 0.0) {
                // The pattern accepts "0" and "0.00", so zero has to be rejected by this separate
                // numeric check.
                throw new RuntimeException("支付金额必须大于0");
            }
            // 取config文件
            JSONObject wxConfig = Config.getConfig(filiale);
            // 订单类型为空时默认为水费
            if (othertype == null || othertype.length() == 0) {
                othertype = "水费";
            }
            String thirdSysID = wxConfig.getString("thirdSysID");
            String MD5Key = wxConfig.getString("MD5Key");
            String secID = "000021";
            // The same transID goes into the encrypted payload, the auth digest and the outer
            // envelope, so all three must use this one value.
            String transID = PayUtil.liftOutTradeNo(thirdSysID);// 流水号

            // 内部订单号
            String orderId = WxSign.getNonceStr();
        /*
            请求参数原文
         */
            JSONObject dataParam = new JSONObject();
            dataParam.put("transID", transID);
            dataParam.put("txCode", "IPSPT10003");
            // attach must be the text of a JSON object; otherwise a JSONException ends the call
            // with "".
            JSONObject param = new JSONObject(attach);
            JSONArray billSet = new JSONArray();
            JSONObject billParam = new JSONObject();

            JSONArray customDetails = new JSONArray();
            // Each customDetails entry pairs a fixed id with a value; attach keys that are missing
            // become "".
            JSONObject	 USER_ID	 = new JSONObject();
            USER_ID.put("id","0000668535");
            USER_ID.put("value",param.optString("f_user_id",""));
            customDetails.put(USER_ID);
            JSONObject	 USER_ID2	 = new JSONObject();
            USER_ID2.put("id","0000668550");
            USER_ID2.put("value",param.optString("f_user_id",""));
            customDetails.put(USER_ID2);
            JSONObject	 USER_NAME	 = new JSONObject();
            USER_NAME.put("id","0000668536");
            USER_NAME.put("value",param.optString("f_user_name",""));
            customDetails.put(USER_NAME);
            JSONObject	 USER_ADDRESS	 = new JSONObject();
            USER_ADDRESS.put("id","0000668537");
            USER_ADDRESS.put("value",param.optString("f_address",""));
            customDetails.put(USER_ADDRESS);
            JSONObject	 USER_BALANCE	 = new JSONObject();
            USER_BALANCE.put("id","0000668544");
            USER_BALANCE.put("value",param.optString("f_balance_amount",""));
            customDetails.put(USER_BALANCE);
            JSONObject	 FILIALE	 = new JSONObject();
            FILIALE.put("id","0000668555");
            FILIALE.put("value","示例水务单位");
            customDetails.put(FILIALE);
            JSONObject	 PAYMENT	 = new JSONObject();
            PAYMENT.put("id","0000668631");
            // Uses the validated money string unchanged, in yuan with up to two decimals.
            // duepay_amt below gets the same value, and pay_amt and free_amt are fixed at "0".
            PAYMENT.put("value",money);
            customDetails.put(PAYMENT);
            // One timestamp is used for both the BelongDay entry and bill_date, so the two always
            // agree.
            String billDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JSONObject	 BelongDay	 = new JSONObject();
            BelongDay.put("id","0000668545");
            BelongDay.put("value",billDate);
            customDetails.put(BelongDay);
            String duepayAmt=money;
            String projectId = wxConfig.getString("projectId");//资源方项目ID
            JSONArray billDetails=new JSONArray();
            JSONObject billDetail=new JSONObject();
            billDetail.put("pay_amt","0");
            billDetail.put("free_amt","0");
            billDetail.put("id","0000367879");
            billDetail.put("duepay_amt",duepayAmt);
            billDetails.put(billDetail);
            billParam.put("customDetail",customDetails   );
            billParam.put("pay_amt", "0");
            billParam.put("project_id", projectId);
            billParam.put("bill_date", billDate);
            billParam.put("billDetail" , billDetails);
            billParam.put("free_amt", "0");
            billParam.put("merchant_org_id", "0");
            billParam.put("is_use",  "01");
            billParam.put("billId_thirdSys", orderId);
            billParam.put("duepay_amt", duepayAmt);
            billParam.put("operator", "微信公众号");
            billSet.put(billParam);
            dataParam.put("billSet", billSet);

            // The same sm4Key encrypts the request, decrypts the reply and re-encrypts the
            // returned billId.
            String key =  wxConfig.getString("sm4Key");

            log.debug("缴费单加密参数明文: {}",billParam);
            log.debug("加密前参数明文: {}",dataParam);
            // The auth digest is taken over this ciphertext, not over the plain JSON, so data must
            // be built first and sent unchanged.
            String data = SM4Tool.encryptEcb(key, dataParam.toString());//使用sm4加密
            // auth=md5（thirdSysID+Txcode+data+secKey+transdId）
            String auth = MD5.getMD5(thirdSysID + "IPSPT10003"+data+MD5Key+transID, "UTF-8");
            JSONObject paramMap = new JSONObject();
            paramMap.put("thirdSysID", thirdSysID);
            paramMap.put("txCode", "IPSPT10003");
            paramMap.put("data", data);
            paramMap.put("auth", auth);
            paramMap.put("secID", secID);
            paramMap.put("transID", transID);
            String uploadBillUrl = wxConfig.getString("uploadBillUrl");
            log.debug("建行悦生活导入缴费单地址: {},下单参数: {}", uploadBillUrl, paramMap.toString());
            // The body is the JSON text of paramMap. Only the reply's "data" field is read, and it
            // is decrypted with the request key.
            String response = HttpUtil.post(uploadBillUrl, paramMap.toString());//调用建设银行接口导入缴费单
            log.debug("response请求返回的报文: " + response);
            JSONObject responseData = new JSONObject(response);
            response  = SM4Tool.decryptEcb(key,responseData.getString("data"));
            log.debug("建行悦生活下单返回数据解密后data: {}",response);

            JSONObject jo;

            // A missing or empty billIDMap, or a first entry that is not an object, is rethrown
            // with the decrypted text attached and ends in the outer catch.
            try {
                jo =new JSONObject(response);
                JSONArray billIDMap =jo.getJSONArray("billIDMap");
                JSONObject bill = (JSONObject) billIDMap.get(0);
                String billId = bill.getString("billId");
                // The caller receives billId encrypted with sm4Key. billId_thirdSys is replaced by
                // thirdSysID, and secID is set to "000020".
                billId = SM4Tool.encryptEcb(key, billId);//使用sm4加密
                jo.put("billId", billId);
                jo.put("billId_thirdSys",thirdSysID);
                jo.put("secID","000020");
            } catch (Exception e) {
                throw new RuntimeException("下单请求建行未正常响应,银行返回信息:" + response, e);
            }
            // The status check runs after the try block, so a reply that has billIDMap but a
            // status other than "1" still fails. A missing status throws and also ends as "".
            if (!"1".equals(jo.getString("status"))) {
                throw new RuntimeException("缴费单导入失败,银行返回信息:" + response);
            }
            // Drops billIDMap so that only the encrypted billId stays in the returned object, then
            // adds the configured redirect URL.
            jo.remove("billIDMap");
            jo.put("payRedirectUrl",wxConfig.getString("payRedirectUrl"));
            // result is set before the order is saved. If saving throws, the outer catch turns the
            // answer back into "" even though the bank already holds the bill.
            result = jo.toString();
            //保存下单信息
            String userFilesId = param.optString("f_userfiles_id", "");
            JSONObject saveOrder = new JSONObject();
            saveOrder.put("f_out_trade_no", orderId);
            saveOrder.put("f_attach", attach);
            saveOrder.put("f_openid", openid);
            saveOrder.put("f_order_state", "已下单");
            saveOrder.put("f_order_type", othertype);
            saveOrder.put("flag", "JsApiLife");
            saveOrder.put("f_trade_type", "JSAPI");
            saveOrder.put("f_filiale", filiale);
            saveOrder.put("f_userfiles_id", userFilesId);
            // Stores the amount as the integer that PayUtil.yuan2FenInt returns for money.
            // orderStatus converts txnamt the same way.
            saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
            JSONObject clientConfig = Config.getClientConfig(filiale);
            saveOrder.put("f_orgid", clientConfig.get("orgStr"));
            // Runs only after the bank accepted the bill. The record has state "已下单" and flag
            // "JsApiLife".
            logicServer.run("savewxreturnxml", saveOrder);


        } catch (Exception e) {
            log.debug("建行悦生活导入缴费单异常错误", e);
            result = "";
        }
        log.debug("建行悦生活导入缴费单返回数据: {}", result);
        return result;
    }
    /**
     * 查询银行订单
     */
    @Override
    public String orderStatus(String value) {
        // Stays an empty object when the query succeeds but shows no paid flow. trade_state is set
        // only on success or on failure.
        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            //获取查询参数
            JSONObject jsonObject = new JSONObject(value);
            //取配置
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String MD5Key = wxConfig.getString("MD5Key");
            String orderId = jsonObject.getString("out_trade_no");
            String projectId = wxConfig.getString("projectId");
            String key = wxConfig.getString("sm4Key");
            String thirdSysID = wxConfig.getString("thirdSysID");
            String secID = "000021";
            // A fresh transID is made for each query and is used in the payload, the digest and
            // the envelope, as in prePay.
            String transID = PayUtil.liftOutTradeNo(thirdSysID);

            JSONObject params = new JSONObject();
            params.put("project_id", projectId);
            // Looks up the bill by the local order number that prePay sent as billId_thirdSys.
            params.put("billId_thirdSys", orderId);
            params.put("txCode", "IPSPT10011");
            params.put("transID", transID);
            String data = SM4Tool.encryptEcb(key, params.toString());
            // The digest has the same layout as in prePay, with the query txCode IPSPT10011.
            String auth = MD5.getMD5(thirdSysID + "IPSPT10011" + data + MD5Key + transID, "UTF-8");
            JSONObject paramMap = new JSONObject();
            paramMap.put("thirdSysID", thirdSysID);
            paramMap.put("txCode", "IPSPT10011");
            paramMap.put("data", data);
            paramMap.put("auth", auth);
            paramMap.put("secID", secID);
            paramMap.put("transID", transID);
            String queryUrl = wxConfig.getString("queryUrl");//查询地址
            log.debug("查询地址: {},查询参数: {}", queryUrl, paramMap);
            String queryResponse = HttpUtil.post(queryUrl, paramMap.toString());
            log.debug("queryResponse: " + queryResponse);
            JSONObject queryResponseData = new JSONObject(queryResponse);
            queryResponse  = SM4Tool.decryptEcb(key,queryResponseData.getString("data"));
            log.debug("解密后的返回报文data: " + queryResponse);
            JSONObject redJson = new JSONObject(queryResponse);
            // With status "1", an empty paymentFlow or a first flow whose status is not "01"
            // returns "{}", and the caller gets neither SUCCESS nor FAIL. Any other status throws
            // returnMess, which becomes FAIL.
            if ("1".equals(redJson.get("status"))) { //查询成功
                // If paymentFlow is missing or is not an array, this line throws and the result is
                // FAIL.
                JSONArray arrJson =(JSONArray) redJson.get("paymentFlow"); // 支付流水
                if (arrJson.length() > 0) {
                    // Only the first payment flow is looked at; any later ones are ignored.
                    String payStat = arrJson.getJSONObject(0).getString("status");
                    if ("01".equals(payStat)) {
                        result.put("result_code", "SUCCESS"); // 下单成功
                        result.put("trade_state", "SUCCESS"); // 支付成功
                        result.put("transaction_id",arrJson.getJSONObject(0).getString("paymentFlowNo"));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // 字符串转换为 Date 对象
                        String time = "";
                        try {
                            // Converts gatewayReturnTime from "yyyy-MM-dd HH:mm:ss" to the compact
                            // "yyyyMMddHHmmss" form. If parsing fails, time_end stays "" and the
                            // success result is still returned.
                            Date parse = sdf.parse(arrJson.getJSONObject(0).getString("gatewayReturnTime"));
                            SimpleDateFormat sdft = new SimpleDateFormat("yyyyMMddHHmmss");
                            time = sdft.format(parse);
                        } catch (Exception e) {
                            log.debug("时间格式转换错误：" + e.getMessage());
                            e.printStackTrace();
                        }

                        result.put("time_end",time);
                        String TAmt = String.valueOf(arrJson.getJSONObject(0).get("txnamt"));
                        // txnamt is converted with PayUtil.yuan2FenInt and returned as a string,
                        // in the same form prePay stored as f_total_fee.
                        String money = String.valueOf(PayUtil.yuan2FenInt(TAmt)); // 分为单位
                        result.put("total_fee", money); // 分为单位
                    }
                }
            }else {
                log.debug("错误码为: "+redJson.get("returnCode"));
                throw new RuntimeException(redJson.getString("returnMess"));
            }
        } catch (Exception e) {
            // Any keys already set stay in the result, for example result_code SUCCESS when a
            // later step threw, but trade_state is overwritten with FAIL.
            result.put("trade_state", "FAIL"); // 支付失败
            log.debug("查询订单异常：" + e);
        }
        return result.toString();
    }
}
