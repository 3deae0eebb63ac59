/*
 * Talks to a payment gateway's open API for JSAPI orders, using per-company settings from
 * Config.getConfig(filiale): mid, tid, bankAppid, bankAppkey and the endpoint URLs. prePay does
 * not call the gateway; it builds a signed redirect URL and stores an order record through
 * logicServer. orderStatus, refund and refundOrderStatus POST JSON bodies through request and turn
 * the gateway's errCode, status or refundStatus into a small result JSON. All signing shares one
 * scheme, an HMAC-SHA256 keyed by bankAppkey over appId, timestamp, nonce and the body's SHA-256
 * digest. The signature is carried in URL parameters by prePay and in an authorization header by
 * the others.
 */
package com.telvalia.pay.cup_shanxian;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.RandomUtil;

import com.telvalia.entity.PayBodyEntity;
import com.telvalia.entity.QueryBodyEntity;
import com.telvalia.entity.WebPayBodyEntity;
import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 单县银联 JSAPI 下单、查询与退款
 *
 */
@Component
public class JsApiShanXian implements PaySuper, RefundSuper {

	private static final Logger log = LoggerFactory.getLogger(JsApiShanXian.class);

	@Autowired
	private LogicServer logicServer;

	@Autowired
    private SqlServer sqlServer;

	/**
	 * 下单，返回支付跳转地址
	 */
	@Override
	public String prePay(JSONObject json) {
		// getString and getJSONObject throw JSONException on missing keys. Because these reads sit
		// before the try block, the exception reaches the caller instead of producing an "error"
		// result.
		String money = json.getString("money");
		String openid = json.getString("openid");
		String attach = json.getJSONObject("attach").toString();
		String filiale = json.getString("filiale");

		HttpServletRequest request = (HttpServletRequest) json.get("request");

		// Like the config lookup below, this check runs outside the try, so the caller gets an
		// exception, not an error result.
		if (filiale == null || filiale.length() == 0)
			throw new RuntimeException("公司信息不能为空！");

		// 根据公司id获取支付配置
		JSONObject wxConfig = Config.getConfig(filiale);
		JSONObject result = new JSONObject();
		try {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// requestTimestamp goes inside the body; the 14-digit timestamp is what gets signed
			// and sent as a URL parameter.
			String requestTimestamp = sdf.format(date);
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String msgSrcId = wxConfig.getString("msgSrcId"); // 先取标识

			String format = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
			// For example, a 4-character msgSrcId plus the 17-digit yyyyMMddHHmmssSSS stamp plus 7
			// random digits gives a 28-character order number. orderStatus later queries by this
			// number, received as out_trade_no.
			String merOrderId = msgSrcId + format + RandomUtil.randomNumbers(7);

			String mid = wxConfig.getString("mid"); // 商户号
			String tid = wxConfig.getString("tid");; // 终端号
			String instMid = "YUEDANDEFAULT";      // 业务类型
			// totalAmount and the saved f_total_fee use the same PayUtil.yuan2FenInt conversion,
			// so the amount sent and the amount stored agree.
			String totalAmount = String.valueOf(PayUtil.yuan2FenInt(money));
			wxConfig.getString("appId");
			// 获取配置商户id
			String bank_appid = wxConfig.getString("bankAppid");
			String bank_appkey = wxConfig.getString("bankAppkey");
			String url = wxConfig.getString("payUrl");
			String subOpenId = openid;


			// 构造body字段信息
			PayBodyEntity reqBody = new PayBodyEntity();
			reqBody.setRequestTimestamp(requestTimestamp);
			reqBody.setMerOrderId(merOrderId);
			reqBody.setMid(mid);
			reqBody.setTid(tid);
			reqBody.setInstMid(instMid);
			reqBody.setTotalAmount(totalAmount);
			// 构建authorization字段
			String authorization = "OPEN-FORM-PARAM";
			// The signature covers the SHA-256 of reqBody.toString(), so the content parameter
			// must carry exactly that same string. The nonce is the literal "nonce" both here and
			// in the URL.
			String signature = getSignature(bank_appid,bank_appkey,timestamp,"nonce",reqBody.toString());
			// The signature is URL-encoded because Base64 output can contain '+', '/' and '='.
			String URL = url+"?authorization="+authorization+"&appId="+bank_appid+"&timestamp="+timestamp+"&nonce=nonce"+"&content="+URLEncoder.encode(reqBody.toString(),"UTF-8"
                    )+"&signature="+URLEncoder.encode(signature,"UTF-8");
			// No HTTP call is made here; the URL itself is what the caller receives under "url".
			String response = URL;

			log.debug(response);

			// 保存订单信息
			JSONObject saveOrder = new JSONObject();
			saveOrder.put("f_out_trade_no", merOrderId); // 写入订单号
            saveOrder.put("f_attach", attach);
			saveOrder.put("f_openid", openid);
			saveOrder.put("flag", "JsApiShanXian");
			saveOrder.put("f_order_state", "已下单");
			saveOrder.put("f_order_type", "燃气收费");
			saveOrder.put("f_trade_type", "JSAPI");
			saveOrder.put("f_filiale", filiale);

			// 订单金额（分）
			saveOrder.put("f_total_fee", String.valueOf(PayUtil.yuan2FenInt(money)));
			// 机构信息
			JSONObject clientConfig = Config.getClientConfig(filiale);
			saveOrder.put("f_orgid", clientConfig.get("orgStr"));
			// The order is saved in state 已下单 before "url" is set. If saving throws, the caller
			// gets only an "error".
			logicServer.run("savewxreturnxml", saveOrder);
			result.put("url", response);
		} catch (Exception e) {
			log.debug("单县银联下单异常错误", e);
			result.put("error", "下单异常:" + e.getMessage());
		}
		// On failure the result has no "url" key but an "error".
		return result.toString();
	}


	/**
	 * 订单主动查询
	 */
	@Override
	public String orderStatus(String value) {
		// The input must carry out_trade_no, f_filiale and f_create_time. A missing key, a network
		// failure or a bad reply all end in the catch, which returns error 系统异常.
		JSONObject result = new JSONObject();
		try {
			log.debug("主动查询订单 >>> " + value);
			JSONObject jsonObject = new JSONObject(value);
			String outTradeNo = jsonObject.getString("out_trade_no");

			// 根据公司id获取支付配置
			JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));;
			String selectUrl = wxConfig.getString("selectUrl");

            String f_create_time = jsonObject.getString("f_create_time");


            Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String requestTimestamp = sdf.format(date);
			String mid = wxConfig.getString("mid"); // 商户号
			String tid = wxConfig.getString("tid");; // 终端号
			String bank_appid = wxConfig.getString("bankAppid");
			String bank_appkey = wxConfig.getString("bankAppkey");

			QueryBodyEntity reqBody = new QueryBodyEntity();
			reqBody.setRequestTimestamp(requestTimestamp);
			reqBody.setMid(mid);
			reqBody.setTid(tid);
			reqBody.setInstMid("YUEDANDEFAULT");
			reqBody.setMerOrderId(outTradeNo);
			System.out.println("request body:\n"+reqBody);
			// Unlike prePay, the query sends its signature as an OPEN-BODY-SIG authorization
			// header through request.
			String authorization = getAuthorization(bank_appid,bank_appkey,timestamp,"nonce",reqBody.toString());
			System.out.println("authorization:\n"+authorization);
			// request returns "" when the call fails, and new JSONObject("") then throws into the
			// catch below.
			JSONObject response = new JSONObject(request(selectUrl,authorization,reqBody.toString()));

			log.debug(response.toString());
			// optString sends a missing errCode to the FAIL branch. A missing status, however,
			// makes getString throw into the catch.
			if ("SUCCESS".equals(response.optString("errCode", ""))) {
				if ("TRADE_SUCCESS".equals(response.getString("status"))){
					// transaction_id is the gateway's echo of merOrderId, the same number that was
					// queried.
					String transaction_id = response.getString("merOrderId");
					// time_end comes from the local f_create_time, not from the gateway. A
					// "yyyy-MM-dd HH:mm:ss" value is parsed and reformatted to 14 digits.
					String time_end =  new SimpleDateFormat("yyyyMMddHHmmss").format(DateUtil.parseDateTime(f_create_time));
					// totalAmount is read as an int in the gateway's unit, the same fen value sent
					// by prePay.
					String total_fee = String.valueOf(response.getInt("totalAmount"));
					result.put("total_fee", total_fee);
					result.put("transaction_id", transaction_id);
					result.put("time_end", time_end);
					result.put("trade_state", "SUCCESS");

					log.debug("交易金额total_fee : " + total_fee);
					log.debug("订单号f_transaction_id : " + transaction_id);
					log.debug("交易日期time_end : " + time_end);
				}else {
					result.put("result_code", "FAIL");
					result.put("error", "订单状态不等于已支付");
				}
			} else {
				result.put("result_code", "FAIL");
				result.put("error", "系统错误");
			}
		} catch (Exception e) {
			log.debug("操作失败, 原因: {}", e);
			result.put("error", "系统异常");
		}
		return result.toString();
	}

	/**
	 * 退款
	 */
	@Override
	public String refund(JSONObject json) {
		// getInt throws when id is missing or not numeric, before the try, so the caller sees the
		// exception.
		String filiale = json.getString("f_filiale");
		Integer id = json.getInt("id");
		if (filiale == null || filiale.length() == 0)
			throw new NullPointerException("公司信息不能为空！");

		// 根据公司id获取支付配置
		JSONObject wxConfig = Config.getConfig(filiale);
		log.debug("进入");
		JSONObject result = new JSONObject();
		try {
			// 获取配置商户id
			String bank_appid = wxConfig.getString("bankAppid");
			String bank_appkey = wxConfig.getString("bankAppkey");
			String refundUrl = wxConfig.getString("refundUrl");
			String tid = wxConfig.getString("tid"); // 终端号
			String mid = wxConfig.getString("mid");
			String instMid = "YUEDANDEFAULT";//业务类型
			// Using get plus valueOf accepts f_total_fee stored as either a number or a string.
			// The whole stored order amount is sent unchanged as refundAmount.
			String orderAmount = String.valueOf(json.get("f_total_fee")); // 退款金额
			String merOrderId = json.getString("f_out_trade_no");

			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String requestTimestamp = sdf.format(date);

			// 构造body字段信息
			WebPayBodyEntity reqBody = new WebPayBodyEntity();
			reqBody.setRequestTimestamp(requestTimestamp);
			reqBody.setMerOrderId(merOrderId);
			reqBody.setMid(mid);
			reqBody.setTid(tid);
			reqBody.setInstMid(instMid);
			reqBody.setRefundAmount(orderAmount);
			log.debug("科莱民银行退款地址: {},退款参数: {}",refundUrl,reqBody);
			// 构建authorization字段
			String authorization = getAuthorization(bank_appid,bank_appkey,timestamp,"nonce",reqBody.toString());
			System.out.println("authorization:\n"+authorization);
			// 通过POST的方式请求退款
			JSONObject response = new JSONObject(request(refundUrl,authorization,reqBody.toString()));
			log.debug("科莱民银行退款返回:" + response);
			// 保存退款订单信息
			JSONObject saveOrder = new JSONObject();
			// If errCode is not SUCCESS, or refundStatus is FAIL, saveOrder holds only the id, and
			// the record is still saved with no state change; the result then says FAIL.
			if ("SUCCESS".equals(response.getString("errCode"))) {
				// Any refundStatus other than SUCCESS or FAIL is stored as 退款中, which
				// refundOrderStatus can later resolve.
				if ("SUCCESS".equals(response.getString("refundStatus"))) {
					saveOrder.put("f_order_state", "已退款");
				}else if ("FAIL".equals(response.getString("refundStatus"))){
					// 失败不处理
					result.put("result_msg", "退款失败");
					result.put("trade_state", "FAIL");
				}else {
					saveOrder.put("f_order_state", "退款中");
				}
			} else {
				result.put("result_msg", "退款失败");
				result.put("trade_state", "FAIL");
			}
			// id is always added, so the save targets the existing row. If an exception occurs
			// before this point, nothing is saved.
			saveOrder.put("id", id);
			logicServer.run("savewxreturnxml", saveOrder);
		} catch (Exception e) {
			log.debug(e.toString());
			result.put("result_msg", "退款失败");
			result.put("trade_state", "FAIL");
		}
		// An accepted refund leaves the result empty; a failed one has trade_state FAIL.
		return result.toString();
	}

	@Override
	public String refundOrderStatus(String value) {
		// The caller distinguishes outcomes by key: result_msg 退款成功 or return_msg 退款处理中 or 查询失败. A
		// gateway refundStatus of FAIL or an errCode other than SUCCESS leaves the result empty.
		JSONObject result = new JSONObject();
		try {
			log.debug("主动查询退款订单 >>> " + value);
			JSONObject jsonObject = new JSONObject(value);
			String outTradeNo = jsonObject.getString("out_trade_no");
			JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
			// Refund status is queried at the same selectUrl that orderStatus uses.
			String refundSelectUrl = wxConfig.getString("selectUrl");
			Integer id = jsonObject.getInt("id");

			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String mid = wxConfig.getString("mid"); // 商户号
			String tid = wxConfig.getString("tid");; // 终端号
			String bank_appid = wxConfig.getString("bankAppid");
			String bank_appkey = wxConfig.getString("bankAppkey");
			String requestTimestamp = sdf.format(date);
			QueryBodyEntity reqBody = new QueryBodyEntity();
			reqBody.setRequestTimestamp(requestTimestamp);
			reqBody.setMid(mid);
			reqBody.setTid(tid);
			reqBody.setInstMid("YUEDANDEFAULT");
			reqBody.setMerOrderId(outTradeNo);
			System.out.println("request body:\n"+reqBody);
			String authorization = getAuthorization(bank_appid,bank_appkey,timestamp,"nonce",reqBody.toString());
			System.out.println("authorization:\n"+authorization);
			JSONObject response = new JSONObject(request(refundSelectUrl,authorization,reqBody.toString()));

			log.debug(response.toString());
			if ("SUCCESS".equals(response.getString("errCode"))) {
				if ("SUCCESS".equals(response.getString("refundStatus"))) {
					// On success the local row is updated directly by id through sqlServer, not
					// through savewxreturnxml.
					sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='已退款' where id = '" + id + "'");
					result.put("result_msg", "退款成功");
					log.debug(result.toString());
				}else if ("FAIL".equals(response.getString("refundStatus"))){
					// 失败不处理
				}else {
					result.put("return_msg", "退款处理中");
				}
			}
		} catch (Exception e) {
			result.put("return_msg", "查询失败");
			log.debug("查询订单异常：" + e);
		}
		log.debug("查询订单返回: {}", result);
		return result.toString();
	}

	@Override
	public JSONObject getRecordFile(JSONObject json) {
		// No record file is produced; callers always get null.
		return null;
	}







	/**
	 * Example: appId "A" plus a 14-digit timestamp plus "nonce" plus the 64 lowercase hex chars of
	 * sha256Hex gives an 84-character sign text. That text is HMAC-SHA256'd with the app key and
	 * Base64-encoded.
	 */
	static String getSignature(String clientAppId,String clientAppKey,String TradeTime,String nonceStr,String body) throws Exception {
		// --生成签名 START--
		// body
		byte[] data = body.getBytes("utf-8");
		InputStream is = new ByteArrayInputStream(data);
		// 请求体的 SHA-256 摘要
		String bodyDigest = DigestUtils.sha256Hex(is);
		// prepare the clear text to be sign
		String signText = clientAppId + TradeTime + nonceStr + bodyDigest;

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(clientAppKey.getBytes("utf-8"), "HmacSHA256"));
		byte[] localSignature = mac.doFinal(signText.getBytes("utf-8"));
		String localSignatureStr = Base64.encodeBase64String(localSignature);
		// --生成签名 END--
		return localSignatureStr;
	}


	// 构建 Authorization
	static String getAuthorization(String clientAppId,String clientAppKey,String TradeTime,String nonceStr,String body) throws Exception {
		// --生成签名 START--
		// body
		byte[] data = body.getBytes("utf-8");
		// The signature is computed exactly as in getSignature; only the returned form differs.
		InputStream is = new ByteArrayInputStream(data);
		// 请求体的 SHA-256 摘要
		String bodyDigest = DigestUtils.sha256Hex(is);
		// prepare the clear text to be sign
		String signText = clientAppId + TradeTime + nonceStr + bodyDigest;
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(clientAppKey.getBytes("utf-8"), "HmacSHA256"));
		byte[] localSignature = mac.doFinal(signText.getBytes("utf-8"));
		String localSignatureStr = Base64.encodeBase64String(localSignature);
		// The header value quotes each of AppId, Timestamp, Nonce and Signature, separated by ",
		// ".
		return "OPEN-BODY-SIG AppId=\"" + clientAppId + "\", Timestamp=\"" + TradeTime + "\", Nonce=\""
				+ nonceStr + "\", Signature=\"" + localSignatureStr + "\"";
	}

	/**
	 * Any exception is printed and whatever was read so far is returned, which is "" if the
	 * failure happened before reading. Callers detect failure only by parsing the result.
	 */
	static String request(String url, String authorization, String reqBody) {
		String response = "";
		PrintWriter out = null;
		BufferedReader in = null;
		try {

			//新建连接实例
			URL realUrl = new URL(url);
			//获取连接对象
			URLConnection conn = realUrl.openConnection();
			// 转换为HTTP协议类型
			HttpURLConnection httpUrlConnection = (HttpURLConnection) conn;
			// 设置请求的头字段
			httpUrlConnection.setRequestProperty("Content-Type", "application/json");
			// setDoOutput(true) together with getOutputStream makes HttpURLConnection send the
			// request as a POST. Connect and read each time out after 18 seconds.
			httpUrlConnection.setRequestProperty("authorization", authorization);

			// 发送POST请求必须设置
			httpUrlConnection.setDoOutput(true);
			// 18秒超时
			httpUrlConnection.setReadTimeout(18000);
			httpUrlConnection.setConnectTimeout(18000);
			// 读取响应
			httpUrlConnection.setDoInput(true);
			// getOutputStream already opens the connection, so the later connect() call does
			// nothing further.
			out = new PrintWriter(httpUrlConnection.getOutputStream());
			// 设置参数
			out.write(reqBody);
			// 刷新输出流
			out.flush();
			// 打开和URL之间的连接
			httpUrlConnection.connect();
			// 获取URLConnection对象对应的输入流，这里会进行连接
			in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
			String line;
			// 读取服务端返回的数据
			while ((line = in.readLine()) != null) {
				// Lines are joined without separators, which is harmless for a JSON reply.
				response += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed whether or not the request failed. A failure while closing
			// is only printed.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return response;
	}




}
