package com.telvalia.util;

import com.af.plugins.AESUtil;
import com.af.plugins.RestTools;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAes {
    private final static Logger log = LoggerFactory.getLogger(HttpAes.class);

    /**
     * 加密参数后提交，并解密返回结果
     *
     * @param url  默认要提交的地址
     * @param data 提交的参数
     * @param key  加密的秘钥
     * @return 返回提交的结果
     * @throws Exception 抛出所有异常
     */
    public static String post(String url, JSONObject data, String key) throws Exception {
        // Only the encrypted payload is sent, inside a "data" field with an "AES" marker; the
        // whole reply is expected to be ciphertext under the same key.
        String da = AESUtil.encrypt(data.toString(), key);
        JSONObject param = new JSONObject();
        param.put("data", da);
        param.put("aoteEncrypt", "AES");//表示AES加密
        log.debug("加密后的参数为:{}", da);
        String res = RestTools.post(url, param);
        log.debug("请求返回的加密参数为:{}", res);
        res = AESUtil.decrypt(res, key);
        log.debug("请求返回的参数解密后为:{}", res);
        return res;
    }

    /**
     * 加密参数后提交，并解密返回结果
     *
     * @param url  默认要提交的地址
     * @param data 提交的参数
     * @param key  加密的秘钥
     * @return 返回提交的结果
     * @throws Exception 抛出所有异常
     */
    public static String post(String url, String data, String key) throws Exception {
        // Same flow as the JSONObject overload, but the string is encrypted exactly as given.
        String da = AESUtil.encrypt(data, key);
        JSONObject param = new JSONObject();
        param.put("data", da);
        param.put("aoteEncrypt", "AES");//表示AES加密
        log.debug("加密后的参数为:{}", da);
        String res = RestTools.post(url, param);
        log.debug("请求返回的加密参数为:{}", res);
        res = AESUtil.decrypt(res, key);
        log.debug("请求返回的参数解密后为:{}", res);
        return res;
    }
}
