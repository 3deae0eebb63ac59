/*
 * Generates a new 2048-bit RSA key pair and returns both keys as Base64 text inside one JSON
 * string, which main prints to standard output.
 */
package com.telvalia.pay.ceb.xinkang;

import com.telvalia.pay.xianbank.tongchuan.Base64Utils;
import com.beust.jcommander.internal.Maps;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import org.json.JSONObject;

public class secretKeyWithRSA {

    /**
     * getEncoded gives the standard JDK encodings (X.509 for the public key, PKCS#8 for the
     * private key) before Base64. On any exception the stack trace is printed and the method
     * returns "{}".
     */
    public static  String setKeyWithRSA() {
        JSONObject keyJson = new JSONObject();
        try {
            KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
            SecureRandom secrand = new SecureRandom();
            secrand.setSeed("tmriPayment".getBytes());
            keygen.initialize(2048);
            KeyPair keys = keygen.genKeyPair();
            RSAPublicKey pubkey = (RSAPublicKey) keys.getPublic();
            RSAPrivateKey prikey = (RSAPrivateKey) keys.getPrivate();
            Map keyMap = Maps.newHashMap();
            keyMap.put("RSAPublicKey", pubkey);
            keyMap.put("RSAPrivateKey", prikey);
            // 公钥、私钥转为Base64字符串
            String pubKeyStr = Base64Utils.encode(pubkey.getEncoded());
            String priKeyStr = Base64Utils.encode(prikey.getEncoded());
            // The JSON keys include a trailing colon, so readers must look up "pubKey:" and
            // "priKey:" exactly as written.
            keyJson.put("pubKey:", pubKeyStr);
            keyJson.put("priKey:", priKeyStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyJson.toString();
    }

    public static void main(String[] args) {
        // The returned string is parsed back into a JSONObject only so that it prints as JSON.
        System.out.println("1=====>"+new JSONObject(setKeyWithRSA()));
    }


}
