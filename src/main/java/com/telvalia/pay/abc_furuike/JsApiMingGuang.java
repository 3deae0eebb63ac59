/*
 * Creates in-app JSAPI payment orders for a given openid through the com.abc.pay.client gateway
 * and later asks that gateway whether they were paid. prePay sends a UnifiedPaymentRequest built
 * from the per-filiale Config settings. Only on ReturnCode 0000 does it return the gateway's JSAPI
 * parameters plus the order number, and save a local order through logicServer's savewxreturnxml.
 * orderStatus queries by that order number, decodes the Base64 Order payload, and turns status 03
 * or 04 into a SUCCESS result with fee and time. Both methods return a JSON string and report
 * failures under an "error" key.
 */
package com.telvalia.pay.abc_furuike;

import com.abc.pay.client.Base64;
import com.abc.pay.client.ebus.QueryOrderRequest;
import com.abc.pay.client.ebus.UnifiedPaymentRequest;
import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.util.PayUtil;
import com.telvalia.util.WxSign;
import com.telvalia.weixin.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsApiMingGuang implements PaySuper{
    private static final Logger log = LoggerFactory.getLogger(JsApiMingGuang.class);
    @Autowired
    private LogicServer logicServer;

    @Override
    public String prePay(org.json.JSONObject json) {
        // Read outside the try, a missing money, openid, filiale or a non-object attach throws
        // JSONException to the caller rather than giving an error result.
        String money = json.getString("money");
        String openid = json.getString("openid");
        String attach = json.getJSONObject("attach").toString();
        String filiale = json.getString("filiale");
        org.json.JSONObject result = new org.json.JSONObject();
        // An empty filiale bypasses the request and ends in the NullPointerException at the
        // bottom.
        if ((filiale != null) && filiale.length() != 0) {
            org.json.JSONObject wxConfig = Config.getConfig(filiale);
            try {
                //支付类型
                String payTypeID = wxConfig.getString("payTypeID");
                //订单日期
                String orderDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
                //订单时间
                String orderTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
                //币种
                String currencyCode = wxConfig.getString("currencyCode");
                // 生成订单号 = 随机字符串
                String orderNo = WxSign.getNonceStr();
                //微信 APPID
                String appId = wxConfig.getString("appId");
                //是否启用分期付款标识
                String installmentMark = wxConfig.getString("installmentMark");
                //订单说明
                String orderDesc = wxConfig.getString("orderDesc");
                // UnifiedPaymentRequest keeps order fields in dicOrder, goods lines in orderitems
                // and request options in dicRequest; postRequest sends all three.
                UnifiedPaymentRequest tPaymentRequest = new UnifiedPaymentRequest();
                tPaymentRequest.dicOrder.put("PayTypeID", payTypeID);
                tPaymentRequest.dicOrder.put("OrderDate", orderDate);
                tPaymentRequest.dicOrder.put("OrderTime", orderTime);
                //订单号（orderNo每次不同）
                tPaymentRequest.dicOrder.put("OrderNo", orderNo);
                tPaymentRequest.dicOrder.put("CurrencyCode", currencyCode);
                //支付金额，单位是元
                tPaymentRequest.dicOrder.put("OrderAmount", money);
                //微信公众号标识
                tPaymentRequest.dicOrder.put("AccountNo", appId);
                tPaymentRequest.dicOrder.put("OpenID", openid);
                tPaymentRequest.dicOrder.put("InstallmentMark", installmentMark);
                tPaymentRequest.dicOrder.put("OrderDesc", orderDesc);
                String productName = wxConfig.getString("productName");
                LinkedHashMap orderItem = new LinkedHashMap();
                orderItem.put("ProductName", productName);
                // A single goods line under key 1 carries the configured productName.
                tPaymentRequest.orderitems.put(Integer.valueOf(1), orderItem);
                String commodityType = wxConfig.getString("commodityType");
                // These codes are fixed rather than configured, so editing them changes every
                // filiale handled here; CommodityType goes into dicRequest here.
                String paymentType = "8";
                String paymentLinkType = "1";
                String notifyType = "1";
                String resultNotifyURL = wxConfig.getString("resultNotifyURL");
                String isBreakAccount = "0";
                tPaymentRequest.dicRequest.put("CommodityType", commodityType);
                tPaymentRequest.dicRequest.put("PaymentType", paymentType);
                tPaymentRequest.dicRequest.put("PaymentLinkType", paymentLinkType);
                tPaymentRequest.dicRequest.put("NotifyType", notifyType);
                tPaymentRequest.dicRequest.put("ResultNotifyURL", resultNotifyURL);
                tPaymentRequest.dicRequest.put("IsBreakAccount", isBreakAccount);
                JSONObject response = new JSONObject(tPaymentRequest.postRequest());
                String s = response.toString();
                // The full reply is logged at debug level before the return code is checked.
                log.debug("查看返回结果: {}", s);
                if ("0000".equals(response.GetKeyValue("ReturnCode"))) {
                    String jsapi = response.GetKeyValue("JSAPI");
                    // The JSAPI field must itself be a JSON object string; if it is not, the
                    // constructor throws, the catch reports an error and no order is saved.
                    org.json.JSONObject data = new org.json.JSONObject(jsapi);
                    // The gateway's OrderNo is added to the JSAPI parameters so the caller can
                    // query the order later.
                    data.put("orderNo",response.GetKeyValue("OrderNo"));
                    result.put("data", data);

                    //生成订单
                    org.json.JSONObject saveOrder = new org.json.JSONObject();
                    // The locally generated orderNo is saved as f_out_trade_no, and orderStatus
                    // expects it back as out_trade_no.
                    saveOrder.put("f_out_trade_no", orderNo);
                    saveOrder.put("f_attach", attach);
                    saveOrder.put("f_openid", openid);
                    saveOrder.put("flag", "JsApiMingGuang");
                    saveOrder.put("f_order_state", "已下单");
                    saveOrder.put("f_order_type", "燃气收费");
                    saveOrder.put("f_trade_type", "JSAPI");
                    saveOrder.put("f_filiale", filiale);
                    // money was sent to the gateway as a yuan string, but is stored after
                    // PayUtil.yuan2FenInt, the same conversion orderStatus uses for total_fee.
                    saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
                    org.json.JSONObject clientConfig = Config.getClientConfig(filiale);
                    saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                    // This runs after data has been put into the result, so a failure here leaves
                    // data in place alongside the error set by the catch.
                    logicServer.run("savewxreturnxml", saveOrder);
                } else {
                    // Non-0000 replies save nothing and pass the gateway's ErrorMessage through.
                    result.put("error", response.GetKeyValue("ErrorMessage"));
                }
            } catch (Exception e) {
                log.debug("操作失败, 原因: {}", e);
                result.put("error","系统异常");
            }
            // The string carries either data, an error, or both when saving failed after data was
            // added.
            return result.toString();
        }
        throw new NullPointerException("公司信息不能为空！");
    }

    @Override
    public String orderStatus(String value) {
        org.json.JSONObject result = new org.json.JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            // The input must hold out_trade_no and f_filiale; a missing key throws and ends in the
            // outer catch.
            org.json.JSONObject jsonObject = new org.json.JSONObject(value);
            String outTradeNo = jsonObject.getString("out_trade_no");
            String filiale = jsonObject.getString("f_filiale");
            //支付方式
            String payTypeID = "ImmediatePay";
            String queryDetail = "1";

            QueryOrderRequest tQueryRequest = new QueryOrderRequest();
            tQueryRequest.queryRequest.put("PayTypeID",payTypeID);
            tQueryRequest.queryRequest.put("OrderNo",outTradeNo);
            tQueryRequest.queryRequest.put("QueryDetail",queryDetail);

            //向 农行服务器发送请求
            JSONObject json = new JSONObject(tQueryRequest.postRequest());
            // 返回码（0000 表示请求成功）
            if ("0000".equals(json.GetKeyValue("ReturnCode"))){
                String orderInfo = json.GetKeyValue("Order");
                if(orderInfo.length()==0){
                    log.debug("查询结果为空");
                    result.put("查询结果为空","查询不到信息");
                }
                Base64 tBase64 = new Base64();
                // Order is Base64 of a JSON document. setJsonString swaps the wrapper's content to
                // it, so every later GetKeyValue reads order detail rather than the outer reply.
                String orderDetail = new String(tBase64.decode(orderInfo));
                json.setJsonString(orderDetail);

                log.debug("查看明光源查询返回信息:" + orderDetail);
                // The items are iterated only to log them.
                LinkedHashMap linkedHashMap = json.GetArrayValue("OrderItems");
                if(linkedHashMap.size() == 0){
                    log.debug("查询明细结果为空");
                    result.put("error","查询明细结果为空");
                }

                for(Iterator iter = linkedHashMap.entrySet().iterator(); iter.hasNext();){
                    Map.Entry entry = (Map.Entry) iter.next();
                    log.debug("key:" + entry.getKey() + "  value" + entry.getValue());
                }
                //从json中获取支付结果
                String status = json.GetKeyValue("Status");
                // The raw status is stored first and is replaced by SUCCESS only for 03 or 04; any
                // other code stays, paired with an error.
                result.put("trade_state",status);
                // 交易成功或者交易完成时，交易成功
                if("03".equals(status) || "04".equals(status)){
                    //订单时间，存到json中
                    String orderDate = json.GetKeyValue("OrderDate");
                    String orderTime = json.GetKeyValue("OrderTime");
                    String dateTime = orderDate + " " + orderTime;
                    // 注意：SimpleDateFormat构造函数的样式与dateTime的样式必须相符
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String time = "";
                    try {
                        Date parse = sdf.parse(dateTime);
                        SimpleDateFormat sdft = new SimpleDateFormat("yyyyMMddHHmmss");
                        time = sdft.format(parse);
                    } catch (Exception e) {
                        log.debug("时间格式转换错误：" + e.getMessage());
                        e.printStackTrace();
                    }
                    //订单总金额
                    String orderAmount = json.GetKeyValue("OrderAmount");
                    //第三方订单号
                    String thirdOrderNo = json.GetKeyValue("ThirdOrderNo");
                    result.put("transaction_id",thirdOrderNo);
                    result.put("total_fee",PayUtil.yuan2FenInt(orderAmount));
                    result.put("time_end",time);
                    result.put("trade_state","SUCCESS");
                } else {
                    log.debug("订单状态不等于已支付：" + status);
                    result.put("error","订单状态不等于已支付");
                }
            }else {
                log.debug("请求结果失败");
                result.put("error","请求结果失败");
            }
        } catch (Exception e) {
            // The result is not cleared, so keys set before the failure, such as trade_state, are
            // returned with this error.
            log.debug("操作失败, 原因: {}", e);
            result.put("error","系统异常");
        }
        return result.toString();
    }

}
