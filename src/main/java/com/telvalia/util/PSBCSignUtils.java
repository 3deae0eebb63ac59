/*
 * Does SM2 encryption, signing and signature checking for a channel, with keys cached per
 * channelId in two concurrent maps. On a cache miss, each operation calls reloadPaymentCert, which
 * decodes the Base64 strings in openPayPublicKey and openPayPrivateKey and stores the pair under
 * that channelId. Those two static fields must therefore be set before the first call for any
 * channel. Plaintext is Base64-encoded before encryption and the ciphertext Base64-encoded after.
 * decrypt undoes this once a hex signature over the ciphertext string checks out.
 */
package com.telvalia.util;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.bouncycastle.util.encoders.Base64;

/**
 * PSBCSignUtils:
 * <p>
 * 签名工具类
 */
public class PSBCSignUtils {
    static Logger log = Logger.getLogger(PSBCSignUtils.class);
    /**
     * Base64 text decoded into the private key on each reload.
     */
    public static String openPayPrivateKey;
    /**
     * Base64 text decoded into the public key on each reload.
     */
    public static String openPayPublicKey;
    /**
     * 私钥参数
     */
    private static final ConcurrentMap<String, BCECPrivateKey> PRI_KEY_PARAMS = new ConcurrentHashMap<>();

    /**
     * 公钥参数
     */
    private static final ConcurrentMap<String, BCECPublicKey> PUB_KEY_PARAMS = new ConcurrentHashMap<>();


    /**
     * 加密
     *
     * @param channelId 渠道
     * @param plaintext 内容
     * @return 密文
     * @throws InvalidCipherTextException 加密异常
     */
    public static String encrypt(String channelId, String plaintext) throws InvalidCipherTextException {
        BCECPublicKey publicKey = PUB_KEY_PARAMS.get(channelId);
        if (publicKey == null) {
            // Every channelId receives the same key pair, because the reload reads the two static
            // strings whatever the channel is.
            reloadPaymentCert(channelId);
            publicKey = PUB_KEY_PARAMS.get(channelId);
        }
        byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);
        //Base64编码
        byte[] encodedPlaintext = Base64.encode(plaintextBytes);
        byte[] ciphertextBytes = SM2Utils.encrypt(publicKey, encodedPlaintext);

        return Base64.toBase64String(ciphertextBytes);
    }

    /**
     * 加载缴费平台公钥以及渠道单位私钥
     *
     * @param channelId 渠道
     */
    public static void reloadPaymentCert(String channelId) {
        try {
            log.debug("支付缴费证书管理加载缴费平台公钥:openPayPublicKey" + openPayPublicKey);
            byte[] publicKeyBytes = Base64.decode(openPayPublicKey);
            BCECPublicKey publicKey = BCECUtils.convertX509ToECPublicKey(publicKeyBytes);

            log.debug("支付缴费证书管理加载渠道单位私钥:openPayPrivateKey" + openPayPublicKey);
            byte[] privateKeyBytes = Base64.decode(openPayPrivateKey);
            BCECPrivateKey privateKey = BCECUtils.convertPKCS8ToECPrivateKey(privateKeyBytes);
            // Both maps are written only after both keys have been converted, so a failure leaves
            // neither map changed for this channel.
            PUB_KEY_PARAMS.put(channelId, publicKey);
            PRI_KEY_PARAMS.put(channelId, privateKey);
        } catch (Exception e) {
            log.debug("获取密钥出错:" + e);
            // Every failure becomes an unchecked RuntimeException, so callers get no checked key
            // error.
            throw new RuntimeException("获取密钥出错", e);
        }
    }

    /**
     * 签名
     *
     * @param channelId  渠道
     * @param ciphertext 内容
     * @return 签名结果 HexString
     * @throws CryptoException 签名异常
     */
    public static String sign(String channelId, String ciphertext) throws CryptoException {
        BCECPrivateKey privateKey = PRI_KEY_PARAMS.get(channelId);
        if (privateKey == null) {
            reloadPaymentCert(channelId);
            privateKey = PRI_KEY_PARAMS.get(channelId);
        }
        // The UTF-8 bytes of the ciphertext string are signed as they are, and verify checks the
        // same bytes, so the string must reach the peer unchanged.
        byte[] signCiphertextBytes = ciphertext.getBytes(StandardCharsets.UTF_8);

        byte[] sign = SM2Utils.sign(privateKey, signCiphertextBytes);
        return ByteUtils.toHexString(sign);
    }

    /**
     * 验签解密
     *
     * @param ciphertextInfo 签名与密文，以 |+| 分隔
     * @param channelId      渠道
     * @return 明文
     */
    public static String decrypt(String ciphertextInfo, String channelId) {
        // The expected form is the hex signature, then |+|, then the ciphertext: "ab12|+|Q0FU"
        // splits into "ab12" and "Q0FU". Without the separator, indexOf gives -1 and substring
        // throws StringIndexOutOfBoundsException before the try.
        int index = ciphertextInfo.indexOf("|+|");
        String signature = ciphertextInfo.substring(0, index);
        String ciphertext = ciphertextInfo.substring(index + "|+|".length());

        try {
            // 验签
            if (!verify(channelId, signature, ciphertext)) {
                throw new IllegalStateException("验签失败");
            }

            // 解密
            BCECPrivateKey privateKey = PRI_KEY_PARAMS.get(channelId);
            if (privateKey == null) {
                reloadPaymentCert(channelId);
                privateKey = PRI_KEY_PARAMS.get(channelId);
            }

            // This undoes encrypt in reverse: Base64-decode, SM2-decrypt, then Base64-decode the
            // inner layer.
            byte[] ciphertextBytes = Base64.decode(ciphertext);
            byte[] decryptedCiphertext = SM2Utils.decrypt(privateKey, ciphertextBytes);
            byte[] plaintextBytes = Base64.decode(decryptedCiphertext);
            String plaintext = new String(plaintextBytes, StandardCharsets.UTF_8);
            return plaintext;
        } catch (Exception e) {
            // Every failure, including the IllegalStateException from a failed check, surfaces as
            // this one RuntimeException.
            throw new RuntimeException("验签解密失败");
        }
    }

    /**
     * 验签
     *
     * @param channelId  渠道
     * @param signature  签名
     * @param ciphertext 内容
     * @return 验签结果
     */
    private static boolean verify(String channelId, String signature, String ciphertext) {
        BCECPublicKey publicKey = PUB_KEY_PARAMS.get(channelId);
        if (publicKey == null) {
            reloadPaymentCert(channelId);
            publicKey = PUB_KEY_PARAMS.get(channelId);
        }
        // The signature arrives as the hex text that sign produces.
        byte[] sign = ByteUtils.fromHexString(signature);//字节转换
        byte[] bytes = ciphertext.getBytes(StandardCharsets.UTF_8);

        return SM2Utils.verify(publicKey, bytes, sign);//验签
    }
}
