/*
 * Picks the client address from proxy headers before falling back to the socket address, skipping
 * blank values and "unknown" in any letter case.
 */
package com.telvalia.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 取请求方真实 IP：X-Forwarded-For 的第一个，其次 X-Real-IP，最后是连接地址
 */
public class GetUserIp {

    public static String getIpAdrress(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (ip != null && !ip.trim().isEmpty() && !"unknown".equalsIgnoreCase(ip.trim())) {
            // Only the first comma-separated entry is kept, trimmed, so "a, b" yields "a".
            return ip.split(",")[0].trim();
        }
        ip = request.getHeader("X-Real-IP");
        if (ip != null && !ip.trim().isEmpty() && !"unknown".equalsIgnoreCase(ip.trim())) {
            return ip.trim();
        }
        return request.getRemoteAddr();
    }
}
