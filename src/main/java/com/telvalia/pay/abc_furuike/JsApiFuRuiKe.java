/*
 * Places a JSAPI payment order through the ABC bank client and later checks whether it was paid.
 * prePay reads money, openid, attach and filiale from the request and takes the bank and merchant
 * settings from Config.getConfig(filiale). It sends a UnifiedPaymentRequest under a numeric org
 * id, and on return code "0000" it returns the JSAPI data and saves an order record through
 * logicServer. orderStatus takes an out_trade_no, such as the f_out_trade_no saved by prePay, and
 * queries the bank for it. It decodes the Base64 order payload and maps it onto trade_state,
 * transaction_id, total_fee and time_end. Both methods return a JSON string and report caught
 * failures under the "error" key.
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

/**
 * 获取 JSAPI—— 农行富瑞科统一下单接口
 */
@Component
public class JsApiFuRuiKe implements PaySuper {
    private final static Logger log = LoggerFactory.getLogger(JsApiFuRuiKe.class);

    /**
     * Used only to persist the order record after a successful prepay.
     */
    @Autowired
    private LogicServer logicServer;

    @Override
    public String prePay(org.json.JSONObject json) {
        String money = json.getString("money");

        String openid = json.getString("openid");
        // attach must be a JSON object; it is kept as text, stored as f_attach and parsed again
        // later to read f_userfiles_id.
        String attach = json.getJSONObject("attach").toString();
        String filiale = json.getString("filiale");

        org.json.JSONObject result = new org.json.JSONObject();

        // This check sits outside the try block, so an empty filiale ends the call with an
        // exception instead of an error result.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        org.json.JSONObject wxConfig = Config.getConfig(filiale);
        try {
            String payTypeID = wxConfig.getString("payTypeID");
            // The org id is stored in the config under the filiale value itself as key and must
            // parse as an integer; a parse failure ends in the catch block as "系统异常".
            Integer orgId = Integer.parseInt(wxConfig.getString(filiale));

            log.debug("查看传到银行的id号" + orgId);

            // The slash date format here is the same one orderStatus parses when building
            // time_end.
            String orderDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
            String orderTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
            String currencyCode = wxConfig.getString("currencyCode");
            // The nonce string is the merchant order number, and the same value is saved as
            // f_out_trade_no.
            String orderNo = WxSign.getNonceStr();
            String appId = wxConfig.getString("appId");
            String installmentMark = wxConfig.getString("installmentMark");
            String orderDesc = wxConfig.getString("orderDesc");
            UnifiedPaymentRequest tPaymentRequest = new UnifiedPaymentRequest();
            tPaymentRequest.dicOrder.put("PayTypeID", payTypeID);
            tPaymentRequest.dicOrder.put("OrderDate", orderDate);
            tPaymentRequest.dicOrder.put("OrderTime", orderTime);
            tPaymentRequest.dicOrder.put("OrderNo", orderNo);
            tPaymentRequest.dicOrder.put("CurrencyCode", currencyCode);
            // The amount is sent to the bank exactly as received; only the saved record converts
            // it.
            tPaymentRequest.dicOrder.put("OrderAmount", money);
            tPaymentRequest.dicOrder.put("AccountNo", appId);
            tPaymentRequest.dicOrder.put("OpenID", openid);
            tPaymentRequest.dicOrder.put("InstallmentMark", installmentMark);
            tPaymentRequest.dicOrder.put("OrderDesc", orderDesc);

            String productName = wxConfig.getString("productName");
            // The request carries a single order item, stored under key 1.
            LinkedHashMap orderItem = new LinkedHashMap<>();
            orderItem.put("ProductName", productName);
            tPaymentRequest.orderitems.put(1, orderItem);

            String commodityType = wxConfig.getString("commodityType");
            // These request values are fixed here rather than read from the per-filiale config
            // like the others.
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

            // The reply is read through this package's JSONObject with GetKeyValue, not through
            // org.json.
            JSONObject response = new JSONObject(tPaymentRequest.extendPostRequest(orgId));

            // Only "0000" counts as success; any other code with no exception returns an empty
            // object "{}", with neither data nor error.
            if ("0000".equals(response.GetKeyValue("ReturnCode"))) {
                //支付单预下单成功
                String jsapi = response.GetKeyValue("JSAPI");
                // The JSAPI field is itself JSON text; the bank's OrderNo is added to it before it
                // is returned to the caller.
                org.json.JSONObject data = new org.json.JSONObject(jsapi);
                data.put("orderNo", response.GetKeyValue("OrderNo"));
                result.put("data", data);


                //下单成功，保存订单信息数据
                org.json.JSONObject param = new org.json.JSONObject(attach);
                // A missing f_userfiles_id is saved as an empty string.
                String userFilesId = param.optString("f_userfiles_id", "");

                org.json.JSONObject saveOrder = new org.json.JSONObject();
                saveOrder.put("f_out_trade_no", orderNo);
                saveOrder.put("f_attach", attach);
                saveOrder.put("f_openid", openid);
                saveOrder.put("flag", "JsApiFuRuiKe");
                saveOrder.put("f_order_state", "已下单");
                saveOrder.put("f_order_type", "燃气收费");
                saveOrder.put("f_trade_type", "JSAPI");
                saveOrder.put("f_filiale", filiale);
                saveOrder.put("f_userfiles_id", userFilesId);
                // 保存金额单位：分
                saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
                org.json.JSONObject clientConfig = Config.getClientConfig(filiale);
                // orgStr comes from the client config and is separate from the numeric org id sent
                // to the bank.
                saveOrder.put("f_orgid", clientConfig.get("orgStr"));

                // The result already holds data at this point, so an exception while saving yields
                // a result carrying both data and error.
                logicServer.run("savewxreturnxml", saveOrder);
            }

        } catch (Exception e) {
            // Any exception, including JSON parsing of the request or the config, becomes "系统异常"
            // in the result.
            log.debug("操作失败, 原因: {}", e);
            result.put("error", "系统异常");
        }
        return result.toString();
    }

    @Override
    public String orderStatus(String value) {
        org.json.JSONObject result = new org.json.JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            // value must be JSON text containing out_trade_no and f_filiale.
            org.json.JSONObject jsonObject = new org.json.JSONObject(value);
            String outTradeNo = jsonObject.getString("out_trade_no");
            String filiale = jsonObject.getString("f_filiale");

            org.json.JSONObject wxConfig = Config.getConfig(filiale);
            Integer orgId = Integer.parseInt(wxConfig.getString(filiale));
            // The query uses these fixed values regardless of the payTypeID configured for prePay.
            String payTypeID = "ImmediatePay";
            String queryDetail = "1";

            QueryOrderRequest tQueryRequest = new QueryOrderRequest();
            tQueryRequest.queryRequest.put("PayTypeID", payTypeID);
            tQueryRequest.queryRequest.put("OrderNo", outTradeNo);
            tQueryRequest.queryRequest.put("QueryDetail", queryDetail);

            JSONObject json = new JSONObject(tQueryRequest.extendPostRequest(orgId));

            if ("0000".equals(json.GetKeyValue("ReturnCode"))) {

                String orderInfo = json.GetKeyValue("Order");

                if (orderInfo.length() == 0) {
                    log.debug("查询结果为空");
                    result.put("查询结果为空", "查询不到信息");
                }
//                Base64编码库
                Base64 tBase64 = new Base64();

                // Order arrives Base64-encoded; reloading the decoded text into json makes the
                // later GetKeyValue calls read the order's own fields.
                orderInfo = new String(tBase64.decode(orderInfo));
                json.setJsonString(orderInfo);
                log.debug("查看富瑞能源查询返回信息:" + orderInfo);

                // OrderItems is only logged; no item affects the result.
                LinkedHashMap linkedHashMap = json.GetArrayValue("OrderItems");

                if (linkedHashMap.size() == 0) {
                    log.debug("查询明细结果为空");
                    result.put("error", "查询明细结果为空");
                }
                for (Iterator iter = linkedHashMap.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    log.debug("key:" + entry.getKey() + "  value" + entry.getValue());

                }

                // The raw status is stored first and stays in the result when the order is not
                // paid.
                String status = json.GetKeyValue("Status");
                //订单状态
                result.put("trade_state", status);
                // 只有 03、04 视为已支付
                if (!"03".equals(status) && !"04".equals(status)) {
                    log.debug("订单状态不等于已支付：" + status);
                    result.put("error", "订单状态不等于已支付");
                } else {
//                    订单日期
                    String orderDate = json.GetKeyValue("OrderDate");
//                    订单时间
                    String orderTime = json.GetKeyValue("OrderTime");
                    // The date and time strings are joined, parsed as "yyyy/MM/dd HH:mm:ss" and
                    // reformatted as "yyyyMMddHHmmss".
                    String dateTime = orderDate + " " + orderTime;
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
//                    订单金额，单位元
                    String orderAmount = json.GetKeyValue("OrderAmount");
//                    ThirdOrderNo 微信官方单号
                    String thirdOrderNo = json.GetKeyValue("ThirdOrderNo");
                    // ThirdOrderNo is returned as transaction_id.
                    result.put("transaction_id", thirdOrderNo);
//                    订单金额，单位分
                    result.put("total_fee", PayUtil.yuan2FenInt(orderAmount));
                    result.put("time_end", time);
//                    订单状态
                    result.put("trade_state", "SUCCESS");
                }
            } else {
                // A return code other than "0000" gives only this error entry.
                log.debug("请求结果失败");
                result.put("error", "请求结果失败");
            }
        } catch (Exception e) {
            // Any exception here, including one from reading the request, becomes "系统异常".
            log.debug("操作失败, 原因: {}", e);
            result.put("error", "系统异常");
        }
        return result.toString();
    }
}
