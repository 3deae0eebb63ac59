package com.telvalia.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表达式：以 $ 开头的文本，其中的 {name} 由参数填入
 */
public class ExpressionHelper {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

	public static Object run(String expression, Map<String, Object> params) {
		String text = expression.startsWith("$") ? expression.substring(1) : expression;
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			if (!params.containsKey(name)) {
				throw new RuntimeException("表达式参数未提供: " + name);
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(params.get(name))));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
