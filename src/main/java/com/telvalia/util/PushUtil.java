/*
 * Fills a push-message template by replacing each <name> placeholder with the matching value from
 * a JSONObject, or with a single space when the key is absent.
 */
package com.telvalia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PushUtil {

    /**
     * The lazy group stops at the first '>', so "<a><b>" yields the two keys a and b.
     */
    private static final Pattern PATTERN = Pattern.compile("<(.*?)>");

    /**
     * 替换推送模板占位符，未提供的占位符替换为空格
     *
     * @param pushData 推送数据
     * @param f_value  模板内容
     * @return 替换后的内容
     */
    public static String replacePlaceholders(JSONObject pushData, String f_value) {
        Matcher matcher = PATTERN.matcher(f_value);
        StringBuffer sb = new StringBuffer();
        boolean foundPlaceholder = false;

        while (matcher.find()) {
            foundPlaceholder = true;
            String key = matcher.group(1);
            if (pushData.has(key)) {
                String replacement = String.valueOf(pushData.get(key));
                // quoteReplacement keeps $ and \ in values literal; otherwise appendReplacement
                // reads them as group references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            } else {
                matcher.appendReplacement(sb, " ");
            }
        }

        if (!foundPlaceholder) {
            // A template without placeholders is returned unchanged.
            return f_value;
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

}
