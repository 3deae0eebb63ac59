/*
 * Issues and checks HMAC-signed JWTs whose subject is the openid. Both methods share one key,
 * built once from the jwt config section when the class loads, so changing the secret makes every
 * earlier token fail to parse.
 */
package com.telvalia.filter;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;

import org.json.JSONObject;

import com.telvalia.config.SystemConfig;

/**
 * JWT：主题为 openid
 */
public class JwtAuthUtil {

    private static final JSONObject jwt = SystemConfig.get("jwt");

    /**
     * Keys.hmacShaKeyFor chooses the HMAC variant from the key length and throws during class
     * loading if the UTF-8 secret is shorter than 256 bits.
     */
    private static final Key key = Keys.hmacShaKeyFor(jwt.getString("secret").getBytes(StandardCharsets.UTF_8));

    public static String generateToken(JSONObject json) {
        long now = System.currentTimeMillis();
        // Expiry is the issue time plus expireSeconds times 1000 ms; for example, 7200 gives two
        // hours.
        return Jwts.builder()
                .setSubject(json.getString("openid"))
                .setIssuedAt(new Date(now))
                .setExpiration(new Date(now + jwt.getLong("expireSeconds") * 1000))
                .signWith(key)
                .compact();
    }

    /**
     * 解析 token，无效或过期时返回 null
     */
    public static Claims parseToken(String token) {
        try {
            // A bad signature, an expired, malformed, null or empty token all end in the catch and
            // yield null, so callers must treat null as unauthenticated.
            return Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(token).getBody();
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }
}
