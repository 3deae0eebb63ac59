package com.telvalia.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.custom.gm.SM2P256V1Curve;

/**
 * Static helpers for SM2 key generation, encryption, decryption, signing and verification on the
 * SM2P256V1 curve. Every public entry point fixes the mode to C1C3C2 and passes a null user ID.
 */
public final class SM2Utils {
    // 基点G坐标的十六进制表示
    private static final String SM2_ECC_GY_VAL = "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";
    private static final String SM2_ECC_GX_VAL = "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7";
    /**
     * The order and cofactor are read from this curve object, so only the base point comes from
     * the hex constants above.
     */
    private static final SM2P256V1Curve CURVE = new SM2P256V1Curve();
    /**
     * 椭圆曲线的阶
     */
    private static final BigInteger SM2_ECC_N = CURVE.getOrder();
    /**
     * 椭圆曲线的因子，即阶与素数n的份
     */
    private static final BigInteger SM2_ECC_H = CURVE.getCofactor();
    /**
     * Parsed as positive base-16 integers, so the leading hex digit needs no sign handling.
     */
    private static final BigInteger SM2_ECC_GX = new BigInteger(SM2_ECC_GX_VAL, 16);
    private static final BigInteger SM2_ECC_GY = new BigInteger(SM2_ECC_GY_VAL, 16);

    /**
     * 基点，通过Gx与Gy生成
     */
    private static final ECPoint G_POINT = CURVE.createPoint(SM2_ECC_GX, SM2_ECC_GY);
    /**
     * 椭圆曲线对象
     */
    private static final ECDomainParameters DOMAIN_PARAMS = new ECDomainParameters(CURVE, G_POINT, SM2_ECC_N, SM2_ECC_H);

    /**
     * 工具类不需要对外提供构造方法
     */
    private SM2Utils() {

    }

    /**
     * 生成密钥对
     *
     * @return AsymmetricCipherKeyPair
     */
    public static AsymmetricCipherKeyPair generateKeyPairParameter() {
        // A fresh SecureRandom is used on each call, so every call yields a new, independent key
        // pair on DOMAIN_PARAMS.
        SecureRandom random = new SecureRandom();
        return BCECUtils.generateKeyPairParameter(DOMAIN_PARAMS, random);
    }

    /**
     * sm2加密算法
     *
     * @param pubKey  公钥
     * @param srcData 加密数据
     * @return 加密后的字节数组，不适合直接toString，自行选择Base64或者Hex进行编码解码
     * @throws InvalidCipherTextException /
     */

    public static byte[] encrypt(BCECPublicKey pubKey, byte[] srcData) throws InvalidCipherTextException {
        // The public encrypt and decrypt overloads all use C1C3C2. Ciphertext laid out as C1C2C3
        // will not decrypt here, and other parties must use the same order.
        return encrypt(SM2Engine.Mode.C1C3C2, pubKey, srcData);
    }

    public static byte[] encrypt(ECPublicKeyParameters pubKeyParams, byte[] srcData) throws InvalidCipherTextException {
        return encrypt(SM2Engine.Mode.C1C3C2, pubKeyParams, srcData);
    }

    /**
     * sm2解密算法
     *
     * @param priKey   私钥
     * @param sm2Cipher sm2加密的数据字节
     * @return 明文数据
     * @throws InvalidCipherTextException /
     */
    public static byte[] decrypt(BCECPrivateKey priKey, byte[] sm2Cipher) throws InvalidCipherTextException {
        return decrypt(SM2Engine.Mode.C1C3C2, priKey, sm2Cipher);
    }

    public static byte[] decrypt(ECPrivateKeyParameters priKeyParams, byte[] sm2Cipher) throws InvalidCipherTextException {
        return decrypt(SM2Engine.Mode.C1C3C2, priKeyParams, sm2Cipher);
    }

    /**
     * 签名
     *
     * @param priKey  私钥
     * @param srcData 待签名数据字节数组
     * @return 签名的字节数组
     * @throws CryptoException 异常
     */
    public static byte[] sign(BCECPrivateKey priKey, byte[] srcData) throws CryptoException {
        // A null ID makes SM2Signer use its built-in default user ID. verify must also pass null,
        // or the signature will not match.
        return sign(priKey, null, srcData);
    }

    public static byte[] sign(ECPrivateKeyParameters priKeyParams, byte[] srcData) throws CryptoException {
        return sign(priKeyParams, null, srcData);
    }

    /**
     * 验签
     *
     * @param pubKey  公钥
     * @param srcData 待验签的原始数据字节数组
     * @param sign    签名字节数组
     * @return 签名的有效性
     */
    public static boolean verify(BCECPublicKey pubKey, byte[] srcData, byte[] sign) {
        return verify(pubKey, null, srcData, sign);
    }

    public static boolean verify(ECPublicKeyParameters pubKeyParams, byte[] srcData, byte[] sign) {
        return verify(pubKeyParams, null, srcData, sign);
    }

    /**
     * sm2加密算法
     *
     * @param mode    加密算法选项
     * @param pubKey  公钥
     * @param srcData 待加密数据字节数组
     * @return sm2加密后的字节数组
     * @throws InvalidCipherTextException /
     */
    private static byte[] encrypt(SM2Engine.Mode mode, BCECPublicKey pubKey, byte[] srcData) throws InvalidCipherTextException {
        ECPublicKeyParameters pubKeyParams = BCECUtils.convertPublicKeyToParameters(pubKey);
        return encrypt(mode, pubKeyParams, srcData);
    }

    /**
     * sm2加密算法
     *
     * @param mode    加密算法选项
     * @param pubKeyParams  公钥
     * @param srcData 待加密数据字节数组
     * @return sm2加密后的字节数组
     * @throws InvalidCipherTextException /
     */
    private static byte[] encrypt(SM2Engine.Mode mode, ECPublicKeyParameters pubKeyParams, byte[] srcData) throws InvalidCipherTextException {
        // A new engine is created per call because the engine keeps state between init and
        // processBlock. This keeps concurrent calls independent.
        SM2Engine engine = new SM2Engine(mode);
        // The random source supplies the per-message ephemeral key. Encrypting the same plaintext
        // twice therefore gives different ciphertexts.
        ParametersWithRandom pwr = new ParametersWithRandom(pubKeyParams, new SecureRandom());
        engine.init(true, pwr);
        // The whole array is processed as one block. The output is longer than the input by the C1
        // point and the C3 digest. A null srcData throws NullPointerException.
        return engine.processBlock(srcData, 0, srcData.length);
    }

    /**
     * 验签
     *
     * @param pubKey  公钥
     * @param withId  传null
     * @param srcData 待验签的原始数据字节数组
     * @param sign    签名字节数组
     * @return 签名的有效性
     */
    private static boolean verify(BCECPublicKey pubKey, byte[] withId, byte[] srcData, byte[] sign) {
        ECPublicKeyParameters pubKeyParams = BCECUtils.convertPublicKeyToParameters(pubKey);
        return verify(pubKeyParams, withId, srcData, sign);
    }

    /**
     * sm2解密算法
     *
     * @param mode      加密算法选项
     * @param priKey    私钥
     * @param sm2Cipher sm2加密的数据字节
     * @return 明文数据
     * @throws InvalidCipherTextException /
     */
    private static byte[] decrypt(SM2Engine.Mode mode, BCECPrivateKey priKey, byte[] sm2Cipher) throws InvalidCipherTextException {
        // This runs on every call. Security.addProvider returns -1 and adds nothing when the
        // provider is already installed, so repeated calls do not stack providers.
        Security.addProvider(new BouncyCastleProvider());
        ECPrivateKeyParameters priKeyParams = BCECUtils.convertPrivateKeyToParameters(priKey);
        return decrypt(mode, priKeyParams, sm2Cipher);
    }

    /**
     * sm2解密算法
     *
     * @param mode      加密算法选项
     * @param priKeyParams    私钥
     * @param sm2Cipher sm2加密的数据字节
     * @return 明文数据
     * @throws InvalidCipherTextException /
     */
    private static byte[] decrypt(SM2Engine.Mode mode, ECPrivateKeyParameters priKeyParams, byte[] sm2Cipher) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(mode);
        // Decryption needs no random source, only the private key.
        engine.init(false, priKeyParams);
        // Throws InvalidCipherTextException when the C3 check fails, for example with the wrong
        // key or a mode mismatch.
        return engine.processBlock(sm2Cipher, 0, sm2Cipher.length);
    }

    /**
     * 签名
     *
     * @param priKey  私钥
     * @param withId  传null
     * @param srcData 待签名数据字节数组
     * @return 签名的字节数组
     * @throws CryptoException 异常
     */
    private static byte[] sign(BCECPrivateKey priKey, byte[] withId, byte[] srcData) throws CryptoException {
        ECPrivateKeyParameters priKeyParams = BCECUtils.convertPrivateKeyToParameters(priKey);
        return sign(priKeyParams, withId, srcData);
    }

    /**
     * 签名
     *
     * @param priKeyParams  私钥
     * @param withId  传null
     * @param srcData 待签名数据字节数组
     * @return 签名的字节数组
     * @throws CryptoException 异常
     */
    private static byte[] sign(ECPrivateKeyParameters priKeyParams, byte[] withId, byte[] srcData) throws CryptoException {
        SM2Signer signer = new SM2Signer();
        CipherParameters param = null;
        // The random source feeds the per-signature nonce, so signing the same data twice gives
        // different signatures that both verify.
        ParametersWithRandom pwr = new ParametersWithRandom(priKeyParams, new SecureRandom());
        // When an ID is given, it wraps the random-bearing parameters and must be the outer layer.
        if (withId != null) {
            param = new ParametersWithID(pwr, withId);
        } else {
            param = pwr;
        }
        signer.init(true, param);
        signer.update(srcData, 0, srcData.length);
        return signer.generateSignature();
    }

    /**
     * 验签
     *
     * @param pubKeyParams  公钥
     * @param withId  传null
     * @param srcData 待验签的原始数据字节数组
     * @param sign    签名字节数组
     * @return 签名的有效性
     */
    private static boolean verify(ECPublicKeyParameters pubKeyParams, byte[] withId, byte[] srcData, byte[] sign) {
        SM2Signer signer = new SM2Signer();
        CipherParameters param;
        if (withId != null) {
            param = new ParametersWithID(pubKeyParams, withId);
        } else {
            param = pubKeyParams;
        }
        // Verification takes the public key alone, with no random source.
        signer.init(false, param);
        signer.update(srcData, 0, srcData.length);
        // A malformed or mismatched signature yields false here rather than an exception.
        return signer.verifySignature(sign);
    }
}
