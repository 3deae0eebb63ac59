/*
 * Static helpers for money arithmetic rounded to two decimals, for BigDecimal-to-double
 * conversion, and for the current time of day as text.
 */
package com.telvalia.weixin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeiXinplugins {
	
	/**
	 * 两数相加
	 */
	public static double add(Object o1, Object o2) {
		// Integer and String operands are converted to BigDecimal; anything else must already be a
		// BigDecimal, or the cast throws ClassCastException.
		BigDecimal b1;
		if (o1 instanceof Integer) {
			b1 = new BigDecimal((Integer)o1);
		} else if (o1 instanceof String) {
			b1 = new BigDecimal((String) o1);
		} else {
			b1 = (BigDecimal) o1;
		}
		BigDecimal b2;
		if (o2 instanceof Integer) {
			b2 = new BigDecimal((Integer)o2);
		} else if (o2 instanceof String) {
			b2 = new BigDecimal((String) o2);
		} else {
			b2 = (BigDecimal) o2;
		}
		// The sum is rounded half up to two places before conversion, so adding "1.005" and 0
		// gives 1.01.
		return b1.add(b2)
				.setScale(2, RoundingMode.HALF_UP)
				.doubleValue();
	}

	/**
	 * 转换类型
	 */
	public static double changetype(Object o1){
		// DecimalFormat rounds half-even here, so 2.345 formats as "2.34", and that text is then
		// parsed back into a double.
		DecimalFormat df = new DecimalFormat("0.00");
		
		return Double.valueOf(df.format((BigDecimal)o1) );
	}
	

	
	/**
	 * Returns the current time in the JVM's default time zone, such as 14:05:09.
	 */
	public static String GetNoetime(){
		
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");  
        
      Date curDate = new Date(System.currentTimeMillis());//获取当前时间  
        
      return formatter.format(curDate);	
	}
	
	
	public static void main(String[] args) {
		BigDecimal b1 = new BigDecimal(-43.23);
		BigDecimal b2 = new BigDecimal(143.23);
		// Prints 100.0, the sum rounded to two places.
		System.out.println(add(b1, b2));
	}

}
