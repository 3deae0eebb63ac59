/*
 * Places and queries JSAPI payment orders at a bank gateway for one company (filiale), reading all
 * merchant settings from Config.getConfig. prePay checks the amount, signs a fixed-order parameter
 * map with an MD5-based MAC and posts it. It then fetches the returned PAYURL to get the
 * pay-parameter JSON for the client, and only after that saves the order through LogicServer.
 * orderStatus builds a GB18030 XML query, sends it over a raw socket or over HTTP depending on
 * QueryMode, and maps the reply onto keys such as result_code, trade_state and total_fee. Both
 * methods catch Exception: prePay then returns an empty string, and orderStatus returns a FAIL
 * object.
 */
package com.telvalia.pay.ccb_gongyi;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpUtil;

import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.pay.ccb_gongyi.utils.MD5;
import com.telvalia.util.PayUtil;
import com.telvalia.weixin.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 巩义建行统一下单 —— 微信JSAPI
 */
@Component
public class JsApiGongYi implements PaySuper {
    private static final Logger log = LoggerFactory.getLogger(JsApiGongYi.class);

    /**
     * Used only by prePay, to save the order after both bank calls have succeeded.
     */
    @Autowired
    private LogicServer logicServer;


    /**
     * Input needs money, openid, attach and filiale, with othertype optional. Returns the bank's
     * JSON text on success, or "" on any failure, including the validation errors thrown below.
     */
    @Override
    public String prePay(JSONObject json) {
        String result = "";
        try {
            // String.valueOf lets money arrive as a JSON number or a string; a number 12.5 becomes
            // "12.5" before the pattern check.
            String money = String.valueOf(json.get("money"));
            String openid = json.getString("openid");
            String attach = String.valueOf(json.get("attach"));
            String filiale = json.getString("filiale");
            String otherType = json.optString("othertype", "");
            if (filiale == null || filiale.length() == 0) {
                throw new RuntimeException("公司信息不能为空！");
            }
            //正则表达式验证money的值
            Pattern pattern = Pattern.compile("\\d+(\\.\\d{1,2})?");
            // The match covers the whole string: "12", "12.5" and "12.50" pass, while "12.345",
            // "-1" and ".5" fail.
            Matcher matcher = pattern.matcher(money);
            if (!matcher.matches()) {
                throw new RuntimeException("金额格式不正确，无法进行交易");
            }
            // "0" and "0.00" pass the pattern, so zero is rejected here instead.
            if (Double.parseDouble(money) <= 0) {
                throw new RuntimeException("支付金额必须大于0");
            }
            JSONObject wxConfig = Config.getConfig(filiale);
            // optString already gives "" when the key is absent, so a missing or empty othertype
            // both fall back to the default order type.
            if (otherType == null || otherType.length() == 0) {
                otherType = "燃气收费";
            }
            // 建行下单接口所需参数
            String MERCHANTID = wxConfig.getString("MERCHANTID"); // 商户号
            String POSID = wxConfig.getString("POSID");          // 柜台号
            String BRANCHID = wxConfig.getString("BRANCHID");        // 分行号
            String ORDERID = PayUtil.getOrderNoByNumber();           // 设置订单号
            String PAYMENT = money;                                            // 设置订单金额
            String CURCODE = "01";                                             // 币种代码，01人民币
            String REMARK1 = "";                                               // 备注字段1
            String REMARK2 = "";                                               // 备注字段2
            String TXCODE = "530590";                                          // 交易代码
            String TYPE = "1";                                                 // 交易类型
            String GATEWAY = "0";                                              // 交易渠道，0
            String CLIENTIP = "";                                              // 终端使用客户端的IP
            String REGINFO = "";                                               // 商户授权登记信息
            String PROINFO = "";                                               // 商品信息
            String REFERER = "";                                               // REFERER
            String TRADE_TYPE = "JSAPI";                                       // 交易类型，JSAPI
            String SUB_APPID = wxConfig.getString("appId");                         // 微信公众号/小程序的AppId
            String SUB_OPENID = openid;                                        // 微信用户的openid
            String PUBKEY = wxConfig.getString("PUBKEY");
            // PUB is the last 30 characters of PUBKEY; a key shorter than 30 throws
            // StringIndexOutOfBoundsException, which ends in the outer catch.
            String PUB = PUBKEY.substring(PUBKEY.length() - 30);
            // 报文map
            LinkedHashMap<String, Object> linkMap = new LinkedHashMap<>();
            // Insertion order matters, because the MAC string is built in exactly this order;
            // reordering, adding or removing entries changes the signature.
            linkMap.put("MERCHANTID", MERCHANTID);
            linkMap.put("POSID", POSID);
            linkMap.put("BRANCHID", BRANCHID);
            linkMap.put("ORDERID", ORDERID);
            linkMap.put("PAYMENT", PAYMENT);
            linkMap.put("CURCODE", CURCODE);
            linkMap.put("TXCODE", TXCODE);
            linkMap.put("REMARK1", REMARK1);
            linkMap.put("REMARK2", REMARK2);
            linkMap.put("TYPE", TYPE);
            linkMap.put("PUB", PUB);
            linkMap.put("GATEWAY", GATEWAY);
            linkMap.put("CLIENTIP", CLIENTIP);
            linkMap.put("REGINFO", REGINFO);
            linkMap.put("PROINFO", PROINFO);
            linkMap.put("REFERER", REFERER);
            linkMap.put("TRADE_TYPE", TRADE_TYPE);
            linkMap.put("SUB_APPID", SUB_APPID);
            linkMap.put("SUB_OPENID", SUB_OPENID);
            //拼接后的字符串,计算MAC
            StringBuilder macString = new StringBuilder();
            // Empty values are still included, so the text contains pieces like
            // "REMARK1=&REMARK2=&".
            for (Map.Entry<String, Object> entry : linkMap.entrySet()) {
                macString.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            // Dropping the trailing "&" gives "MERCHANTID=a&POSID=b&...&SUB_OPENID=c". MAC and
            // CCB_IBSVersion are added afterwards, so neither is part of the signed text.
            String MAC = MD5.md5Str(macString.deleteCharAt(macString.length() - 1).toString());
            //报文添加MAC字段
            linkMap.put("MAC", MAC);
            // 拼接CCB_IBSVersion字段
            LinkedHashMap<String, Object> paramMap = new LinkedHashMap<>();
            // CCB_IBSVersion has to come first, so a new map is started with it before linkMap is
            // copied in behind it.
            paramMap.put("CCB_IBSVersion", "V6");
            paramMap.putAll(linkMap);
            String downPayApi = wxConfig.getString("DOWN_PAY_API");
            log.debug("巩义建行下单地址: {},下单参数: {}", downPayApi, new JSONObject(paramMap));
            // Hutool posts the map as form fields, and the reply must parse as JSON.
            String response = HttpUtil.post(downPayApi, paramMap);
            log.debug("巩义建行下单返回数据: {}", response);
            JSONObject jo;
            try {
                jo = new JSONObject(response);
            } catch (Exception e) {
                throw new RuntimeException("下单请求建行未正常响应");
            }
            // Success requires SUCCESS to be present and equal to the string "true"; otherwise the
            // full response goes into the exception message, which is only logged.
            if (jo.isNull("SUCCESS") || !"true".equals(jo.getString("SUCCESS"))) {
                //下单失败
                throw new RuntimeException("下单失败,银行返回信息:" + response);
            }
            //获取PAYURL
            String payUrl = jo.getString("PAYURL");
            // Second step: PAYURL is fetched with GET, and its JSON is what the client finally
            // receives.
            response = HttpUtil.get(payUrl);
            log.debug("巩义建行获取商户json串返回: {}", response);
            try {
                jo = new JSONObject(response);
            } catch (Exception e) {
                throw new RuntimeException("获取商户json串建行未正常响应");
            }
            // Besides SUCCESS, ERRCODE must be exactly the string "000000" here.
            if (jo.isNull("SUCCESS") || !"true".equals(jo.getString("SUCCESS"))
                    || !"000000".equals(jo.opt("ERRCODE"))) {
                throw new RuntimeException("获取商户json串失败，银行返回信息:" + response);
            }
            // result is set before the order is saved; if saving throws, the catch resets it to
            // "".
            result = jo.toString();
            // 下单成功，保存订单信息
            JSONObject param = new JSONObject(attach);
            String userFilesId = param.optString("f_userfiles_id", "");
            JSONObject saveOrder = new JSONObject();
            // The generated ORDERID is stored as f_out_trade_no; orderStatus expects this value
            // back as out_trade_no.
            saveOrder.put("f_out_trade_no", ORDERID);
            saveOrder.put("f_attach", attach);
            saveOrder.put("f_openid", openid);
            saveOrder.put("f_order_state", "已下单");
            saveOrder.put("f_order_type", otherType);
            saveOrder.put("flag", "JsApiGongYi");
            saveOrder.put("f_trade_type", "JSAPI");
            saveOrder.put("f_filiale", filiale);
            saveOrder.put("f_userfiles_id", userFilesId);
            saveOrder.put("f_total_fee", PayUtil.yuan2FenInt(money));
            JSONObject clientConfig = Config.getClientConfig(filiale);
            saveOrder.put("f_orgid", clientConfig.get("orgStr"));
            logicServer.run("savewxreturnxml", saveOrder);
        } catch (Exception e) {
            // Errors are logged only at debug level, so callers see nothing but the empty result.
            log.debug("巩义建行下单异常错误", e);
            result = "";
        }
        log.debug("巩义建行下单返回数据: {}", result);
        return result;
    }

    /**
     * Input is JSON text with f_filiale and out_trade_no. result_code is SUCCESS only when
     * RETURN_CODE is "000000" and ORDER_STATUS is 1; every other path yields FAIL.
     */
    @Override
    public String orderStatus(String value) {
        JSONObject result = new JSONObject();
        try {
            log.debug("主动查询订单 >>> " + value);
            JSONObject jsonObject = new JSONObject(value);
            JSONObject wxConfig = Config.getConfig(jsonObject.getString("f_filiale"));
            // Each query gets a fresh serial from getSerialNum.
            String REQUEST_SN = getSerialNum();
            String CUST_ID = wxConfig.getString("MERCHANTID");                 // 商户号
            String USER_ID = wxConfig.getString("USER_ID");
            String PASSWORD = wxConfig.getString("PASSWORD");
            String TX_CODE = "5W1002";                                         // 交易代码，订单查询接口
            String LANGUAGE = "CN";
            String KIND = "0";
            String ORDER = jsonObject.getString("out_trade_no");               // 商户订单号
            String DEXCEL = "1";
            String NORDERBY = "1";
            int PAGE = 1;
            String STATUS = "3";
            // TX holds the header fields and nests TX_INFO, so the XML reads
            // <TX>…<TX_INFO>…</TX_INFO></TX>.
            LinkedHashMap<String, Object> TX = new LinkedHashMap<>();
            LinkedHashMap<String, Object> TX_INFO = new LinkedHashMap<>();
            TX.put("REQUEST_SN", REQUEST_SN);
            TX.put("CUST_ID", CUST_ID);
            TX.put("USER_ID", USER_ID);
            TX.put("PASSWORD", PASSWORD);
            TX.put("TX_CODE", TX_CODE);
            TX.put("LANGUAGE", LANGUAGE);
            TX_INFO.put("KIND", KIND);
            TX_INFO.put("ORDER", ORDER);
            TX_INFO.put("DEXCEL", DEXCEL);
            TX_INFO.put("NORDERBY", NORDERBY);
            TX_INFO.put("PAGE", PAGE);
            TX_INFO.put("STATUS", STATUS);
            TX.put("TX_INFO", TX_INFO);
            // 生成查询报文
            String xml = XmlUtil.mapToXmlStr(TX, "TX", null, "GB18030", false, false);
            // Rewrites the standalone attribute in the XML declaration so that it reads yes.
            xml = xml.replace("standalone=\"no\"", "standalone=\"yes\"");
            // PASSWORD is masked before logging; the unmasked xml is what gets sent.
            log.debug("查询报文: {}", maskPassword(xml));
            //发送报文
            String response = "";
            // With no QueryMode key, or any value other than "HTTP", the socket path is used; both
            // paths use socketUrl and socketPort.
            if (wxConfig.has("QueryMode")) {
                if ("HTTP".equals(wxConfig.optString("QueryMode", "SOCKET"))) {
                    response = sendHttpRequest(wxConfig.getString("socketUrl"), wxConfig.getInt("socketPort"), xml);
                } else {
                    response = sendSocketRequest(wxConfig.getString("socketUrl"), wxConfig.getInt("socketPort"), xml);
                }
            } else {
                response = sendSocketRequest(wxConfig.getString("socketUrl"), wxConfig.getInt("socketPort"), xml);
            }
            // A failed transport returns "", which gives an empty object, so getJSONObject("TX")
            // throws and the catch reports FAIL.
            JSONObject json = XML.toJSONObject(response);
            log.debug("返回信息: {}", json.toString());
            JSONObject tx = json.getJSONObject("TX");
            if ("000000".equals(tx.getString("RETURN_CODE"))) {
                // LIST must be a single object; repeated LIST elements would become a JSON array,
                // and getJSONObject would then throw.
                JSONObject list = tx.getJSONObject("TX_INFO").getJSONObject("LIST");
                int orderStatus = list.getInt("ORDER_STATUS");
                if (orderStatus == 1) {
                    result.put("result_code", "SUCCESS");
                    result.put("trade_state", "SUCCESS");
                    // transaction_id is filled with the merchant order number, since no bank-side
                    // serial is read from the reply.
                    result.put("transaction_id", ORDER);
                    String payMode = list.getString("PAY_MODE");
                    String payModeName = "";
                    switch (payMode) {
                        case "BHK":
                            payModeName = "建行";
                            break;
                        case "THK":
                            payModeName = "他行";
                            break;
                        case "ZFB":
                            payModeName = "支付宝";
                            break;
                        case "CFT":
                            payModeName = "微信";
                            break;
                        default:
                            payModeName = "未知";
                            break;
                    }
                    result.put("bank_type", payModeName);
                    // TRAN_DATE is parsed by Hutool's format detection and rewritten as
                    // yyyyMMddHHmmss.
                    result.put("time_end", DateUtil.format(DateUtil.parse(list.getString("TRAN_DATE")), "yyyyMMddHHmmss"));
                    String payment = String.valueOf(list.get("PAYMENT_MONEY"));
                    result.put("total_fee", PayUtil.yuan2FenInt(payment));
                } else {
                    result.put("result_code", "FAIL");
                    // On a non-1 status, result_msg holds the numeric ORDER_STATUS, not a text
                    // message.
                    result.put("result_msg", orderStatus);
                }
            } else {
                result.put("result_code", "FAIL");
                result.put("result_msg", tx.optString("RETURN_MSG", ""));
            }
        } catch (Exception e) {
            log.debug("巩义查询订单异常", e);
            // Only this exception path also sets trade_state to FAIL; the two non-exception
            // failure branches leave it unset.
            result.put("result_code", "FAIL");
            result.put("trade_state", "FAIL");
            result.put("result_msg", e.getMessage());
        }
        log.debug("查询订单返回: {}", result.toString());
        return result.toString();
    }

    /**
     * 隐藏报文中的密码，用于输出日志
     */
    private static String maskPassword(String text) {
        if (text == null) {
            return null;
        }
        // (?s) lets . match line breaks, so a password split across lines is still masked; the
        // non-greedy .*? stops at the first closing tag.
        return text.replaceAll("(?s)<PASSWORD>.*?</PASSWORD>", "<PASSWORD>******</PASSWORD>");
    }


    /**
     * 以纳秒时间生成流水号，长度为14位时补两位随机数
     *
     * @return 流水号
     */
    public static String getSerialNum() {
        // The length follows the digits of nanoTime. Only a 14-digit value gets padded, e.g.
        // 12345678901234 with random 7 becomes "1234567890123407"; any other length is returned
        // unchanged.
        String ret = "" + System.nanoTime();
        if (ret.length() == 14) {
            int num = new Random().nextInt(99);
            // %02d keeps the suffix at two digits, so 7 becomes "07".
            ret += String.format("%02d", num);
        }
        return ret;
    }

    /**
     * 发送Http请求
     *
     * @param ipAdress Http请求的IP地址
     * @param nPort    Http请求的端口号
     * @param sRequest Http请求的对象
     * @return Http请求发送后，接收到的返回对象
     */
    public static String sendHttpRequest(String ipAdress, int nPort, String sRequest) {
        String sResult = "";
        OutputStream out = null;
        HttpURLConnection conn = null;
        BufferedReader in = null;
        try {
            String encoding = "GB18030";
            // The XML goes in as-is after "requestXml=" and is encoded as GB18030 when written.
            String params = "requestXml=" + sRequest;
            String path = "http://" + ipAdress + ":" + nPort;
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            // Only a connect timeout is set, 30 seconds.
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(params.length()));
            conn.setRequestProperty("Connection", "close");
            // 添加请求调试信息
            System.out.println("HTTP请求报文:");
            System.out.println("---------------");
            System.out.println("Request Method: " + conn.getRequestMethod());
            System.out.println("URL: " + conn.getURL());
            Map<String, List<String>> requestHeaders = conn.getRequestProperties();
            System.out.println("Request Headers:");
            for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
                System.out.println("  " + entry.getKey() + ": " + entry.getValue());
            }
            System.out.println("Request Parameters: " + maskPassword(params));
            System.out.println("---------------");
            out = conn.getOutputStream();
            out.write(params.getBytes(encoding));
            out.flush();
            out.close();
            // On any status other than 200, the error stream is read, so the server's error body
            // is still returned to the caller.
            if (conn.getResponseCode() == 200) {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), encoding));
            } else {
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream(), encoding));
            }
            String sLine = null;
            StringBuffer sb = new StringBuffer();
            // readLine drops line breaks, so a multi-line body comes back as one joined string.
            while ((sLine = in.readLine()) != null) {
                sb.append(sLine);
            }
            sResult = sb.toString();
        } catch (IOException e) {
            // sResult is assigned only after a full read, so an IOException leaves the returned
            // value as "".
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        log.debug("http通讯返回: {}", sResult);
        return sResult;
    }

    /**
     * 发送Socket请求
     *
     * @param ip   TCP/IP的IP地址
     * @param port TCP/IP的端口号
     * @param info 请求报文
     * @return Socket请求发送后，接收到的返回对象
     * @throws IOException 关闭连接失败时抛出
     */
    public static String sendSocketRequest(String ip, int port, String info) throws IOException {
        Socket socket = null;
        BufferedReader br = null;
        InputStream is = null;
        PrintWriter pw = null;
        OutputStream os = null;
        StringBuilder result = new StringBuilder();
        try {
            socket = new Socket(ip, port);
            os = socket.getOutputStream();
            pw = new PrintWriter(os);
            is = socket.getInputStream();
            //取得socket的inputstream, 并使用BufferedReader包装起来
            br = new BufferedReader(new InputStreamReader(is));
            // PrintWriter over the raw stream encodes with the platform default charset, not the
            // GB18030 used on the HTTP path.
            pw.write(info);
            pw.flush();
            //半关闭socket写操作
            socket.shutdownOutput();
            String reply = null;
            //socket 读取
            while ((reply = br.readLine()) != null) {
                result.append(reply);
            }
        } catch (IOException e) {
            // An I/O error during the exchange is only logged, and whatever was read so far is
            // returned. Failures while closing in finally propagate as IOException.
            log.debug("和外联平台交互异常", e);
        } finally {
            if (br != null) {
                br.close();
            }
            if (is != null) {
                is.close();
            }
            if (pw != null) {
                pw.close();
            }
            if (os != null) {
                os.close();
            }
            if (socket != null) {
                socket.close();
            }
        }
        log.debug("socket通讯返回: {}", result);
        return result.toString();
    }


}
