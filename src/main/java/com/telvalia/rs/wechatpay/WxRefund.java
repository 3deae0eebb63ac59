/*
 * Requests a full refund of a WeChat Pay v2 transaction over mutual TLS. SendRefundreq signs the
 * refund parameters with the API key and loads the merchant PKCS12 certificate with mchId as its
 * password. It posts the XML to the refund endpoint with that certificate as client key material,
 * and returns the parsed reply as JSON, or a FAIL object when anything throws.
 */
package com.telvalia.rs.wechatpay;

import com.telvalia.util.PayUtil;
import com.telvalia.util.WXPayUtil;
import com.telvalia.util.WxSign;
import com.telvalia.util.XmlUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 微信支付 v2 申请退款（商户 API 证书，PKCS12，密码为商户号）
 */
@Component
public class WxRefund {

    static Logger log = Logger.getLogger(WxRefund.class);

    /**
     * 全额退款，money 为元
     */
    public JSONObject SendRefundreq(String appId, String mchId, String key, String money, String transaction_id,
            String certificatePath, String ip, String port) {
        try {
            SortedMap<Object, Object> params = new TreeMap<>();
            params.put("transaction_id", transaction_id);
            // out_refund_no is a fresh nonce, so each call is a new refund request, never a retry
            // of an earlier one.
            params.put("out_refund_no", WxSign.getNonceStr());
            params.put("total_fee", PayUtil.yuan2FenInt(money));
            // total_fee and refund_fee are equal, which makes this a full refund; "30.00" yuan
            // gives 3000 for both.
            params.put("refund_fee", PayUtil.yuan2FenInt(money));
            params.put("appid", appId);
            params.put("mch_id", mchId);
            params.put("nonce_str", WxSign.getNonceStr());
            // sign is computed before it is added, over the other seven entries.
            params.put("sign", WxSign.createSign(params, key));
            // ip and port are used only in this log line.
            log.debug("退款请求来自 " + ip + ":" + port);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(certificatePath)) {
                // mchId serves as the keystore password here and as the key password below.
                keyStore.load(in, mchId.toCharArray());
            }
            HttpPost post = new HttpPost("https://api.mch.weixin.qq.com/secapi/pay/refund");
            post.setEntity(new StringEntity(XmlUtils.getRequestXml(params), StandardCharsets.UTF_8));
            // The client is built for this call alone; both it and the response close after the
            // body is read.
            try (CloseableHttpClient client = HttpClients.custom()
                    .setSSLContext(SSLContexts.custom().loadKeyMaterial(keyStore, mchId.toCharArray()).build()).build();
                 CloseableHttpResponse response = client.execute(post)) {
                return new JSONObject(WXPayUtil.processResponseXml(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            log.debug("退款异常", e);
            // The same FAIL shape as Attachprepay.orderStatus, so callers handle both alike.
            return new JSONObject().put("return_code", "FAIL").put("return_msg", String.valueOf(e.getMessage()));
        }
    }
}
