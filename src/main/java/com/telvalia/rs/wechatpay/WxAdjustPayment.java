/*
 * Handles an adjust-fee payment notification. PayFee.conversionSave turns the raw callback into
 * JSON, and the keys of the JSON string in f_attach are merged into it. The callback is then
 * stored through savewxreturnxml, and AdjustPay runs only when searchIsPayFee returns an empty
 * result. SUCCESS or FAIL tells whether those logic calls finished without an exception.
 */
package com.telvalia.rs.wechatpay;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.telvalia.logic.LogicServer;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WxAdjustPayment {
    static Logger log = Logger.getLogger(WxAdjustPayment.class);
    @Autowired
    private LogicServer logicServer;

    public String pay(String value) {
        //解析xml数据获取result
        JSONObject data = PayFee.conversionSave(value);
        log.debug("解析好的数据:" + data);
        // This parsing runs before the try block, so a missing f_attach or an attach that is not
        // JSON throws out of pay instead of returning FAIL.
        String attach = String.valueOf(data.get("f_attach"));
        JSONObject attachJson = new JSONObject(attach);
        Iterator it = attachJson.keys();
        while (it.hasNext()) {
            String keyName = it.next().toString();
            Object keyValue = attachJson.get(keyName);
            log.debug("attach参数key: " + keyName + ", value: " + keyValue);
            // An attach key overwrites a callback field of the same name, so the logic calls see
            // the attach value.
            data.put(keyName, keyValue);
        }
        try {
            //保存回调数据
            logicServer.run("savewxreturnxml", data);
            //判断是否需要缴费
            Object searchIsPayFee = logicServer.run("searchIsPayFee", data);
            // A non-empty check result skips AdjustPay but still returns SUCCESS.
            if (searchIsPayFee.toString().isEmpty()) {
                //将f_time_end转为日期格式
                String f_time_end = String.valueOf(data.get("f_time_end"));
                // f_time_end arrives as 14 digits in yyyyMMddHHmmss form and is rewritten as
                // yyyy-MM-dd HH:mm:ss.
                DateTime parse = DateUtil.parse(f_time_end, "yyyyMMddHHmmss");
                String time_end = DateUtil.formatDateTime(parse);
                data.put("f_operate_date", time_end);
                logicServer.run("AdjustPay", data);
            }
            return "SUCCESS";
        } catch (Exception e) {
            log.debug("执行缴费逻辑出错:", e);
            return "FAIL";
        }
    }
}
