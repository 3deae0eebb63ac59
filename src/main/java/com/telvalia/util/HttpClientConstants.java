package com.telvalia.util;

/**
 * HttpClient 常量类
 */
public class HttpClientConstants {

    //最大连接数
    protected static int maxTotal = 200;//当前实例最大连接数

    //每个路由的最大连接数
    protected static int maxPerRoute = 100;//每站最大连接数

    /**
     * Times are in milliseconds: 35 s to read, 30 s to get a connection.
     */
    protected static int socketTimeOut = 35000;//读取数据超时
    //获取连接的最大等待时间
    protected static int connTimeOut = 30000;

    //防止中文乱码
    protected static String characterEncoding = "UTF-8";

}
