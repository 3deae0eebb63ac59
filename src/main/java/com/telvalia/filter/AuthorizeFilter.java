/*
 * Servlet filter that lets a request continue only when the client IP plus path is on Config's
 * pass list, or when its Authorization header holds an AES-encrypted JWT whose subject maps in
 * Redis, under "openId_" plus that subject, to exactly the same decrypted token. Checks run in a
 * fixed order: strip the prefix, decrypt, parse, read the subject, compare with Redis. Each
 * rejection sets 401 and writes a short UTF-8 message. Exceptions raised during the checks, or by
 * later filters once the chain has run, set 401 and leave as ServletException. A single Redis
 * client is shared by all requests.
 */
package com.telvalia.filter;

import com.af.plugins.AESUtil;
import com.telvalia.config.SystemConfig;
import com.telvalia.redis.RedisUtil;
import com.telvalia.util.GetUserIp;
import com.telvalia.weixin.Config;

import io.jsonwebtoken.Claims;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class AuthorizeFilter implements Filter {
    // 日志打印
    static Logger log = Logger.getLogger(AuthorizeFilter.class);

    //redis对象
    private static final RedisUtil redisUtil = RedisUtil.getInstance();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse resp = (HttpServletResponse) servletResponse;
        // Spring wrappers are used only so the status can be set with HttpStatus; the body is
        // still written through the raw servlet response.
        ServerHttpRequest request = new ServletServerHttpRequest(req);
        ServerHttpResponse response = new ServletServerHttpResponse(resp);

        // The pass-list key is the client IP joined directly to the path, so one path can be
        // allowed for some addresses and not others.
        String ip = GetUserIp.getIpAdrress(req);
        String url = ip + request.getURI().getPath();
        //如果是此次url直接放行
        if (Config.isPassUri(url)) {
            filterChain.doFilter(servletRequest, servletResponse);
            log.debug("进入指定url放行了");
            return;
        }

        String Token = req.getHeader("Authorization");
        // Only a mask is logged when a token is present, so the secret never reaches the log.
        log.debug("获取的Authorization:" + (Token != null && !"".equals(Token) ? "***" : Token));
        if (Token != null && !"".equals(Token)) {
            // The first seven characters are dropped as the "Bearer " prefix; a header shorter
            // than that makes substring throw, which the Throwable handler below turns into a
            // ServletException.
            try {
                //去除token的模糊模式---Bearer
                Token = Token.substring(7);

                //解密后token
                Token = AESUtil.decrypt(Token, SystemConfig.DataSecurity.getAesKey());
                // The JWT is parsed only after AES decryption, so the header carries an encrypted
                // form of the token, not the raw JWT.
                Claims claims = JwtAuthUtil.parseToken(Token);


                if (claims == null) {
                    response.setStatusCode(HttpStatus.UNAUTHORIZED);
                    log.debug("用户认证失败URL:" + url);
                    // The encoding is set before getWriter, because the servlet API ignores an
                    // encoding set after the writer is obtained; without it the Chinese message
                    // could be garbled.
                    resp.setCharacterEncoding("UTF-8");
                    resp.getWriter().write("用户认证失败！");
                    return;
                }
                // The JWT subject is the openid used below to find the stored token.
                String openid = claims.getSubject();
                log.debug("openid=" + openid);
                if (openid == null || "".equals(openid)) {
                    response.setStatusCode(HttpStatus.UNAUTHORIZED);
                    log.debug("用户认证失败URL:" + url);
                    resp.setCharacterEncoding("UTF-8");
                    resp.getWriter().write("用户认证失败！");
                    return;
                }

                // String.valueOf turns a missing Redis entry into the text "null" instead of
                // throwing, so the comparison still runs and rejects a normal token.
                String saveToken = String.valueOf(redisUtil.get("openId_" + openid));
                // Only the token currently stored for this openid passes, so an older token for
                // the same openid stops working once the stored value changes.
                if (saveToken.equals(Token)) {
                    log.debug("-----请求地址：" + req.getRequestURI() + "-----");
                    log.debug("进入chain.doFilter");
                    // The chain runs inside the try, so an exception from later filters or the
                    // servlet is caught below too and rethrown after the status is set to 401.
                    filterChain.doFilter(servletRequest, servletResponse);
                    log.debug("出入chain.doFilter");

                } else {
                    response.setStatusCode(HttpStatus.UNAUTHORIZED);
                    log.debug("用户认证失败URL:" + url);
                    resp.setCharacterEncoding("UTF-8");
                    resp.getWriter().write("用户认证失败,Token不正确！");
                    return;
                }
            } catch (ServletException e) {
                log.error("过滤器日志ServletException：", e);
                response.setStatusCode(HttpStatus.UNAUTHORIZED);
                log.debug("用户认证失败URL:" + url);
                resp.setCharacterEncoding("UTF-8");
                throw e;
            } catch (Throwable e) {
                log.error("过滤器日志Throwable：", e);
                response.setStatusCode(HttpStatus.UNAUTHORIZED);
                log.debug("用户认证失败URL:" + url);
                resp.setCharacterEncoding("UTF-8");
                throw new ServletException("获取用户信息错误", e);
            }
        } else {
            // A missing or empty Authorization header is rejected the same way as an invalid
            // token.
            response.setStatusCode(HttpStatus.UNAUTHORIZED);
            log.debug("用户认证失败URL:" + url);
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().write("用户认证失败！");
            return;
        }

    }

    @Override
    public void destroy() {

    }


}
