/*
 * Handles a payment notification: the request body goes through PayFee into a WxNofityReturnData
 * entity and then a JSONObject, which Gson reads into a map. The nested attach JSON is parsed a
 * second time to read the user, card, alias and gas values. The method then returns an empty
 * string.
 */
package com.telvalia.rs.wechatpay;

import com.telvalia.entity.WxNofityReturnData;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CardPayment {

    static Logger log = Logger.getLogger(CardPayment.class);

    //缴费成功后接口
    public String pay(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // 主服务器ip和端口号
       String ip = request.getLocalAddr();
       String port = String.valueOf(request.getLocalPort());
        String logicPath = "";
        // The request body stream can be read only once, so it goes straight to the XML parser.
        InputStream is = request.getInputStream();
        //把xml格式转为WxNofityReturnData实体类
        WxNofityReturnData reData = PayFee.getNofityReturnData(is);
        //解析xml数据获取result
        JSONObject data = PayFee.xml(reData);
        log.debug("解析好的数据result:" + data.toString());
        String newdata = "{\"data\":" + data.toString() + "}";
        log.debug("newdata:" + newdata);
        Gson gs = new Gson();
        // Gson reads into an untyped Map, so JSON numbers arrive as Double and JSON strings as
        // String.
        Map<String, Object> map = gs.fromJson(data.toString(), Map.class);
        //流水号==微信支付返回交易id 唯一
        String f_transaction_id = (String) map.get("f_transaction_id");
        //附加数据
        String attach = (String) map.get("f_attach");
        System.out.println("attach" + attach);
        // f_attach holds a JSON document inside a string field, so it needs its own parse into a
        // second map.
        Map<String, Object> attachMap = gs.fromJson(attach, Map.class);
        String f_userid = (String) attachMap.get("f_userid");
        String f_cardid = (String) attachMap.get("f_cardid");
        String f_aliasname = (String) attachMap.get("f_aliasname");
        // The cast unboxes a Double, so a missing gas key throws NullPointerException and a quoted
        // value throws ClassCastException.
        double gas = (double) attachMap.get("gas");


        return "";
    }


}
