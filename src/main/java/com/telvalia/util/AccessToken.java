/*
 * Fetches and caches WeChat access tokens from a background thread that starts when the servlet
 * context starts and refreshes every 30 minutes. In single-company mode it refreshes one token
 * from url. When WeiXinService.hasMoreTokenFiliale is set, it walks urlMap and refreshes each
 * company's token into accessTokenMap. refreshToken takes its input from the static url and
 * token_name fields and leaves its result in access_token, so the thread sets these fields before
 * each call and resets them afterwards. Tokens can also be written to Redis.
 */
package com.telvalia.util;

import cn.hutool.http.HttpUtil;

import com.af.plugins.RedisTools;
import com.telvalia.rs.WeiXinService;
import com.telvalia.weixin.Config;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessToken implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(AccessToken.class);

    /**
     * In per-company mode this also serves as a scratch slot that refreshToken fills and the
     * thread then copies into accessTokenMap.
     */
    private static String access_token ;

    /**
     * refreshToken reads this, so it must be set before a refresh runs, including in
     * single-company mode.
     */
    public static String url;

    /**
     * In per-company mode this is the Redis key and the log label for the token being refreshed.
     */
    public static String token_name;

    //用于存取分公司的token
    public static Map<String, String> accessTokenMap = new HashMap<>();

    //分公司名称 -> 获取token的链接
    public static Map<String, String> urlMap = new HashMap<>();

    /**
     * Makes at most five HTTP attempts, and both an exception and a response without access_token
     * use one up. For example, three failures and then a success take four requests. If all five
     * fail, access_token keeps whatever value it held before.
     */
    public static void refreshToken() {
        int n = 5;
        while (n > 0) {
            try {
                log.debug("刷新token:" + token_name);
                JSONObject jsonObject = new JSONObject(HttpUtil.get(url));
                if (jsonObject.has("access_token")) {
                    //将token放入redis
                    if(Config.wechatConfig.getBoolean("tokenRedis")){
                        //更新分公司的accessToken，将其存入redis中 分公司名字:accessToken
                        if(WeiXinService.hasMoreTokenFiliale){
                            log.debug("redis缓存access_token："+token_name);
                            RedisTools.setValue(token_name, jsonObject.getString("access_token"));
                        }else{
                            log.debug("redis缓存access_token");
                            RedisTools.setValue("access_token", jsonObject.getString("access_token"));
                        }
                    }
                	access_token = jsonObject.getString("access_token");
                    log.debug("刷新access_token成功");
                    return;
                } else {
                    n--;
                    log.debug("刷新access_token失败:" + jsonObject);
                }
            } catch (Exception e) {
                log.debug("刷新access_token异常:", e);
                n--;
            }
        }
    }

    public static String getAccessToken() {
        return access_token;
    }

    //根据用户公司名称获取access_token
    public static String getAccessToken(String tokenName) {
        return accessTokenMap.get(tokenName);
    }

    public static void setAccess_token(String access_token) {
        AccessToken.access_token = access_token;
    }


    /**
     * There is one static thread, so it is started once per class load by contextInitialized.
     */
    private static Thread t = new RefreshThread();
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        t.start();
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        t.stop();
        log.debug("AccessToken===>销毁线程");
    }

    private static class RefreshThread extends Thread {
        @Override
        public void run() {
            // The loop sleeps before each refresh, so the first token fetch happens 30 minutes
            // after startup. An interrupt is only logged, so it triggers an early refresh.
            while (true) {
                try {
                    // 每1800000毫秒 也就是30分钟重新获取一次token。
                    Thread.sleep(1000 * 60 * 30);
                } catch (InterruptedException e) {
                    log.debug("线程休眠异常:", e);
                }
                //对多公司的token进行定时刷新
                if(WeiXinService.hasMoreTokenFiliale){

                    for(Map.Entry<String,String> entry : urlMap.entrySet()){

                        url= entry.getValue();
                        token_name = entry.getKey();
                        //刷新失败时保留该公司原有的token
                        setAccess_token(accessTokenMap.get(entry.getKey()));
                        refreshToken();
                        // Stores whatever refreshToken left behind. For a company with no earlier
                        // token whose five attempts all fail, this stores null.
                        accessTokenMap.put(entry.getKey(),access_token);

                        //将静态变量还原原始值
                        url=null;
                        setAccess_token("");
                        token_name=null;
                    }
                }else{
                    refreshToken();
                }
            }
        }

    }
}
