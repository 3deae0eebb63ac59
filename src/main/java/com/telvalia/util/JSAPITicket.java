/*
 * Returns the jsapi_ticket for the current static accessToken, fetching it over HTTP only when
 * there is no unexpired cache entry for that token.
 */
package com.telvalia.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import cn.hutool.http.HttpUtil;

/**
 * jsapi_ticket，按 access_token 缓存到过期前
 */
public class JSAPITicket {

    /**
     * Read once per getTicket call. A new token value misses the cache and causes a fresh fetch.
     */
    public static String accessToken;

    /** access_token -> {ticket, 过期时间} */
    private static final Map<String, Object[]> tickets = new ConcurrentHashMap<>();

    public static String getTicket() {
        String token = accessToken;
        // accessToken must be set before the first call, because ConcurrentHashMap rejects a null
        // key.
        Object[] cached = tickets.get(token);
        // cached[1] holds the expiry in epoch millis. A stale entry is fetched again and
        // overwritten under the same token.
        if (cached != null && (long) cached[1] > System.currentTimeMillis()) {
            return (String) cached[0];
        }
        JSONObject result = new JSONObject(HttpUtil.get(
                "https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=" + token + "&type=jsapi"));
        // optInt gives 0 when errcode is absent, so a reply without errcode counts as success.
        if (result.optInt("errcode") != 0) {
            throw new RuntimeException("获取jsapi_ticket失败: " + result);
        }
        String ticket = result.getString("ticket");
        // The expiry is cut 180 s early; for example, expires_in 7200 keeps the ticket for 7020 s.
        tickets.put(token, new Object[] { ticket, System.currentTimeMillis() + (result.getLong("expires_in") - 180) * 1000 });
        return ticket;
    }
}
