package com.af.plugins;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 替代实现（stubs/）：外部库 com.af.plugins 的 CommonTools，只有被调用的成员。
 */
public class CommonTools {

	/**
	 * 除法，保留两位小数
	 */
	public static BigDecimal div(Object a, Object b) {
		return new BigDecimal(String.valueOf(a)).divide(new BigDecimal(String.valueOf(b)), 2, RoundingMode.HALF_UP);
	}
}
