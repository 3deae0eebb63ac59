/*
 * Creates static QR-code payment orders through the com.abc.pay.client gateway and later asks that
 * gateway whether they were paid. prePay reads the per-filiale settings from Config and builds a
 * PaymentRequest. It posts the request, and only on ReturnCode 0000 returns paymentURL and
 * oneQRForAll and saves a local order through logicServer's savewxreturnxml. orderStatus looks the
 * order up by that saved order number, decodes the Base64 Order payload, and turns status 03 or 04
 * into a SUCCESS result with fee and time. Both methods return a JSON string and report failures
 * under an "error" key.
 */
package com.telvalia.pay.abc_furuike;

import com.abc.pay.client.Base64;
import com.abc.pay.client.ebus.PaymentRequest;
import com.abc.pay.client.ebus.QueryOrderRequest;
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

/**
 * 静态二维码支付
 */
@Component
public class JsApiJingTaiShuiWu implements PaySuper{
    private static final Logger log = LoggerFactory.getLogger(JsApiJingTaiShuiWu.class);
    @Autowired
    private LogicServer logicServer;

    @Override
    public String prePay(org.json.JSONObject json) {
        // These reads sit outside the try, so a missing money, openid, filiale or a non-object
        // attach throws org.json's JSONException straight to the caller instead of giving an error
        // result.
        String money = json.getString("money");
        String openid = json.getString("openid");
        String attach = json.getJSONObject("attach").toString();
        String filiale = json.getString("filiale");
        org.json.JSONObject result = new org.json.JSONObject();
        // An empty filiale skips everything and falls through to the NullPointerException at the
        // end of the method.
        if ((filiale != null) && filiale.length() != 0) {
            // Config.getConfig is also called before the try, so its failures reach the caller
            // directly.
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
                String commodityType = wxConfig.getString("commodityType");
                // dicOrder carries the order fields, orderitems the goods lines and dicRequest the
                // request-level options; the gateway reads all three when postRequest runs.
                PaymentRequest tPaymentRequest = new PaymentRequest();
                tPaymentRequest.dicOrder.put("PayTypeID", payTypeID);
                tPaymentRequest.dicOrder.put("OrderDate", orderDate);
                tPaymentRequest.dicOrder.put("OrderTime", orderTime);
                tPaymentRequest.dicOrder.put("CurrencyCode", currencyCode);
                //订单号（orderNo每次不同）
                tPaymentRequest.dicOrder.put("OrderNo", orderNo);
                //支付金额，单位是元
                tPaymentRequest.dicOrder.put("OrderAmount", money);
                tPaymentRequest.dicOrder.put("InstallmentMark", installmentMark);
                tPaymentRequest.dicOrder.put("CommodityType", commodityType);
                String productName = wxConfig.getString("productName");
                LinkedHashMap orderItem = new LinkedHashMap();
                orderItem.put("ProductName", productName);
                // There is exactly one goods line, stored under key 1 and named by the configured
                // productName.
                tPaymentRequest.orderitems.put(Integer.valueOf(1), orderItem);
                // These codes are fixed here rather than read from wxConfig, so a change applies
                // to every filiale using this class.
                String paymentType = "A";
                String paymentLinkType = "2";
                String notifyType = "1";
                String resultNotifyURL = wxConfig.getString("resultNotifyURL");
                String isBreakAccount = "0";
                tPaymentRequest.dicRequest.put("PaymentType", paymentType);
                tPaymentRequest.dicRequest.put("PaymentLinkType", paymentLinkType);
                tPaymentRequest.dicRequest.put("NotifyType", notifyType);
                tPaymentRequest.dicRequest.put("ResultNotifyURL", resultNotifyURL);
                tPaymentRequest.dicRequest.put("IsBreakAccount", isBreakAccount);
                //向 农行服务器发送请求
                JSONObject response = new JSONObject(tPaymentRequest.postRequest());
                // The whole gateway reply is logged at debug level before any check, including
                // failed replies.
                String s = response.toString();
                log.debug("查看返回结果: {}", s);
                // 返回码（0000 表示订单提交成功）
                if ("0000".equals(response.GetKeyValue("ReturnCode"))){
                    // 请求成功，解析返回结果
                    // 二维码字串
                    String paymentURL = response.GetKeyValue("PaymentURL");
                    // 是否为县域村通二维码（true 为是，false 为否）
                    String oneQRForAll = response.GetKeyValue("OneQRForAll");
                    // The caller gets the QR string itself and must render it; no order number is
                    // returned to it.
                    result.put("paymentURL",paymentURL);
                    result.put("oneQRForAll",oneQRForAll);

                    //保存订单
                    org.json.JSONObject saveOrder = new org.json.JSONObject();
                    // The random orderNo sent as OrderNo is stored as f_out_trade_no, and
                    // orderStatus later receives it back as out_trade_no to query the gateway.
                    saveOrder.put("f_out_trade_no", orderNo);
                    saveOrder.put("f_attach", attach);
                    saveOrder.put("f_openid", openid);
                    // The flag records which PaySuper implementation created the row, here
                    // JsApiJingTaiShuiWu.
                    saveOrder.put("flag", "JsApiJingTaiShuiWu");
                    saveOrder.put("f_order_state", "已下单");
                    saveOrder.put("f_order_type", "燃气收费");
                    saveOrder.put("f_trade_type", "JSAPI");
                    saveOrder.put("f_filiale", filiale);
                    // The gateway was sent money as the yuan string unchanged, while the saved
                    // total goes through PayUtil.yuan2FenInt, the same conversion orderStatus
                    // applies to OrderAmount.
                    saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
                    org.json.JSONObject clientConfig = Config.getClientConfig(filiale);
                    saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                    // Saving runs only after a 0000 reply; if it throws, the catch below replaces
                    // the QR fields with an error.
                    logicServer.run("savewxreturnxml", saveOrder);
                } else {
                    // On any other return code nothing is saved and the gateway's ErrorMessage is
                    // passed through.
                    result.put("error", response.GetKeyValue("ErrorMessage"));
                }
            } catch (Exception e) {
                log.debug("操作失败, 原因: {}", e);
                // 订单未保存时不交出二维码
                result.clear();
                // After clear() the result holds only this key, whatever had been put before the
                // failure.
                result.put("error", "系统异常");
            }
            // The result is returned as a string whether it holds the QR fields or an error.
            return result.toString();
        }
        throw new NullPointerException("公司信息不能为空！");
    }

    @Override
    public String orderStatus(String value) {
        org.json.JSONObject result = new org.json.JSONObject();
        try {
            // value must be a JSON string holding out_trade_no and f_filiale; getString throws
            // when either is missing, which ends in the outer catch.
            log.debug("主动查询订单 >>> " + value);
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
                // The Order field is Base64 text of a JSON document. setJsonString re-points the
                // same wrapper at it, so every later GetKeyValue reads the order detail, not the
                // outer reply.
                String orderDetail = new String(tBase64.decode(orderInfo));
                json.setJsonString(orderDetail);

                log.debug("查看查询返回信息:" + orderDetail);
                // The order items are only logged; nothing from them goes into the result.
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
                // trade_state first gets the gateway's raw status. For 03 or 04 it is overwritten
                // with SUCCESS below; otherwise the raw code stays next to an error.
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
                    String thirdOrderNo = json.GetKeyValue("iRspRef");
                    // The gateway's iRspRef value is reported as the transaction id.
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
            // Keys put before the failure stay in the result; for example trade_state may already
            // hold the raw status next to this error.
            log.debug("操作失败, 原因: {}", e);
            result.put("error","系统异常");
        }
        return result.toString();
    }

}
