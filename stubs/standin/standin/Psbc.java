package standin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

import standin.StandIn.Request;

/**
 * 桩程序（stubs/）：邮储缴费平台（/psbc/{channelId}，trancode pay、confirm、reconcile）。报文为
 * 十六进制 SM2 签名 + "|+|" + Base64(SM2 加密(Base64(明文 JSON)))：请求用渠道公钥验签、平台私钥解密；
 * 答复用渠道公钥加密、平台私钥签名。对账文件为 GBK 文本，zip 后 deflate 再 Base64。
 */
class Psbc extends Bank {

	private final PrivateKey platformKey;
	private final PublicKey channelKey;
	private final String channelId;

	Psbc(JSONObject config) throws Exception {
		super("psbc");
		channelId = config.getString("channelId");
		KeyFactory factory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
		Map<String, String> keys = keys("stubs/keys/psbc-sm2.txt");
		platformKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.get("platformPrivateKey"))));
		channelKey = factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.get("channelPublicKey"))));
	}

	@Override
	boolean handle(Request r) throws Exception {
		if (!r.path.equals("/psbc/" + channelId)) {
			return false;
		}
		String text = r.text();
		int i = text.indexOf("|+|");
		JSONObject reply;
		SM2Signer verifier = new SM2Signer();
		verifier.init(false, ECUtil.generatePublicKeyParameter(channelKey));
		byte[] cipher = text.substring(i + 3).getBytes(StandardCharsets.UTF_8);
		verifier.update(cipher, 0, cipher.length);
		if (i < 0 || !verifier.verifySignature(Hex.decode(text.substring(0, i)))) {
			reply = head("900001", "验签失败");
		} else {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, ECUtil.generatePrivateKeyParameter(platformKey));
			byte[] data = Base64.getDecoder().decode(text.substring(i + 3));
			JSONObject message = new JSONObject(new String(Base64.getDecoder().decode(engine.processBlock(data, 0, data.length)), StandardCharsets.UTF_8));
			reply = answer(message.getJSONObject("head").getString("trancode"), message.getJSONObject("body"));
		}
		byte[] plain = Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8));
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(channelKey), new SecureRandom()));
		String cipherText = Base64.getEncoder().encodeToString(engine.processBlock(plain, 0, plain.length));
		SM2Signer signer = new SM2Signer();
		signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(platformKey), new SecureRandom()));
		byte[] cipherBytes = cipherText.getBytes(StandardCharsets.UTF_8);
		signer.update(cipherBytes, 0, cipherBytes.length);
		r.reply(200, "text/plain; charset=utf-8", (Hex.toHexString(signer.generateSignature()) + "|+|" + cipherText).getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private static JSONObject head(String code, String message) {
		return new JSONObject().put("head", new JSONObject().put("respCode", code).put("respMsg", message)).put("body", new JSONObject());
	}

	private JSONObject answer(String trancode, JSONObject body) throws Exception {
		JSONObject reply = head("000000", "成功");
		JSONObject order = order(body.optString("orderNo"));
		switch (trancode) {
			case "pay":
				if (order != null || !body.optString("txnAmt").matches("[1-9][0-9]*")) {
					return head("100001", "订单号重复或金额有误");
				}
				newOrder(body.getString("orderNo"), new JSONObject().put("txnAmt", body.getString("txnAmt")).put("payItemNo", body.optString("payItemNo")));
				reply.getJSONObject("body").put("cashierHtml", "<html><body>邮储收银台 订单 " + body.getString("orderNo") + "</body></html>");
				return reply;
			case "confirm":
				if (order == null) {
					return head("100404", "订单不存在");
				}
				reply.getJSONObject("body").put("orderNo", order.getString("orderNo")).put("orderStatus", "UNPAID".equals(order.getString("status")) ? "01" : "02");
				return reply;
			case "reconcile":
				// The file name carries the requested txnDate, but recordFile lists every paid or
				// refunded order of this bank whatever its date, always with 微信 as the method; a
				// real reconciliation file covers only that date.
				String fileName = "PSBC_" + body.getString("txnDate") + ".txt";
				reply.getJSONObject("body").put("fileName", fileName).put("fileContent", recordFile(fileName));
				return reply;
			default:
				return head("100002", "交易码不支持");
		}
	}

	/** 已支付订单的对账文件：序号|+|时间|+|订单号|+|交易码|+|渠道|+|缴费项目|+|方式|+|金额(元)|-| */
	private String recordFile(String fileName) throws Exception {
		StringBuilder lines = new StringBuilder();
		int n = 0;
		for (Map.Entry<String, JSONObject> entry : orders.entrySet()) {
			JSONObject o = entry.getValue();
			if (entry.getKey().startsWith(name + "/") && !"UNPAID".equals(o.getString("status"))) {
				lines.append(++n).append("|+|").append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(o.getLong("payTime"))))
						.append("|+|").append(o.getString("orderNo")).append("|+|PAY|+|").append(channelId).append("|+|")
						.append(o.getString("payItemNo")).append("|+|微信|+|").append(new java.math.BigDecimal(o.getString("txnAmt")).movePointLeft(2))
						.append("|-|\r\n");
			}
		}
		return zipDeflateBase64(fileName, lines.toString().getBytes(Charset.forName("GBK")));
	}
}
