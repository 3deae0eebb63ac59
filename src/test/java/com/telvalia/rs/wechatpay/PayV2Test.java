/*
 * Exercises the v2 payment endpoints through the test server: JSAPI, H5, native scan, barcode and
 * card payments, order status, refunds, and the order timer that inquires about, books or ends
 * orders in t_weixinreturnxml. Payments are completed by calling the /standin/pay route with the
 * order number, after which the tests read the order row and the fee rows that booking writes to
 * t_sellinggas. Several tests insert or reset rows with SQL so that the next timer() run sees a
 * chosen state.
 */
package com.telvalia.rs.wechatpay;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.sql.SqlServer;
import com.telvalia.util.WxSign;
import com.telvalia.util.XmlUtils;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 微信支付 v2：下单、通知、退款与订单定时器
 */
public class PayV2Test {

    /**
     * Used by every test and helper; set once in start() before any test runs.
     */
    private static SqlServer sql;

    @BeforeAll
    public static void start() throws Exception {
        sql = bean(SqlServer.class);
    }

    /**
     * URL-encoded because the attach JSON travels in a query string.
     */
    private static String attach(String user) {
        return URLEncoder.encode(new JSONObject().put("f_userfiles_id", user).toString(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the first matching row; with no row getJSONObject(0) throws, so a missing order
     * fails the test at once.
     */
    private static JSONObject order(String outTradeNo) {
        return sql.query("select * from t_weixinreturnxml where f_out_trade_no = ?", outTradeNo).getJSONObject(0);
    }

    private static JSONArray fees(String outTradeNo) {
        return sql.query("select * from t_sellinggas where f_out_trade_no = ?", outTradeNo);
    }

    @Test
    public void jsapiOrderIsBookedOnceByItsNotification() throws Exception {
        JSONObject pay = new JSONObject(get("/rs/weixin/getattachprepayid?money=12.5&openid=oPayer&filiale=" + FILIALE + "&attach=" + attach("U100")));
        String no = pay.getString("outTradeNo");
        // The TreeMap keeps the keys sorted, so the MD5 sign is recomputed over the same ordered
        // parameters; the package value comes from the pg field.
        TreeMap<Object, Object> signed = new TreeMap<>();
        signed.put("appId", pay.get("appId"));
        signed.put("timeStamp", pay.get("timeStamp"));
        signed.put("nonceStr", pay.get("nonceStr"));
        signed.put("package", pay.get("pg"));
        signed.put("signType", "MD5");
        assertEquals(WxSign.createSign(signed, "standinMerchantKey00000000000001"), pay.getString("sign"));
        assertEquals("已下单", order(no).getString("f_order_state"));
        // 12.5 yuan is stored as 1250 fen.
        assertEquals("1250", order(no).getString("f_total_fee"));

        assertEquals("SUCCESS", standin("/standin/pay?out_trade_no=" + no).getString("notify_reply"));
        // The same notification arrives twice, and the single fee row checked below shows it is
        // booked only once.
        standin("/standin/pay?out_trade_no=" + no);
        assertEquals("已支付", order(no).getString("f_order_state"));
        JSONArray fees = fees(no);
        assertEquals(1, fees.length());
        assertEquals("U100", fees.getJSONObject(0).getString("f_userfiles_id"));
        // compareTo instead of equals, so 12.50 matches a stored value of any scale.
        assertEquals(0, new java.math.BigDecimal("12.50").compareTo(fees.getJSONObject(0).getBigDecimal("f_collection")));
        assertEquals("燃气收费", fees.getJSONObject(0).getString("f_fee_type"));

        // Without a filiale the endpoint answers HTTP 500.
        assertEquals(500, send(authorized("/rs/weixin/getattachprepayid?money=1&openid=o&attach=%7B%7D")).statusCode());
    }

    @Test
    public void otherFeeIsBookedAsItsType() throws Exception {
        // The type is given in %u-escaped form and then URL-encoded again, so the endpoint has to
        // undo both layers for the stored order type to match the assertion below.
        String type = URLEncoder.encode("%u5176%u4ED6%u6536%u8D39", StandardCharsets.UTF_8);
        String no = new JSONObject(get("/rs/weixin/otherfee?money=3&openid=oOther&filiale=" + FILIALE + "&othertype=" + type
                + "&attach=" + attach("U200"))).getString("outTradeNo");
        assertEquals("其他收费", order(no).getString("f_order_type"));
        standin("/standin/pay?out_trade_no=" + no);
        assertEquals("其他收费", fees(no).getJSONObject(0).getString("f_fee_type"));
        assertEquals("已支付", order(no).getString("f_order_state"));
    }

    @Test
    public void h5PayAndTestOrder() throws Exception {
        JSONObject h5 = new JSONObject(get("/rs/weixin/h5pay?money=2&openid=oH5&filiale=" + FILIALE + "&attach=" + attach("U300")));
        assertTrue(h5.getString("mweb_url").contains("prepay_id="));
        // The H5 order is saved with trade type MWEB.
        assertEquals("MWEB", order(h5.getString("out_trade_no")).getString("f_trade_type"));

        // The test endpoint answers SUCCESS and books a fee row directly, with no payment step.
        assertEquals("SUCCESS", get("/rs/weixin/getattachprepayid_test?money=4&openid=oTest&filiale=" + FILIALE + "&attach=" + attach("U301")));
        assertEquals(1, sql.query("select id from t_sellinggas where f_userfiles_id = 'U301'").length());
    }

    @Test
    public void scanPayIsBookedByTheCodeNotification() throws Exception {
        JSONObject qr = new JSONObject(post("/rs/weixin/gasgetcode", new JSONObject().put("filiale", FILIALE).put("money", "6")
                .put("attach", new JSONObject().put("f_userfiles_id", "U400")).put("f_openid", "oScan").toString()));
        assertTrue(qr.getString("url").startsWith("weixin://wxpay/bizpayurl"));
        standin("/standin/pay?out_trade_no=" + qr.getString("out_trade_no"));
        // The scan call does not wait for booking, so this polls every 200 ms for at most 100
        // tries, about 20 seconds, and stops as soon as a fee row appears.
        for (int i = 0; i < 100 && fees(qr.getString("out_trade_no")).length() == 0; i++) {
            Thread.sleep(200);
        }
        assertEquals("U400", fees(qr.getString("out_trade_no")).getJSONObject(0).getString("f_userfiles_id"));

        JSONObject wx = new JSONObject(post("/rs/weixin/wxgasgetcode", new JSONObject().put("filiale", FILIALE).put("money", "6.5")
                .put("attach", new JSONObject().put("f_userfiles_id", "U401")).put("f_openid", "oScan").toString()));
        // 6.5 yuan becomes 650 fen.
        assertEquals("650", order(wx.getString("out_trade_no")).getString("f_total_fee"));

        JSONObject bz = new JSONObject(post("/rs/weixin/bzgetcode", new JSONObject().put("filiale", FILIALE).put("money", "100").toString()));
        String query = new JSONObject().put("filiale", FILIALE).put("out_trade_no", bz.getString("out_trade_no")).toString();
        // queryBzIsPay reports NOTPAY before the payment route runs and SUCCESS after it.
        assertEquals("NOTPAY", new JSONObject(post("/rs/weixin/queryBzIsPay", query)).getString("trade_state"));
        standin("/standin/pay?out_trade_no=" + bz.getString("out_trade_no"));
        assertEquals("SUCCESS", new JSONObject(post("/rs/weixin/queryBzIsPay", query)).getString("trade_state"));
    }

    @Test
    public void barcodePaymentsWaitForTheTimer() throws Exception {
        JSONObject code = new JSONObject(post("/rs/weixin/paymentCode", new JSONObject().put("filiale", FILIALE).put("money", "7")
                .put("auth_code", "134567890123456789").put("f_userfiles_id", "U500").toString()));
        // A barcode payment with no known result yet is stored as 待查询 and left for the timer.
        assertEquals("支付结果未知", code.getString("result_msg"));
        String no = code.getString("out_trade_no");
        assertEquals("待查询", order(no).getString("f_order_state"));
        JSONObject card = new JSONObject(send(authorized("/rs/weixin/Swingcard?filiale=" + FILIALE).POST(HttpRequest.BodyPublishers.ofString(
                new JSONObject().put("money", "8").put("auth_code", "134567890123456780").put("filiale", FILIALE)
                        .put("attach", new JSONObject().put("f_userfiles_id", "U501")).toString()))).body());
        assertEquals("待查询", order(card.getString("out_trade_no")).getString("f_order_state"));
        // An invalid auth_code is refused outright instead of being queued.
        assertEquals("支付确认失败", new JSONObject(post("/rs/weixin/paymentCode", new JSONObject().put("filiale", FILIALE)
                .put("money", "7").put("auth_code", "bad").toString())).getString("result_msg"));

        timer();
        assertEquals("待查询", order(no).getString("f_order_state"));
        // The first timer run finds the order still unpaid and only counts one inquiry.
        assertEquals(1, order(no).getInt("f_judge_count"));
        standin("/standin/pay?out_trade_no=" + no);
        standin("/standin/pay?out_trade_no=" + card.getString("out_trade_no"));
        // Clearing f_next_inquiry_time lets the next timer run pick up both orders at once instead
        // of waiting out the inquiry delay.
        sql.runSQL("update t_weixinreturnxml set f_next_inquiry_time = null where f_out_trade_no in (?, ?)", no, card.getString("out_trade_no"));
        timer();
        assertEquals("已支付", order(no).getString("f_order_state"));
        assertEquals("U500", fees(no).getJSONObject(0).getString("f_userfiles_id"));
        assertEquals("U501", fees(card.getString("out_trade_no")).getJSONObject(0).getString("f_userfiles_id"));
    }

    @Test
    public void orderStatusRefundAndNotifyAck() throws Exception {
        String no = new JSONObject(get("/rs/weixin/getattachprepayid?money=9&openid=oRefund&filiale=" + FILIALE + "&attach=" + attach("U600"))).getString("outTradeNo");
        // The payment route's reply supplies the transaction id that the refund uses below.
        String transaction = standin("/standin/pay?out_trade_no=" + no).getString("transaction_id");
        JSONObject status = new JSONObject(post("/rs/weixin/orderStatus", new JSONObject().put("out_trade_no", no).put("f_filiale", FILIALE).toString()));
        assertEquals("SUCCESS", status.getString("trade_state"));
        // orderStatus writes the transaction id back onto the order row.
        assertEquals(transaction, order(no).getString("f_transaction_id"));
        // notifySuccess acknowledges even an empty XML body with a SUCCESS return code.
        assertTrue(post("/rs/weixin/notifySuccess", "<xml/>").contains("<return_code><![CDATA[SUCCESS]]></return_code>"));

        JSONObject refund = new JSONObject(post("/rs/weixin/refund", new JSONObject().put("filiale", FILIALE).put("money", 9).put("transaction_id", transaction).toString()));
        assertEquals("SUCCESS", refund.getString("result_code"));
        // Refunding 9 yuan reports a refund_fee of 900 fen.
        assertEquals("900", refund.getString("refund_fee"));
        JSONObject unknown = new JSONObject(post("/rs/weixin/refund", new JSONObject().put("filiale", FILIALE).put("money", 9).put("transaction_id", "nope").toString()));
        // An unknown transaction id comes back as an ORDERNOTEXIST error code, not an exception.
        assertEquals("ORDERNOTEXIST", unknown.getString("err_code"));
    }

    @Test
    public void timerRules() throws Exception {
        // A random prefix keeps these order numbers unique across runs, so the inserts don't clash
        // with rows left earlier.
        String prefix = "T" + UUID.randomUUID().toString().substring(0, 8);
        // Row a already has a judge count of 9 and row c has an order type with no handler; the
        // timer ends them as 已无效 and 无处理逻辑.
        sql.runSQL("insert into t_weixinreturnxml (f_out_trade_no, f_order_state, f_order_type, flag, f_filiale, f_attach, f_total_fee, f_judge_count) values "
                + "(?, '已下单', '燃气收费', 'Attachprepay', ?, '{}', '100', 9), "
                + "(?, '已下单', '未知类型', 'Attachprepay', ?, '{}', '100', null)",
                prefix + "a", FILIALE, prefix + "c", FILIALE);
        // Row c carries a bank mend record and still ends as 无处理逻辑.
        sql.runSQL("update t_weixinreturnxml set f_mend_record = ? where f_out_trade_no = ?",
                new JSONObject().put("transaction_id", "BANK1").put("tAmt", "3.5").put("trdate", "20261201").put("trtime", "101010").toString(), prefix + "c");
        // Row d has payment fields with f_mend_record set to notify, row e a bank mend record with
        // compact date and time, row f the same record with dashes and colons; the timer books d
        // and e but not f.
        sql.runSQL("insert into t_weixinreturnxml (f_out_trade_no, f_order_state, f_order_type, flag, f_filiale, f_attach, f_userfiles_id, "
                + "f_mend_record, transaction_id, total_fee, time_end) values (?, '已下单', '燃气收费', 'Attachprepay', ?, '{}', 'U700', "
                + "'notify', 'N1', '250', '20261201101010'), (?, '已下单', '燃气收费', 'Attachprepay', ?, '{}', 'U701', ?, null, null, null), "
                + "(?, '已下单', '燃气收费', 'Attachprepay', ?, '{}', 'U702', ?, null, null, null)",
                prefix + "d", FILIALE, prefix + "e", FILIALE,
                new JSONObject().put("transaction_id", "BANK2").put("tAmt", "3.5").put("trdate", "20261201").put("trtime", "101010").toString(),
                prefix + "f", FILIALE,
                new JSONObject().put("transaction_id", "BANK3").put("tAmt", "3.5").put("trdate", "2026-12-01").put("trtime", "10:10:10").toString());
        timer();
        assertEquals("已无效", order(prefix + "a").getString("f_order_state"));
        assertEquals("无处理逻辑", order(prefix + "c").getString("f_order_state"));
        assertEquals("已支付", order(prefix + "d").getString("f_order_state"));
        // Row d's total_fee of 250 fen is booked as 2.5 yuan.
        assertEquals(0, new java.math.BigDecimal("2.5").compareTo(fees(prefix + "d").getJSONObject(0).getBigDecimal("f_collection")));
        // Row e is booked with the transaction id from its mend record.
        assertEquals("BANK2", fees(prefix + "e").getJSONObject(0).getString("f_transaction_id"));
        // 记账失败（时间格式不符）的订单回到原状态，下次再处理
        assertEquals("已下单", order(prefix + "f").getString("f_order_state"));
        assertEquals(0, fees(prefix + "f").length());
    }

    @Test
    public void delayRulesSetTheNextInquiry() throws Exception {
        String no = new JSONObject(get("/rs/weixin/getattachprepayid?money=1&openid=oDelay&filiale=" + FILIALE + "&attach=" + attach("U800"))).getString("outTradeNo");
        long before = System.currentTimeMillis();
        timer();
        JSONObject row = order(no);
        // The first run counts one inquiry and schedules the next about 20 seconds later; the 19
        // to 21 second window leaves slack for the time the run takes.
        assertEquals(1, row.getInt("f_judge_count"));
        long next = cn.hutool.core.date.DateUtil.parse(row.getString("f_next_inquiry_time")).getTime();
        assertTrue(next >= before + 19_000 && next <= System.currentTimeMillis() + 21_000, row.toString());
        // Count 3 with no next time forces a fourth inquiry, which must be scheduled at least 9
        // minutes after the test began.
        sql.runSQL("update t_weixinreturnxml set f_judge_count = 3, f_next_inquiry_time = null where id = ?", row.get("id"));
        timer();
        next = cn.hutool.core.date.DateUtil.parse(order(no).getString("f_next_inquiry_time")).getTime();
        assertTrue(next >= before + 9 * 60_000, "第四次之后按分钟");
    }

    @Test
    public void payFeeMapsNotificationAndV3Fields() {
        // A v2 notification is built as XML from a sorted map; conversionSave maps each field to
        // its f_-prefixed column with the value unchanged.
        JSONObject v2 = PayFee.conversionSave(XmlUtils.getRequestXml(new TreeMap<>(new JSONObject().put("attach", "{\"a\":1}")
                .put("time_end", "20261201101010").put("transaction_id", "42").put("total_fee", "100").put("out_trade_no", "N")
                .put("openid", "o").toMap())));
        assertEquals("{\"a\":1}", v2.getString("f_attach"));
        assertEquals("20261201101010", v2.getString("f_time_end"));
        assertEquals("42", v2.getString("f_transaction_id"));
        assertEquals("100", v2.getString("f_total_fee"));
        assertEquals("N", v2.getString("f_out_trade_no"));
        assertEquals("o", v2.getString("f_openid"));
        // When the input already has id and f_attach, both are kept and the raw attach does not
        // overwrite f_attach.
        JSONObject kept = PayFee.conversionSave(new JSONObject().put("id", 5).put("f_attach", "{}").put("attach", "{\"x\":1}").toString());
        assertEquals(5, kept.getInt("id"));
        assertEquals("{}", kept.getString("f_attach"));
        // A v3 result nests amount and payer; amount.total and payer.openid become flat columns,
        // and success_time is reduced to a 14-character time like the v2 time_end.
        JSONObject v3 = PayFee.conversionSave(new JSONObject().put("success_time", "2026-12-01T10:10:10+08:00")
                .put("amount", new JSONObject().put("total", 300)).put("payer", new JSONObject().put("openid", "o3")).toString());
        assertEquals(300, v3.getInt("f_total_fee"));
        assertEquals("o3", v3.getString("f_openid"));
        assertEquals(14, v3.getString("f_time_end").length());
    }
}
