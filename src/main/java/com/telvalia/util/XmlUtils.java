/*
 * Converts between parameter maps and the flat <xml> message form used by WeChat Pay.
 */
package com.telvalia.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;

import cn.hutool.core.util.XmlUtil;

/**
 * 微信支付的 xml 报文
 */
public class XmlUtils {

    /**
     * 参数转为 &lt;xml&gt;&lt;k&gt;v&lt;/k&gt;...&lt;/xml&gt;
     */
    public static String getRequestXml(SortedMap<Object, Object> parameters) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
            // Each value is written inside CDATA without escaping, in the SortedMap's key order. A
            // null value is written as "null".
            sb.append('<').append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
                    .append("]]></").append(entry.getKey()).append('>');
        }
        return sb.append("</xml>").toString();
    }

    /**
     * &lt;xml&gt; 的子元素转为 Map
     */
    public static Map<String, String> xmlToMap(String xml) {
        Map<String, String> result = new LinkedHashMap<>();
        // Each value becomes its toString text, and null becomes "", so callers can compare values
        // without null checks.
        XmlUtil.xmlToMap(xml).forEach((k, v) -> result.put(k, v == null ? "" : v.toString()));
        return result;
    }
}
