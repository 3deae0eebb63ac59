package com.icbc.api;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.http.HttpUtil;

/**
 * 替代实现（stubs/）：工行 API SDK 的客户端。参数（app_id、msg_id、format、charset、sign_type、timestamp、biz_content）
 * 按名排序拼成 k=v&... 以应用私钥做 RSA2（SHA256withRSA）签名，以表单 POST 到请求的服务地址；
 * 应答 {response_biz_content, sign} 以网关公钥验签后转为应答对象。
 */
public class DefaultIcbcClient {

	private final String appId;
	private final String signType;
	private final String privateKey;
	private final String apigwPublicKey;

	public DefaultIcbcClient(String appId, String signType, String privateKey, String apigwPublicKey) {
		this.appId = appId;
		this.signType = signType;
		this.privateKey = privateKey;
		this.apigwPublicKey = apigwPublicKey;
	}

	public <T> T execute(IcbcRequest<T> request, String msgId) throws IcbcApiException {
		try {
			Map<String, Object> params = new TreeMap<>();
			params.put("app_id", appId);
			params.put("msg_id", msgId);
			params.put("format", "json");
			params.put("charset", "UTF-8");
			params.put("sign_type", signType);
			params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			params.put("biz_content", JSON.toJSONString(request.getBizContent()));
			StringBuilder text = new StringBuilder();
			params.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
			signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
			params.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
			JSONObject reply = JSON.parseObject(HttpUtil.post(request.getServiceUrl(), params));
			String content = reply.getString("response_biz_content");
			Signature verify = Signature.getInstance("SHA256withRSA");
			verify.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(apigwPublicKey))));
			verify.update(content.getBytes(StandardCharsets.UTF_8));
			if (!verify.verify(Base64.getDecoder().decode(reply.getString("sign")))) {
				throw new IcbcApiException("网关签名验证失败");
			}
			return JSON.parseObject(content, request.responseClass());
		} catch (IcbcApiException e) {
			throw e;
		} catch (Exception e) {
			throw new IcbcApiException(e.getMessage(), e);
		}
	}
}
