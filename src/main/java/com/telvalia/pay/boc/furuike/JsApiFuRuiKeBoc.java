/*
 * Places, checks and refunds QR-code payments with a bank gateway, and hands each outcome back as
 * a JSON string. Each operation reads the per-filiale keys, merchant and terminal ids and endpoint
 * URL from Config.getConfig. It signs MerId|TermId|PayLs|TranId with the private key, posts the
 * request with RestTools, and accepts a reply only when RespCode is "000000" and the reply's own
 * four-part signature verifies with the third-party public key. prePay stores the order through
 * logicServer; refund and refundOrderStatus then move that t_weixinreturnxml row to 退款中 and 已退款
 * through sqlServer. The query methods take back fields under the names the earlier steps write,
 * such as f_qrcode_info, f_total_fee, f_refund_id and f_send_time.
 */
package com.telvalia.pay.boc.furuike;

import com.af.plugins.RestTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.pay.NotifySuper;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.RefundSuper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 中国银行扫码支付、查询及退款
 *
 */
@Component
public class JsApiFuRuiKeBoc implements PaySuper, RefundSuper, NotifySuper {
    private static final Logger log = LoggerFactory.getLogger(JsApiFuRuiKeBoc.class);

    /**
     * Spring-injected; used only by prePay, which runs the named logic "savewxreturnxml" to
     * persist a new order.
     */
    @Autowired
    private LogicServer logicServer;

    /**
     * Spring-injected; runs the plain UPDATE statements on t_weixinreturnxml in refund and
     * refundOrderStatus.
     */
    @Autowired
    private SqlServer sqlServer;

    /**
     * Needs money as a yuan string, plus openid, an attach object, filiale and userid; userfilesid
     * and orderType are optional. Returns code "200" with the QR code under url, or a code and msg
     * describing the failure.
     */
    @Override
    public String prePay(JSONObject json) {
//        部分参数
        String money = json.getString("money");
        String openid = json.getString("openid");
        // The whole attach object is sent as ReMasks unless the siteOtherFee branch below swaps in
        // a trimmed copy.
        String newAttach = json.getJSONObject("attach").toString();
        JSONObject attach = json.getJSONObject("attach");
        JSONObject newAttachParam = new JSONObject() ;
        log.debug("下单attach=" + attach);
        //siteOtherFee 类型只保留档案id和金额
        if (attach.has("f_type") && "siteOtherFee".equals(attach.getString("f_type"))) {
            // optString with a "" default means a missing id or amount is sent as an empty string
            // instead of failing the order.
            newAttachParam.put("f_userfiles_id", attach.optString("f_userfiles_id",""));
            newAttachParam.put("money", attach.optString("money",""));
            newAttach = newAttachParam.toString();
        }
        String filiale = json.getString("filiale");
        String userfilesid = json.optString("userfilesid", "");
        String userId = json.getString("userid");
        String orderType = json.optString("orderType", "燃气收费");
        // These checks and Config.getConfig run outside the try block, so their exceptions reach
        // the caller instead of becoming a code 500 result.
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();
        try {
            String payUrl = wxConfig.getString("payUrl");
            String myPrivateKey = wxConfig.getString("myPrivateKey");
            String thirdPublicKey = wxConfig.getString("thirdPublicKey");
            //各公司参数不同
            String BussId = wxConfig.getString("BussId");
            String MerId = wxConfig.getString("MerId");
            String TermId = wxConfig.getString("TermId");
            String DeviceType = wxConfig.getString("DeviceType");
            //固定参数参数
            String MsgVer = "1000";
            String MerTp = "01";
            String Drctn = "11";
            //支付流水号
            String PayLs = PayUtil.getBocOrderNum(TermId);
            // InDate is also saved as f_trdate, and refund later sends that value back as
            // OldBankDate.
            String InDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String InTime = new SimpleDateFormat("HHmmss").format(new Date());
            String TranId = "203001";
            // 金额（分），补零到 12 位："12.34" 为 "000000001234"
            String TranAmt = String.format("%012d", PayUtil.yuan2FenInt(money));
            String CcyCode = "156";
            String CallbackUrl = wxConfig.getString("payNotifyUrl");
            // No separator is added: the default type "燃气收费" with userfilesid "1001" gives
            // "燃气收费1001".
            String OrderDesc = orderType + userfilesid;
            // MerOrderNo is made locally and becomes f_out_trade_no, the key of the stored order
            // row.
            String MerOrderNo = PayUtil.getOrderNoByNumber();
            //签名四部分
            String sign_content = MerId + "|" + TermId + "|" + PayLs + "|" + TranId;
            // Only the four ids are signed, so amount, callback and ReMasks can change without
            // touching the signing code. MerId M1, TermId T1, PayLs P1 and TranId 203001 sign
            // "M1|T1|P1|203001".
            String sign = SignUtil.getSign(myPrivateKey, sign_content, "utf-8");
            JSONObject reqData = new JSONObject();
            reqData.put("MsgVer", MsgVer);
            reqData.put("InDate", InDate);
            reqData.put("InTime", InTime);
            reqData.put("TranId", TranId);
            reqData.put("BussId", BussId);
            reqData.put("MerTp", MerTp);
            reqData.put("Drctn", Drctn);
            reqData.put("MerId", MerId);
            reqData.put("TermId", TermId);
            reqData.put("DeviceType", DeviceType);
            reqData.put("PayLs", PayLs);
            reqData.put("TranAmt", TranAmt);
            reqData.put("CcyCode", CcyCode);
            reqData.put("CallbackUrl", CallbackUrl);
            reqData.put("OrderDesc", OrderDesc);
            reqData.put("MerOrderNo", MerOrderNo);
            reqData.put("ReMasks", newAttach);
            reqData.put("Sign", sign);
            log.info("中国银行银行下单参数：{}, 下单地址：{}", reqData, payUrl);
            // 发送下单请求
            String reqStr = RestTools.post(payUrl, reqData, new JSONObject().put("Content-Type", "application/json"));
            log.debug("下单下单返回数据：{}", reqStr);
            //根据返回的json字符串生成json对象
            JSONObject responseData = new JSONObject(new String(reqStr.getBytes("GBK"), "GBK"));

            if ("000000".equals(responseData.getString("RespCode"))) {
                log.debug("下单响应成功：{}", responseData.getString("RespCode"));

                // The reply is checked against the ids the gateway echoes back, not the ones that
                // were sent, using the same four-part layout.
                String back_sign_content = responseData.getString("MerId") + "|" + responseData.getString("TermId") + "|" + responseData.getString("PayLs") + "|" + responseData.getString("TranId");
                boolean verify = SignUtil.verify(thirdPublicKey, responseData.getString("Sign"), back_sign_content, "utf-8");
                // The order is saved only after both the success code and the signature check
                // pass. A reply that fails verification leaves no row behind.
                if (verify) {
                    log.debug("下单返回数据验签成功");
                    JSONObject saveOrder = new JSONObject();
                    saveOrder.put("f_out_trade_no", MerOrderNo);
                    // The stored row keeps the full attach object, even when only the trimmed
                    // siteOtherFee copy went to the gateway.
                    saveOrder.put("f_attach", attach);
                    saveOrder.put("f_openid", openid);
                    saveOrder.put("flag", "JsApiFuRuiKeBoc");
                    saveOrder.put("f_order_state", "已下单");
                    saveOrder.put("f_order_type", orderType);
                    saveOrder.put("f_trade_type", "JSAPI");
                    saveOrder.put("f_filiale", filiale);
                    saveOrder.put("f_trdate", InDate);
                    // The amount is stored as integer fen, and orderStatus later pads this value
                    // into OldTranAmt.
                    saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
                    saveOrder.put("f_userid", userId);
                    saveOrder.put("f_userfiles_id", userfilesid);
                    // The returned QR code is stored as f_qrcode_info, and orderStatus sends it
                    // back to identify the order.
                    saveOrder.put("f_qrcode_info", responseData.getString("QrCode"));
                    // 设置公司信息
                    JSONObject clientConfig = Config.getClientConfig(filiale);
                    saveOrder.put("f_orgid", clientConfig.get("orgStr"));
                    // If saving throws here, the catch returns code 500 even though the gateway
                    // has already accepted the order.
                    logicServer.run("savewxreturnxml", saveOrder);
                    result.put("code", "200");
                    result.put("msg", "SUCCESS");
                    result.put("url", responseData.getString("QrCode"));
                } else {
                    log.debug("下单申请失败：验签失败");
                    result.put("code", "500");
                    result.put("msg", "下单异常，验签失败");
                }
            } else {
                // getString throws when respCode or respMsg is absent, and the catch below turns
                // that into a code 500 result.
                log.debug("下单失败：" + responseData.get("respMsg"));
                result.put("code", responseData.getString("respCode"));
                result.put("msg", "下单异常，异常内容：" + responseData.getString("respMsg"));
            }
        } catch (Exception e) {
            log.debug("下单异常，异常内容：" + e.getMessage());
            result.put("code", "500");
            result.put("msg", "下单异常，异常内容：" + e.getMessage());
        }
        return result.toString();
    }

    /**
     * 主动查询订单状态
     */
    @Override
    public String orderStatus(String value) {

        // value is a JSON string holding f_filiale, f_qrcode_info and f_total_fee in integer fen.
        // The result carries result_code and trade_state, SUCCESS with payment details or FAIL
        // with result_msg. Every error inside the try also becomes FAIL.
        JSONObject result = new JSONObject();
        try {
            log.info("主动查询订单状态：{}", value);
            JSONObject jsonObject = new JSONObject(value);
            //        公司私钥
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            String privateKey = wxConfig.getString("myPrivateKey");
            String thirdPublicKey = wxConfig.getString("thirdPublicKey");
            String MsgVer = "1000";
            String InDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String InTime = new SimpleDateFormat("HHmmss").format(new Date());
            String TranId = "203003";
            //各公司参数不同
            String BussId = wxConfig.getString("BussId");
            String MerTp = "01";
            String Drctn = "11";
            String MerId = wxConfig.getString("MerId");
            String TermId = wxConfig.getString("TermId");
            String PayLs = PayUtil.getBocOrderNum(TermId);
            String OldTranId = "203002";
            String QrCode = jsonObject.getString("f_qrcode_info");
            // f_total_fee must be an integer number of fen: 1234 becomes "000000001234".
            String OldTranAmt = String.format("%012d", jsonObject.getInt("f_total_fee"));
            String OldCcyCode = "156";
            // This signature covers the new PayLs made for this query, not the original order's.
            String sign_content = MerId + "|" + TermId + "|" + PayLs + "|" + TranId;
            String sign = SignUtil.getSign(privateKey, sign_content, "utf-8");
            JSONObject reqData = new JSONObject();
            reqData.put("MsgVer", MsgVer);
            reqData.put("InDate", InDate);
            reqData.put("InTime", InTime);
            reqData.put("TranId", TranId);
            reqData.put("BussId", BussId);
            reqData.put("MerTp", MerTp);
            reqData.put("Drctn", Drctn);
            reqData.put("MerId", MerId);
            reqData.put("TermId", TermId);
            reqData.put("PayLs", PayLs);
            reqData.put("OldTranId", OldTranId);
            reqData.put("QrCode", QrCode);
            reqData.put("OldTranAmt", OldTranAmt);
            reqData.put("OldCcyCode", OldCcyCode);
            reqData.put("Sign", sign);
            String queryUrl = wxConfig.getString("queryUrl");
            log.debug("中国银行缴费查询地址: {},查询参数: {}", queryUrl, reqData);
            String rs = RestTools.post(queryUrl, reqData, new JSONObject().put("Content-Type", "application/json"));
            log.debug("中国银行缴费查询返回数据: {}", rs);
            JSONObject responseData = new JSONObject(new String(rs.getBytes("GBK"), "GBK"));
            if ("000000".equals(responseData.getString("RespCode"))) {
                String back_sign_content = responseData.getString("MerId") + "|" + responseData.getString("TermId") + "|" + responseData.getString("PayLs") + "|" + responseData.getString("TranId");
                boolean verify = SignUtil.verify(thirdPublicKey, responseData.getString("Sign"), back_sign_content, "utf-8");
                if (verify) {
                    // RespCode only says the query was handled. OldRespCode carries the result of
                    // the original payment, and anything other than "000000" is reported as
                    // unpaid.
                    if ("000000".equals(responseData.getString("OldRespCode"))) {
                        result.put("result_code", "SUCCESS");
                        result.put("trade_state", "SUCCESS");
                        //流水号
                        String transaction_id = responseData.getString("OldQrOrderNo");
                        // A success result with an empty OldQrOrderNo is downgraded to FAIL, so
                        // SUCCESS always comes with a transaction_id.
                        if (transaction_id.isEmpty()) {
                            log.debug("中国银行缴费查询订单支付方式未知");
                            result.put("result_code", "FAIL");
                            result.put("trade_state", "FAIL");
                            result.put("result_msg", "中国银行缴费查询订单支付方式未知");
                        } else {
                            result.put("transaction_id", transaction_id);
                            // time_end is the bank date string followed directly by the bank time
                            // string, with no separator.
                            String s = responseData.getString("OldBankDate") + responseData.getString("OldBankTime");
                            result.put("time_end", s);
                            result.put("bank_type", responseData.getString("OldPayType"));
                            // total_fee echoes the amount passed in, not an amount from the
                            // gateway reply.
                            result.put("total_fee", jsonObject.getInt("f_total_fee"));
                        }
                    } else {
                        log.debug("中国银行缴费查询订单未支付");
                        result.put("result_code", "FAIL");
                        result.put("trade_state", "FAIL");
                        result.put("result_msg", "中国银行缴费查询订单未支付");
                    }
                } else {
                    log.debug("中国银行缴费查询订单验签失败");
                    result.put("result_code", "FAIL");
                    result.put("trade_state", "FAIL");
                    result.put("result_msg", "中国银行缴费查询订单验签失败");
                }
            } else {
                // If respMsg is absent, getString throws and the outer catch produces the FAIL
                // result instead.
                log.debug("中国银行缴费查询订单异常{}", responseData.getString("respMsg"));
                result.put("result_code", "FAIL");
                result.put("trade_state", "FAIL");
                result.put("result_msg", responseData.getString("respMsg"));
            }
        } catch (Exception e) {
            log.debug("中国银行缴费查询订单异常",e);
            result.put("result_code", "FAIL");
            result.put("trade_state", "FAIL");
            result.put("result_msg",e.getMessage());
        }
        return result.toString();
    }

    /**
     * 退款接口
     */
    @Override
    public String refund(JSONObject jsonObject) {
        // Needs f_filiale, the row id, f_bank_type, f_trdate, f_transaction_id and f_total_fee. As
        // in prePay, failures before the try reach the caller, and later ones become trade_state
        // FAIL.
        String filiale = jsonObject.getString("f_filiale");
        Integer id = jsonObject.getInt("id");
        if (filiale == null || filiale.length() == 0) {
            throw new NullPointerException("公司信息不能为空！");
        }
        JSONObject wxConfig = Config.getConfig(filiale);
        JSONObject result = new JSONObject();
        try {
            String privateKey = wxConfig.getString("myPrivateKey");
            String thirdPublicKey = wxConfig.getString("thirdPublicKey");
            String MsgVer = "1000";
            String InDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String InTime = new SimpleDateFormat("HHmmss").format(new Date());
            String TranId = "203004";
            //各公司参数不同
            String BussId = wxConfig.getString("BussId");
            String MerTp = "01";
            String Drctn = "11";
            String MerId = wxConfig.getString("MerId");
            String TermId = wxConfig.getString("TermId");
            String PayLs = PayUtil.getBocOrderNum(TermId);
            // The stored pay-type code also picks which field carries the original transaction id,
            // in the switch below.
            String OldPayType = jsonObject.getString("f_bank_type");
            String OldBankDate = jsonObject.getString("f_trdate");
            String OldQrOrderNo = jsonObject.getString("f_transaction_id");
            // f_total_fee is read here as a string with two decimal places: "12.34" loses its dot,
            // becomes 1234 fen and is padded to "000000001234".
            String RefundAmt = String.format("%012d", Integer.parseInt(jsonObject.getString("f_total_fee").replace(".", "")));
            String sign_content = MerId + "|" + TermId + "|" + PayLs + "|" + TranId;
            String sign = SignUtil.getSign(privateKey, sign_content, "utf-8");
            JSONObject reqData = new JSONObject();
            reqData.put("MsgVer", MsgVer);
            reqData.put("InDate", InDate);
            reqData.put("InTime", InTime);
            reqData.put("TranId", TranId);
            reqData.put("BussId", BussId);
            reqData.put("MerTp", MerTp);
            reqData.put("Drctn", Drctn);
            reqData.put("MerId", MerId);
            reqData.put("TermId", TermId);
            reqData.put("PayLs", PayLs);
            reqData.put("OldPayType", OldPayType);
            reqData.put("OldBankDate", OldBankDate);
            reqData.put("RefundAmt", RefundAmt);
            reqData.put("Sign", sign);
            // WEIX and ZFBA send the stored id as OldQrOrderNo, and UPAY sends it as OldPayVounum.
            // Any other code adds neither field. The Sign computed above does not depend on this
            // choice.
            switch (OldPayType) {
                //微信、支付宝传原订单号，银联传原凭证号
                case "WEIX":
                case "ZFBA":
                    reqData.put("OldQrOrderNo", OldQrOrderNo);
                    break;
                case "UPAY":
                    reqData.put("OldPayVounum", OldQrOrderNo);
            }
            String refundUrl = wxConfig.getString("refundUrl");
            log.debug("中国银行缴费退款地址: {},查询参数: {}", refundUrl, reqData);
            String rs = RestTools.post(refundUrl, reqData, new JSONObject().put("Content-Type", "application/json"));
            log.debug("中国银行缴费退款返回数据: {}", rs);
            // Reply parsing and the database update have their own catch block, which prints the
            // stack trace and reports FAIL. The outer catch covers request building and posting.
            try {
                JSONObject responseData = new JSONObject(new String(rs.getBytes("GBK"), "GBK"));
                // 验签
                if ("000000".equals(responseData.getString("RespCode"))) {
                    String back_sign_content = responseData.getString("MerId") + "|" + responseData.getString("TermId") + "|" + responseData.getString("PayLs") + "|" + responseData.getString("TranId");
                    boolean verify = SignUtil.verify(thirdPublicKey, responseData.getString("Sign"), back_sign_content, "utf-8");
                    if (verify) {
                        // SUCCESS means only that the refund was accepted. The row moves to 退款中
                        // with this request's PayLs as f_refund_id and InDate as f_send_time, and
                        // refundOrderStatus reads both back later.
                        result.put("result_msg", "退款中");
                        result.put("trade_state", "SUCCESS");
                        // This update runs after SUCCESS is put. If it throws, the inner catch
                        // overwrites trade_state and result_msg with the failure values.
                        sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='退款中' ,f_refund_id = '" + PayLs + "', f_send_time = '" + InDate + "' where id = '" + id + "'");
                    } else {
                        result.put("result_msg", "退款失败，验签失败");
                        result.put("trade_state", "FAIL");
                    }
                } else {
                    // When the request is rejected, the stored row is left unchanged.
                    result.put("result_msg", "退款失败");
                    result.put("trade_state", "FAIL");
                }
            }catch (Exception ex){
                ex.printStackTrace();
                result.put("result_msg", "退款失败");
                result.put("trade_state", "FAIL");
            }
        } catch (Exception e) {
            log.debug("中国银行退款异常错误", e);
            result.put("result_msg", "退款失败");
            result.put("trade_state", "FAIL");
        }
        return result.toString();
    }

    /**
     * 退款请求查询接口
     */
    @Override
    public String refundOrderStatus(String value) {
        // value is a JSON string holding f_filiale, id, f_bank_type, f_refund_id, f_total_fee in
        // integer fen, and f_send_time. On a completed refund the message is under result_msg,
        // while the other branches use return_msg.
        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询退款订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            Integer id = jsonObject.getInt("id");
            //退款查询入参
            JSONObject reqData = new JSONObject();
            //请求参数
            String privateKey = wxConfig.getString("myPrivateKey");
            String thirdPublicKey = wxConfig.getString("thirdPublicKey");
            String queryRefundUrl = wxConfig.getString("queryRefundUrl");
            String MsgVer = "1000";
            String InDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String InTime = new SimpleDateFormat("HHmmss").format(new Date());
            String TranId = "203007";
            //各公司参数不同
            String BussId = wxConfig.getString("BussId");
            String MerTp = "01";
            String Drctn = "11";
            String MerId = wxConfig.getString("MerId");
            String TermId = wxConfig.getString("TermId");
            String PayLs = PayUtil.getBocOrderNum(TermId);
            String OldPayType = jsonObject.getString("f_bank_type");
            // Matches the TranId that refund uses, and identifies which kind of earlier request is
            // being queried.
            String OldTranId = "203004";
            // f_refund_id and f_send_time hold the PayLs and date that refund stored, so this
            // query works only after a refund request succeeded.
            String OldPayLs = jsonObject.getString("f_refund_id");
            // Unlike refund, this reads f_total_fee as an integer number of fen rather than a
            // decimal string.
            String OldTranAmt = String.format("%012d", jsonObject.getInt("f_total_fee"));
            String OldCcyCode = "156";
            String OldBankDate = jsonObject.getString("f_send_time");
            //签名四部分
            String sign_content = MerId + "|" + TermId + "|" + PayLs + "|" + TranId;
            String Sign = SignUtil.getSign(privateKey, sign_content, "utf-8");
            //入参
            reqData.put("MsgVer", MsgVer);
            reqData.put("InDate", InDate);
            reqData.put("InTime", InTime);
            reqData.put("TranId", TranId);
            reqData.put("BussId", BussId);
            reqData.put("MerTp", MerTp);
            reqData.put("Drctn", Drctn);
            reqData.put("MerId", MerId);
            reqData.put("TermId", TermId);
            reqData.put("PayLs", PayLs);
            reqData.put("OldPayType", OldPayType);
            reqData.put("OldTranId", OldTranId);
            reqData.put("OldPayLs", OldPayLs);
            reqData.put("OldTranAmt", OldTranAmt);
            reqData.put("OldCcyCode", OldCcyCode);
            reqData.put("OldBankDate", OldBankDate);
            reqData.put("Sign", Sign);
            log.debug("中国银行退款查询订单退款地址: {},查询参数: {}", queryRefundUrl, reqData);
            String rs = RestTools.post(queryRefundUrl, reqData, new JSONObject().put("Content-Type", "application/json"));
            log.debug("中国银行退款查询订单退款返回数据: {}", rs);
            try {
                JSONObject responseData = new JSONObject(new String(rs.getBytes("GBK"), "GBK"));
                // 验签
                if ("000000".equals(responseData.getString("RespCode"))) {
                    String back_sign_content = responseData.getString("MerId") + "|" + responseData.getString("TermId") + "|" + responseData.getString("PayLs") + "|" + responseData.getString("TranId");
                    boolean verify = SignUtil.verify(thirdPublicKey, responseData.getString("Sign"), back_sign_content, "utf-8");
                    // RespCode only reports that the query worked; the refund's own result is in
                    // OldRespCode. A refunded row is marked 已退款, and trade_state is still FAIL.
                    if (verify && "000000".equals(responseData.optString("OldRespCode"))) {
                        sqlServer.runSQL("update t_weixinreturnxml set f_order_state ='已退款' where id = '" + id + "'");
                        result.put("result_msg", "退款成功");
                        result.put("trade_state", "FAIL");
                    } else if (verify) {
                        result.put("return_msg", "退款处理中");
                        result.put("trade_state", "FAIL");
                    } else {
                        result.put("return_msg", "请求验签失败");
                        result.put("trade_state", "FAIL");
                        log.debug("请求验签失败");
                    }
                } else {
                    result.put("return_msg", "退款查询接口请求失败");
                    result.put("trade_state", "FAIL");
                    // getString throws when respMsg is absent, which sends control to the inner
                    // catch.
                    log.debug("退款查询接口请求失败：" + responseData.getString("respMsg"));
                }
            }catch (Exception ex){
                result.put("return_msg", "退款接口请求失败");
                result.put("trade_state", "FAIL");
                log.debug("退款数据处理异常");
                ex.printStackTrace();
            }
        } catch (Exception e) {
            // This catch sets only return_msg, so the result has no trade_state key when parsing
            // the input or config fails.
            result.put("return_msg", "查询失败");
            log.debug("退款接口请求异常：" + e.getMessage());
        }
        return result.toString();
    }


    /**
     * Returns null because no record file is fetched here, so callers must handle a null result.
     */
    @Override
    public JSONObject getRecordFile(JSONObject json) {
        return null;
    }

    /**
     * Returns null without reading json or touching any order row.
     */
    @Override
    public String notifySuccess(JSONObject json) {
        return null;
    }

}
