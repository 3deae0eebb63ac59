/*
 * Reverses JavaScript escape() output in one left-to-right scan, copying the text between escapes
 * unchanged.
 */
package com.telvalia.util;

/**
 * 还原 JavaScript escape() 的编码（%XX、%uXXXX）
 */
public class EscapeUtils {

    public static String unescape(String src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(src.length());
        int i = 0;
        while (i < src.length()) {
            int pos = src.indexOf('%', i);
            if (pos < 0) {
                sb.append(src.substring(i));
                break;
            }
            sb.append(src, i, pos);
            // The 'u' form needs six chars counted from '%'. For example, "%u12" is too short, and
            // because its next char is 'u' the two-digit branch is skipped too, so only '%' is
            // kept and scanning resumes at 'u'. Non-hex digits in either form throw
            // NumberFormatException.
            if (pos + 6 <= src.length() && src.charAt(pos + 1) == 'u') {
                sb.append((char) Integer.parseInt(src.substring(pos + 2, pos + 6), 16));
                i = pos + 6;
            } else if (pos + 3 <= src.length() && src.charAt(pos + 1) != 'u') {
                sb.append((char) Integer.parseInt(src.substring(pos + 1, pos + 3), 16));
                i = pos + 3;
            } else {
                sb.append('%');
                i = pos + 1;
            }
        }
        return sb.toString();
    }
}
