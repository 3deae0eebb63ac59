/*
 * Charges a customer's payment code through the ICBC scanned-pay gateway and then checks the
 * outcome of such a charge, keyed by the company code (filiale). prePay loads that company's keys,
 * app id, merchant id and URLs, sends the charge, and stores an order record through the logic
 * service "savewxreturnxml". orderStatus sends a status query for an out trade number and, on
 * success, marks the stored t_weixinreturnxml row as paid by SQL. Both methods build a new client
 * on every call and share no state beyond the injected servers. Both return a JSON string holding
 * result_msg and, on errors, err_msg.
 */
package com.telvalia.pay.icbc.gaomi;

import cn.hutool.core.date.DateUtil;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icbc.api.DefaultIcbcClient;
import com.icbc.api.IcbcApiException;
import com.icbc.api.internal.util.internal.util.fastjson.JSON;
import com.icbc.api.internal.util.internal.util.fastjson.JSONArray;
import com.icbc.api.request.MybankPayQrcodeScannedPayRequestV2;
import com.icbc.api.request.MybankPayQrcodeScannedPaystatusRequestV2;
import com.icbc.api.response.MybankPayQrcodeScannedPaystatusResponseV2;
import com.icbc.api.response.MybankQrcodeScannedPayResponseV2;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 高密工行支付系统---扫码付
 */
@Component
public class MicroPayGaoMi implements PaySuper {

    private static final Logger log = LoggerFactory.getLogger(MicroPayGaoMi.class);

    /**
     * 注入logicserver
     */
    @Autowired
    private LogicServer logicServer;

    /**
     * 注入sqlserver
     */
    @Autowired
    private SqlServer sqlServer;



    /**
     * @param value 传进来的是jsonobject类型，不用转换
     */
    @Override
    public String prePay(JSONObject value) {
    	// optString gives "" for a missing key, so the guard rejects it.
    	String filiale=value.optString("filiale");
    	if(filiale==null || filiale.length()==0) {
    		throw new RuntimeException("公司信息不能为空！");
    	}
    	JSONObject wxConfig= Config.getConfig(filiale);
    	//商户私钥
        String MY_PRIVATE_KEY = wxConfig.getString("privateKey");
        //网关公钥
        String APIGW_PUBLIC_KEY = wxConfig.getString("pubKey");
        System.out.println("公钥"+APIGW_PUBLIC_KEY);
        //应用id
        String APP_ID = wxConfig.getString("app_id");
        System.out.println("app_id"+APP_ID);
        // Each call builds its own client from the company's config, signing with "RSA2", so
        // config changes apply on the next call.
        DefaultIcbcClient client = new DefaultIcbcClient(APP_ID, "RSA2", MY_PRIVATE_KEY, APIGW_PUBLIC_KEY);
        
        MybankPayQrcodeScannedPayRequestV2 request = new MybankPayQrcodeScannedPayRequestV2();
        //设置请求路径
        request.setServiceUrl(wxConfig.getString("requestUrl"));
        //设置业务参数
        String merId = wxConfig.getString("mer_id");// 商户号
        //付款码
        String authCode=String.valueOf(value.get("auth_code"));
        String outTradeNo = PayUtil.getOutTradeNo();// 订单号
        // Date and time come from one Date, so they always belong together.
        Date now = new Date();
        String tradeDate = new SimpleDateFormat("yyyyMMdd").format(now);// 交易日期
        String tradeTime = new SimpleDateFormat("HHmmss").format(now);// 交易时间
        String attach = String.valueOf(value.get("attach"));
        String money=String.valueOf(value.get("money"));
        //金额记录为分 * 100
        String orderAmt = (new BigDecimal(money).multiply(new BigDecimal("100"))).setScale(0)+"";// 订单金额
        String subAppId = "";// 微信商户公众号
        String goodsTag = "";// 微信商品标签
        JSONArray goodsDetail = null;
        MybankPayQrcodeScannedPayRequestV2.MybankPayQrcodeScannedPayRequestV2Biz bizContent = new MybankPayQrcodeScannedPayRequestV2.MybankPayQrcodeScannedPayRequestV2Biz();
        bizContent.setMerId(merId);
        bizContent.setQrCode(authCode);
        bizContent.setOutTradeNo(outTradeNo);
        bizContent.setTradeDate(tradeDate);
        bizContent.setTradeTime(tradeTime);
        bizContent.setOrderAmt(orderAmt);
        request.setBizContent(bizContent);
        // The request is serialised only for the debug log, so a serialisation failure prints a
        // stack trace and the charge still goes ahead.
        ObjectMapper mapper = new ObjectMapper();
        try {
            String requestJson = mapper.writeValueAsString(request);
            log.debug("请求信息为:{}", requestJson);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        JSONObject result = new JSONObject();
        try {
        	// Sends the signed request and blocks for the reply; a gateway or signature failure
        	// raises IcbcApiException, handled below.
        	MybankQrcodeScannedPayResponseV2 response = (MybankQrcodeScannedPayResponseV2) client.execute(request, "msgId3");
            String responseJson = mapper.writeValueAsString(response);
            log.info("响应为:{}", responseJson);
            log.debug("响应码为: {}, 响应信息为:{}", response.getReturnCode(), response.getReturnMsg());
            // A return code of 0 means the gateway accepted the call; the pay status then tells
            // whether money moved.
            if (response.getReturnCode() == 0) {
                log.debug("response:" + JSON.toJSONString(response));
                //返回商户生成流水号
                result.put("f_out_trade_no", outTradeNo);
                JSONObject saveOrder = new JSONObject();
                switch (response.getPayStatus()) {
                    case -1:
                        // This exception is caught by the generic catch below, which reports
                        // 支付确认失败.
                        throw new RuntimeException("付款码下单失败,银行返回信息:" + response);
                    case 0:
                        saveOrder.put("f_order_state", "待查询");
                        result.put("result_msg", "支付结果未知");
                        break;
                    case 1:
                        saveOrder.put("f_order_state", "已支付");
                        result.put("result_msg", "支付确认成功");
                        break;
                    // Status 2 sets no f_order_state, yet the order is still saved below. A status
                    // outside -1 to 2 sets neither f_order_state nor result_msg.
                    case 2:
                        result.put("result_msg", "支付确认失败");
                        break;
                }

                //保存二维码类型
                String channel = null;
                // Channel codes not listed here are recorded as 未知.
                switch (response.getChannel()) {
                    case 91:
                        channel = "微信";
                        break;
                    case 92:
                        channel = "支付宝";
                        break;
                    case 93:
                        channel = "银联";
                        break;
                    case 94:
                        channel = "数字人民币";
                        break;
                    case 99:
                        channel = "工银";
                        break;
                    default:
                        channel = "未知";
                }
                result.put("qrcodetype", channel);
                //记录数据
                JSONObject param = attach.startsWith("{") ? new JSONObject(attach) : new JSONObject();
                String userFilesId = param.optString("f_userfiles_id", "");
                saveOrder.put("f_out_trade_no", outTradeNo);
                // The transaction id is filled with the merchant trade number rather than a
                // bank-side id.
                saveOrder.put("f_transaction_id", outTradeNo);
                saveOrder.put("f_attach", attach);
                saveOrder.put("f_order_type", "燃气收费");
                //该参数用于区别付款方式
                saveOrder.put("flag", "MicroPayGaoMi");
                saveOrder.put("f_trade_type", "MICROPAY");
                saveOrder.put("f_bank_type", channel);
                saveOrder.put("f_filiale", filiale);
                saveOrder.put("f_userfiles_id", userFilesId);
                // Stores the amount in fen as a string, for example "1234".
                saveOrder.put("f_total_fee", orderAmt);
                // The organisation string comes from a separate per-company client config.
                JSONObject clientConfig = Config.getClientConfig(filiale);
                saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                // This save runs for statuses 0, 1 and 2; if it throws, the generic catch keeps
                // the result_msg already set and adds err_msg.
                logicServer.run("savewxreturnxml", saveOrder);
            } else {
                // A non-zero return code saves no order and reports the pay status joined to the
                // gateway message.
                result.put("result_msg", response.getPayStatus() + ":" + response.getReturnMsg());
            }
		} catch (IcbcApiException e) {
            log.debug("巩义建行付款码下单异常错误", e);
            result.put("result_msg", "支付确认失败");
            result.put("err_msg", e.getMessage());
        } catch (Exception e) {
            log.error("错误信息为: {}", e.getMessage());
            // Keeps an earlier message, for example "支付确认成功" when only the save failed, and
            // reports failure only when no message was set yet.
            if (!result.has("result_msg")) {
                result.put("result_msg", "支付确认失败");
            }
            result.put("err_msg", e.getMessage());
        }
        log.debug("高密工行付款码下单返回: {}", result.toString());
        return result.toString();
    }


    /**
     * 扫码付-订单查询
     *
     * @param value
     * @return
     */
    @Override
    public String orderStatus(String value) {
        JSONObject result = new JSONObject();
        // The input must hold f_filiale and out_trade_no; getString throws outside the try block
        // if either is missing or not a string.
        JSONObject jsonObject = new JSONObject(value);
        JSONObject wxConfig= Config.getConfig(jsonObject.getString("f_filiale"));
        
    	//商户私钥
        String MY_PRIVATE_KEY = wxConfig.getString("privateKey");
        //网关公钥
        String APIGW_PUBLIC_KEY = wxConfig.getString("pubKey");
        //应用id
        String APP_ID = wxConfig.getString("app_id");
        DefaultIcbcClient client = new DefaultIcbcClient(APP_ID, "RSA2", MY_PRIVATE_KEY, APIGW_PUBLIC_KEY);
        MybankPayQrcodeScannedPaystatusRequestV2 request = new MybankPayQrcodeScannedPaystatusRequestV2();
        // Queries go to queryUrl, while charges use requestUrl from the same config.
        request.setServiceUrl(wxConfig.getString("queryUrl"));
        MybankPayQrcodeScannedPaystatusRequestV2.MybankPayQrcodeScannedPaystatusRequestV2Biz bizContent = new MybankPayQrcodeScannedPaystatusRequestV2.MybankPayQrcodeScannedPaystatusRequestV2Biz();
        //商户号
        String merId = wxConfig.getString("mer_id");
        String outTradeNo = jsonObject.getString("out_trade_no");//订单号
        // orderId is never sent; the query identifies the order by merchant id and out trade
        // number alone.
        String orderId = "";// 订单id
        bizContent.setMerId(merId);
        bizContent.setOutTradeNo(outTradeNo);
        request.setBizContent(bizContent);
        try {
        	MybankPayQrcodeScannedPaystatusResponseV2 response = (MybankPayQrcodeScannedPaystatusResponseV2) client.execute(request, "msgId3");
            String responseJson = new ObjectMapper().writeValueAsString(response);
            log.info("查询接口相应信息为: {}", responseJson);
            if (response.getReturnCode() == 0) {
                // Here the pay status is compared as a string, unlike the integer status returned
                // by the charge response.
                switch (response.getPayStatus()) {
                    case "0":
                        log.info("支付结果未知");
                        // An unknown result changes no stored data, so the caller can query again
                        // later.
                        result.put("result_msg", "支付结果未知");
                        break;
                    case "1":
                        log.info("支付确认成功");
                        result.put("result_msg", "支付确认成功");
                        //记录订单号
                        result.put("f_out_trade_no", outTradeNo);
                        // The paid time is the time of this query, in yyyyMMddHHmmss form, not a
                        // time reported by the gateway.
                        String f_time_end = DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss");
                        // Marks every stored row with this trade number as paid; quotes in the
                        // trade number are doubled so the SQL string literal stays intact. Any
                        // exception from runSQL is not caught here.
                        sqlServer.runSQL("update t_weixinreturnxml set f_order_state = '已支付',f_time_end = '" + f_time_end + "' where f_out_trade_no = '" + outTradeNo.replace("'", "''") + "'");
                        break;
                    // Statuses 2 and 3, like unknown statuses, report failure.
                    case "2":
                        log.info("支付确认失败");
                        log.info("支付已撤销");
                        result.put("result_msg", "支付确认失败");
                        break;
                    case "3":
                        log.info("支付已撤销");
                        result.put("result_msg", "支付确认失败");
                        break;
                    default:
                        result.put("result_msg", "支付确认失败");
                }
            } else {
                // A rejected query changes no stored data and reports the pay status with the
                // gateway's message.
                result.put("result_msg", response.getPayStatus() + ":" + response.getReturnMsg());
            }
        } catch (IcbcApiException | JsonProcessingException e) {
            log.debug("高密工行付款码查询异常错误", e);
            result.put("result_msg", "支付确认失败");
            result.put("err_msg", e.getMessage());
        }
        log.debug("高密工行付款码查询返回{}", result);
        return result.toString();
    }
}
