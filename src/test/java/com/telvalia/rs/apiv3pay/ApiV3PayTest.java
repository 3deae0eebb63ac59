/*
 * Drives the v3 payment endpoints through the running test server: prePay creates an order and
 * returns signed front-end parameters, timer() books a paid order into t_sellinggas, and refund
 * moves a paid order through its refund states. The second test depends on call order, because
 * each timer() run only acts on what prePay, the payment route, due(no) or bank(...) changed
 * before it.
 */
package com.telvalia.rs.apiv3pay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 微信支付 v3（ApiV3Pay）：下单、定时器查询、退款
 */
public class ApiV3PayTest {

    /**
     * The attach value is itself a JSON string carrying the user file id, nested as text inside
     * the request body.
     */
    private static JSONObject prePay(String money, String userFilesId) throws Exception {
        return new JSONObject(post("/rs/pay/apiV3Pay/prePay", new JSONObject().put("money", money).put("openid", "oV3")
                .put("attach", new JSONObject().put("f_userfiles_id", userFilesId).toString()).put("filiale", FILIALE).toString()));
    }

    @Test
    public void prePaySignsTheParametersAndSavesTheOrder() throws Exception {
        JSONObject pay = prePay("12.34", "V3U1");
        assertEquals(200, pay.getInt("code"));
        // 前端的支付参数以商户私钥签名，商户证书的公钥可验
        KeyStore merchant = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/standin/apiclient_cert.p12")) {
            merchant.load(in, "1900000109".toCharArray());
        }
        // The signed message is appId, timeStamp, nonceStr and the package value, each followed by
        // a newline, the last one included; without that final newline the check fails.
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(merchant.getCertificate("merchant").getPublicKey());
        verify.update((pay.getString("appId") + "\n" + pay.getString("timeStamp") + "\n" + pay.getString("nonceStr") + "\n"
                + pay.getString("pg") + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(verify.verify(Base64.getDecoder().decode(pay.getString("sign"))));
        assertTrue(pay.getString("pg").matches("prepay_id=wx\\w+"));
        JSONObject row = row(pay.getString("outTradeNo"));
        assertEquals("已下单", row.getString("f_order_state"));
        assertEquals("ApiV3Pay", row.getString("flag"));
        // Money is stored in fen: 12.34 yuan becomes 1234.
        assertEquals("1234", row.get("f_total_fee").toString());

        // An unknown filiale makes prePay fail with HTTP 500 instead of a coded reply.
        assertEquals(500, send(authorized("/rs/pay/apiV3Pay/prePay").POST(HttpRequest.BodyPublishers.ofString(new JSONObject()
                .put("money", "1").put("openid", "o").put("attach", "{}").put("filiale", "noSuchFiliale").toString()))).statusCode());
    }

    @Test
    public void timerBooksThePaidOrderAndReadsTheRefund() throws Exception {
        String no = prePay("5", "V3U2").getString("outTradeNo");
        timer();
        assertEquals("已下单", row(no).getString("f_order_state"));
        // A timer run on an unpaid order leaves its state alone and only counts one inquiry.
        assertEquals(1, row(no).getInt("f_judge_count"));

        standin("/standin/pay?out_trade_no=" + no);
        due(no);
        timer();
        assertEquals("已支付", row(no).getString("f_order_state"));
        SqlServer sql = bean(SqlServer.class);
        // 5 yuan is booked as a collection of 5.00.
        assertEquals("5.00", sql.query("select f_collection from t_sellinggas where f_out_trade_no = ?", no).getJSONObject(0).get("f_collection").toString());
        due(no);
        timer();
        // A second timer run on the already booked order adds no second fee row.
        assertEquals(1, sql.query("select id from t_sellinggas where f_out_trade_no = ?", no).length());

        // 退款多于订单金额被拒绝
        assertEquals("退款失败", new JSONObject(post("/rs/pay/apiV3Pay/refund", row(no).put("f_total_fee", "501").toString())).getString("result_msg"));
        // The 501 fen refund against a 500 fen order is rejected and leaves the order paid.
        assertEquals("已支付", row(no).getString("f_order_state"));
        assertEquals("退款中", new JSONObject(post("/rs/pay/apiV3Pay/refund", row(no).toString())).getString("result_msg"));
        due(no);
        timer();
        // An accepted refund stays 退款中 through timer runs until bank(...) records it; the next run
        // after that marks it refunded.
        assertEquals("退款中", row(no).getString("f_order_state"));
        bank("refund", "wxpay", no);
        due(no);
        timer();
        assertEquals("已退款", row(no).getString("f_order_state"));
    }
}
