/*
 * Turns a payment result into f_-prefixed order columns. conversionSave accepts either
 * notification XML, detected by a leading <, or JSON such as a query result. It copies each scalar
 * field under an f_ name, lifts the nested success_time, amount.total and payer.openid values, and
 * finally keeps keys that are already f_ or id unchanged. getNofityReturnData and xml feed a
 * notification through the same conversion.
 */
package com.telvalia.rs.wechatpay;

import com.google.gson.Gson;
import com.telvalia.entity.WxNofityReturnData;
import com.telvalia.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import cn.hutool.core.date.DateUtil;

/**
 * 支付结果（通知 xml 或查询结果 JSON）转为订单表的 f_ 字段
 */
public class PayFee {

    public static JSONObject conversionSave(String value) {
        JSONObject source = value.trim().startsWith("<") ? new JSONObject(XmlUtils.xmlToMap(value)) : new JSONObject(value);
        JSONObject result = new JSONObject();
        for (String key : source.keySet()) {
            Object v = source.get(key);
            // Nested objects are skipped here and handled below;
            // {"transaction_id":"42","amount":{...}} yields only f_transaction_id at this step.
            if (!key.startsWith("f_") && !"id".equals(key) && !(v instanceof JSONObject)) {
                result.put("f_" + key, v);
            }
        }
        // v3 的交易：success_time（RFC 3339）、amount.total、payer.openid
        if (source.has("success_time")) {
            // The RFC 3339 text is reparsed and written as 14 digits, yyyyMMddHHmmss.
            result.put("f_time_end", DateUtil.format(DateUtil.parse(source.getString("success_time")), "yyyyMMddHHmmss"));
        }
        if (source.optJSONObject("amount") != null) {
            result.put("f_total_fee", source.getJSONObject("amount").opt("total"));
        }
        if (source.optJSONObject("payer") != null) {
            result.put("f_openid", source.getJSONObject("payer").opt("openid"));
        }
        // 已是 f_ 字段的与 id 原样保留
        for (String key : source.keySet()) {
            if (key.startsWith("f_") || "id".equals(key)) {
                result.put(key, source.get(key));
            }
        }
        return result;
    }

    public static WxNofityReturnData getNofityReturnData(InputStream in) throws IOException {
        String xml = IOUtils.toString(in, StandardCharsets.UTF_8);
        // Converts the tag map to a JSON string so Gson can fill WxNofityReturnData from it.
        return new Gson().fromJson(new JSONObject(XmlUtils.xmlToMap(xml)).toString(), WxNofityReturnData.class);
    }

    public static JSONObject xml(WxNofityReturnData data) {
        return conversionSave(new Gson().toJson(data));
    }
}
