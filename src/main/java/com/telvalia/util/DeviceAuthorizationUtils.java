/*
 * Registers hardware devices with the WeChat device API. For each MAC address in macArr, main asks
 * for a fresh device id for the product and then authorizes that id together with the MAC.
 * getDeviceId makes a GET request with the token and product id. authorizeDevice posts a
 * one-device JSON body and returns the raw response text.
 */
package com.telvalia.util;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONException;
import cn.hutool.json.JSONObject;

import java.util.HashMap;

import org.apache.log4j.Logger;

//进行硬件设备授权的类
public class DeviceAuthorizationUtils {
    static Logger log = Logger.getLogger(DeviceAuthorizationUtils.class);
    //dev appid
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String SECRET = "YOUR_APP_SECRET";
    private static final String PRODUCT_ID = "58129";

    /**
     * Each MAC address uses up a new device id, so it takes two API calls. With an empty macArr,
     * no requests are made.
     */
    public static void main(String[] args) throws Exception {
    	//token
     	String token = "YOUR_ACCESS_TOKEN";
    	
         //硬件授权 仅供调试用
        for (String mac : macArr) {
            String deviceId = getDeviceId(token);
            authorizeDevice(token, deviceId, mac);
        }
        
    }

    /**
     * Sends the token and product id as query parameters and returns only the deviceid field. A
     * response without that field fails here instead of returning a value.
     */
    public static String getDeviceId(String token) throws JSONException {
        String baseUrl = "https://api.weixin.qq.com/device/getqrcode";
        HashMap<String, Object> params = new HashMap<>();
        params.put("access_token", token);
        params.put("product_id", PRODUCT_ID);
        String s = HttpUtil.get(baseUrl, params);
        log.debug("获取deviceId和二维码 :"+s);
        JSONObject ret = new JSONObject(s);
        return ret.get("deviceid").toString();
    }

    public static String authorizeDevice(String token, String deviceid, String mac) throws JSONException {
        // The token goes in the query string, and the device description goes in the JSON body.
        String baseUrl = "https://api.weixin.qq.com/device/authorize_device?access_token="+token;
        //请求参数
        JSONObject postParams = new JSONObject();
        JSONObject deviceParams = new JSONObject();
        JSONArray deviceArr = new JSONArray();
        //device_list
        deviceParams.put("id", deviceid);
        deviceParams.put("mac", mac);
        deviceParams.put("connect_protocol", "3");
        deviceParams.put("auth_key", "");
        deviceParams.put("close_strategy", "1");
        deviceParams.put("conn_strategy", "1");
        deviceParams.put("crypt_method", "0");
        deviceParams.put("auth_ver", "0");
        deviceParams.put("manu_mac_pos", "-1");
        deviceParams.put("ser_mac_pos", "-2");
        deviceArr.put(deviceParams);

        // device_num is "1" to match the single entry placed in device_list.
        postParams.put("device_num", "1");
        postParams.put("op_type", "1");
        postParams.put("product_id", PRODUCT_ID);
        postParams.put("device_list", deviceArr);

        // The response body is returned as is, with no check of the result code.
        String post = HttpUtil.post(baseUrl, postParams.toString());
        log.debug("授权返回: " + post);
        return post;
    }

    /**
     * This is a static field, so it is initialized when the class loads, before main runs, even
     * though it appears after main in the source.
     */
    private static final String[] macArr = {
       
    };
}
