/*
 * Prepares WeChat Pay request parameters and checks the XML replies. fillRequestData adds the
 * account identifiers and a random nonce to the caller's sorted map and then signs it.
 * processResponseXml turns a reply into a map and hands it back only when return_code is SUCCESS.
 */
package com.telvalia.util;

import java.util.Map;
import java.util.SortedMap;

import org.json.JSONObject;

public class WXPayUtil {
    /**
     * FAIL and SUCCESS are the two return_code values that processResponseXml tells apart.
     */
    public static final String FAIL     = "FAIL";
    public static final String SUCCESS  = "SUCCESS";
    public static final String SYSTEMERROR      = "SYSTEMERROR";//接口返回错误
    public static final String BANKERROR  = "BANKERROR";//银行系统异常
    public static final String USERPAYING  = "USERPAYING";//用户支付中

    public static SortedMap<Object, Object> fillRequestData(SortedMap<Object, Object> reqData,JSONObject data){
        reqData.put("appid", data.getString("appId"));
        reqData.put("mch_id", data.getString("mchId"));
        reqData.put("nonce_str", WxSign.getNonceStr());
        // The sign is computed last, so it covers appid, mch_id, nonce_str and any entry the
        // caller already put in the sorted map; the key is only passed to createSign and is not
        // put into reqData here.
        reqData.put("sign", WxSign.createSign(reqData,data.getString("key")));
        return reqData;
    }
    public static Map<String, String> processResponseXml(String xmlStr) throws Exception {
        String RETURN_CODE = "return_code";
        Map<String, String> respData = XmlUtils.xmlToMap(xmlStr);
        if (respData.containsKey(RETURN_CODE)) {
            String return_code = respData.get(RETURN_CODE);
            if (return_code.equals(FAIL)) {
                throw new Exception("通讯失败:" + respData.get("return_msg"));
            } else {
                if (return_code.equals(SUCCESS)) {
                    return respData;
                }

                // Any other return_code, such as an empty value, ends here with the whole XML in
                // the message.
                throw new Exception(String.format("return_code value %s is invalid in XML: %s", return_code, xmlStr));
            }
        } else {
            throw new Exception(String.format("No `return_code` in XML: %s", xmlStr));
        }
    }

}
