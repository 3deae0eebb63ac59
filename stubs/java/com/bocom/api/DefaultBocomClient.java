package com.bocom.api;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * 替代实现（stubs/）：交行开放平台 SDK 的客户端。参数（app_id、msg_id、fmt_type、charset、sign_type、timestamp、
 * biz_content）按名排序拼成 k=v&... 以商户私钥 SHA256withRSA 签名，表单 POST 到服务地址；应答 {rsp_biz_content, sign}
 * 以网关公钥验签后转为应答对象；下载类应答的文件写到请求的下载目录。
 */
public class DefaultBocomClient {

	private final String appId;
	private final String privateKey;
	private final String apigwPublicKey;

	public DefaultBocomClient(String appId, String privateKey, String apigwPublicKey) {
		this.appId = appId;
		this.privateKey = privateKey;
		this.apigwPublicKey = apigwPublicKey;
	}

	public <T extends BocomResponse> BocomResponse execute(BocomRequest<T> request, String msgId) throws Exception {
		Map<String, Object> params = new TreeMap<>();
		params.put("app_id", appId);
		params.put("msg_id", msgId);
		params.put("fmt_type", "json");
		params.put("charset", "UTF-8");
		params.put("sign_type", "SHA256WithRSA");
		params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		params.put("biz_content", JSON.toJSONString(request.getBizContent()));
		StringBuilder text = new StringBuilder();
		params.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
		signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
		params.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
		JSONObject reply = JSON.parseObject(HttpUtil.post(request.getServiceUrl(), params));
		String content = reply.getString("rsp_biz_content");
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(apigwPublicKey))));
		verify.update(content.getBytes(StandardCharsets.UTF_8));
		if (!verify.verify(Base64.getDecoder().decode(reply.getString("sign")))) {
			throw new IllegalStateException("网关签名验证失败");
		}
		T response = JSON.parseObject(content, request.getResponseClass());
		if (response instanceof BocomDownloadResponse && request instanceof BocomDownloadRequest && response.isSuccess()) {
			BocomDownloadResponse download = (BocomDownloadResponse) response;
			File file = new File(((BocomDownloadRequest<?>) request).getDownloadPath(), download.getFileName());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), Base64.getDecoder().decode(download.getFileContent()));
			download.setFilePath(file.getPath());
		}
		return response;
	}
}
