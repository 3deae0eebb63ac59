/*
 * Builds order numbers from an optional caller prefix, the current time and random digits, and
 * converts yuan amounts to integer fen.
 */
package com.telvalia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.RandomUtil;

/**
 * 支付用的订单号与金额换算
 */
public class PayUtil {

    /**
     * 订单号：时间（到毫秒）加 6 位随机数字
     */
    public static String getOrderNoByNumber() {
        // 17 timestamp digits plus 6 random digits give a 23-char number. Two calls within the
        // same millisecond differ only by the random part.
        return DateUtil.format(DateUtil.date(), "yyyyMMddHHmmssSSS") + RandomUtil.randomNumbers(6);
    }

    /**
     * 商户订单号：时间（到秒）加 8 位随机数字
     */
    public static String getOutTradeNo() {
        // 14 timestamp digits plus 8 random digits give 22 chars, at second precision.
        return DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss") + RandomUtil.randomNumbers(8);
    }

    /**
     * 中行支付流水号：终端号加时间（到秒）加 6 位随机数字
     */
    public static String getBocOrderNum(String termId) {
        return termId + DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss") + RandomUtil.randomNumbers(6);
    }

    /**
     * 西银惠付商户流水号：平台唯一标识加时间（到毫秒）加 4 位随机数字
     */
    public static String getOrderNum(String openplAppId) {
        return openplAppId + DateUtil.format(DateUtil.date(), "yyyyMMddHHmmssSSS") + RandomUtil.randomNumbers(4);
    }

    /**
     * 建行悦生活流水号：第三方系统编号加时间（到毫秒）加 4 位随机数字
     */
    public static String liftOutTradeNo(String thirdSysID) {
        return thirdSysID + DateUtil.format(DateUtil.date(), "yyyyMMddHHmmssSSS") + RandomUtil.randomNumbers(4);
    }

    /**
     * 元转为整数分，如 "12.50" -> 1250
     */
    public static int yuan2FenInt(Object yuan) {
        // String.valueOf keeps a Double's decimal text, so 0.1 becomes 10. "12.345" becomes 1234.5
        // and rounds half up to 1235. Results beyond the int range throw ArithmeticException, and
        // null or non-numeric input throws NumberFormatException.
        return new BigDecimal(String.valueOf(yuan)).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }
}
