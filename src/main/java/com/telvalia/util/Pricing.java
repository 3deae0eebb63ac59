/*
 * Splits the gas used between two meter readings across tier limits. gasPrice reads cumulative
 * upper limits from keys f_stair1amount to f_stairNamount, finds the tier of each reading, and
 * returns the same keys holding the volume charged in each tier. sumPrice multiplies fixed sample
 * limits by fixed prices and prints them, and main prints its result.
 */
package com.telvalia.util;

import org.json.JSONObject;

// 根据用气量计价
public class Pricing {
    /**
     * @Description: 算出用户上次用气和现在用气分几档
     */
    public static JSONObject gasPrice(String lastNumber, String nowNumber, JSONObject stairAmounts) {

        // parseDouble throws NumberFormatException on text that is not a number.
        double lastMeterNumber = Double.parseDouble(lastNumber);    //上期量
        double nowMeterNumber = Double.parseDouble(nowNumber);      //当期量
        JSONObject jo = new JSONObject();   //返回每种用气量对应多少量的JSONOBJECT
        // Every key from f_stair1amount up to f_stair<length>amount must exist, or get throws
        // JSONException; the limits are expected to be in ascending order.
        double[] amountArr = new double[stairAmounts.length()];
        for (int k = 0; k < stairAmounts.length(); k++) {
            System.out.println(stairAmounts.get("f_stair" + (k + 1) + "amount"));
            amountArr[k] = Double.parseDouble(stairAmounts.get("f_stair" + (k + 1) + "amount").toString());
            // Each tier starts at 0, so tiers that take no volume still appear in the result.
            jo.put("f_stair" + (k + 1) + "amount", 0);
        }
        // A reading at or above every limit stays in the last tier.
        int pre = amountArr.length;    //上期阶梯数
        int suf = amountArr.length;    //当期阶梯数

        // 记录上期用气量处于第几阶梯
        for (int i = 0; i < amountArr.length; i++) {
            // A reading's tier is the first limit above it; with limits 300,400,600 a reading of
            // 350 is tier 2. A reading at or above every limit is in the last tier.
            if (amountArr[i] > lastMeterNumber) {
                pre = i + 1;    //上期最高用户阶梯数
                break;
            }
        }
        System.out.println("当前用气量阶梯数：" + pre);

        for (int i = 0; i < amountArr.length; i++) {
            if (amountArr[i] > nowMeterNumber) {
                suf = i + 1;    //当期最高用户阶梯数
                break;
            }
        }
        System.out.println("上期用气量阶梯数：" + suf);

        for (int j = amountArr.length - 1; j > 0; j--) {
            // Example with limits 300,400,600,999999, last 120 and now 450: pre is 1, suf 3. The
            // else branch puts 300-120=180 in tier 1, 400-300=100 in tier 2 and 450-400=50 in tier 3.
            if (suf - pre > j) {
                if (j == amountArr.length - 1) {
                    System.out.println("1阶梯" + (amountArr[0] - lastMeterNumber));
                    jo.put("f_stair1amount", amountArr[0] - lastMeterNumber);
                    System.out.println((amountArr.length) + "阶梯" + (nowMeterNumber - amountArr[amountArr.length - 2]));
                    jo.put("f_stair" + (amountArr.length) + "amount", nowMeterNumber - amountArr[amountArr.length - 2]);
                }
                if (j > 1) {
                    System.out.println(j + "阶梯 " + (amountArr[j - 1] - amountArr[j - 2]));
                    jo.put("f_stair" + j + "amount", amountArr[j - 1] - amountArr[j - 2]);
                }
            } else {
                // Both readings are in the same tier: with limits 300,400 and readings 120 and
                // 250, tier 1 gets 130 and the loop ends.
                if ((suf - pre) == 0) {
                    System.out.println(pre + "阶梯 " + (nowMeterNumber - lastMeterNumber));
                    jo.put("f_stair" + pre + "amount", nowMeterNumber - lastMeterNumber);
                    break;
                } else {
                    // The first tier gets only the part from the last reading up to its limit.
                    System.out.println(pre + "阶梯 " + (amountArr[pre - 1] - lastMeterNumber));
                    jo.put("f_stair" + pre + "amount", amountArr[pre - 1] - lastMeterNumber);
                    System.out.println(suf + "阶梯 " + (nowMeterNumber - amountArr[suf - 2]));
                    // The top tier gets the part above the previous tier's limit, at index suf-2.
                    jo.put("f_stair" + suf + "amount", nowMeterNumber - amountArr[suf - 2]);
                    // 中间的阶梯整档计入
                    for (int m = pre + 1; m < suf; m++) {
                        // For m=2 with limits 300,400, the middle tier gets the full width 100.
                        jo.put("f_stair" + m + "amount", amountArr[m - 1] - amountArr[m - 2]);
                    }
                }
            }
        }
        return jo;
    }

    /**
     * @Description:获取气费
     * @return: org.json.JSONObject
     */
    public static JSONObject sumPrice() {
        // sumPrice takes no arguments and works only on these fixed sample values.
        int lastNumber = 120;   //假设上期用气量
        int money = 300;    //阶梯1金额
        int f_stair1amount = 300;
        int f_stair2amount = 400;
        int f_stair3amount = 600;
        int f_stair4amount = 999999;
        double f_stair1price = 2.9;
        double f_stair2price = 3.5;
        double f_stair3price = 4.5;
        double f_stair4price = 6;
        int pre = 0;    //上期阶梯数

        double all1fee = (f_stair1amount * f_stair1price);
        // Each fee is the tier limit times its price, for example 400 * 3.5 = 1400.0.
        double all2fee = (f_stair2amount * f_stair2price);   //2阶梯气费
        double all3fee = (f_stair3amount * f_stair3price);
        double all4fee = (f_stair4amount * f_stair4price);
        System.out.println("all1fee => " + all1fee);
        System.out.println("all2fee => " + all2fee);
        System.out.println("all3fee => " + all3fee);
        System.out.println("all4fee => " + all4fee);
        int suf = 0;    //当期阶梯数

        // The fees are printed but not put into this object, so it is returned empty.
        JSONObject jo = new JSONObject();

        return jo;
    }


    /**
     * Prints the result of sumPrice, an empty JSON object shown as {}.
     */
    public static void main(String[] args) {
        JSONObject jo = new JSONObject();
        jo.put("f_stair1amount", 300);
        jo.put("f_stair2amount", 400);
        jo.put("f_stair3amount", 600);
        jo.put("f_stair4amount", 999999);
        System.out.println(sumPrice());
    }
}
