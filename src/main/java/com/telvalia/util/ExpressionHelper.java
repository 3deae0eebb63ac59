/*
 * Builds the text with one regex pass: each {word} match is replaced in turn, and the text after
 * the last match is appended unchanged, so the Object result is always a String.
 */
package com.telvalia.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表达式：以 $ 开头的文本，其中的 {name} 由参数填入，没有的参数为空串
 */
public class ExpressionHelper {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

    public static Object run(String expression, Map<String, Object> params) {
        String text = expression.startsWith("$") ? expression.substring(1) : expression;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Object value = params.get(matcher.group(1));
            // quoteReplacement makes '$' and '\' in a value literal; without it appendReplacement
            // would read them as group references. Values go in unquoted: {b} with 2 gives 2, and
            // a missing or null value gives "".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
