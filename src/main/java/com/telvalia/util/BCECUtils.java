/*
 * Converts EC keys between Bouncy Castle's lightweight parameter objects and its JCA key classes,
 * and from JCA keys to and from PKCS#8 and X.509 byte encodings. It can also generate key pairs in
 * either form. Each conversion rebuilds the same curve, base point G, order n and cofactor h in
 * the target API's own parameter type. The JCA paths register the BC provider and request the EC
 * algorithm from it by name.
 */
package com.telvalia.util;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * @Description 椭圆曲线公钥加密算法(ECC)提供者
 **/
public final class BCECUtils {

    /**
     * 算法名称
     */
    private static final String EC_ALGO_NAME = "EC";

    /**
     * Holds only static helpers, so no instances are allowed.
     */
    private BCECUtils() {

    }

    /**
     * 随机生成密钥对
     *
     * @param domainParams EC域参数
     * @param random       随机数生成器
     * @return 密钥对
     */
    public static AsymmetricCipherKeyPair generateKeyPairParameter(ECDomainParameters domainParams, SecureRandom random) {
        // Uses the lightweight generator directly, so no JCA provider lookup is involved. The pair
        // holds ECPublicKeyParameters and ECPrivateKeyParameters.
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        KeyGenerationParameters params = new ECKeyGenerationParameters(domainParams, random);
        generator.init(params);
        return generator.generateKeyPair();
    }

    /**
     * 随机生成密钥对
     *
     * @param domainParams EC域参数
     * @param random       随机数生成器
     * @return 密钥对
     */
    public static KeyPair generateKeyPair(ECDomainParameters domainParams, SecureRandom random) throws InvalidAlgorithmParameterException {
        // The JCA generator takes an AlgorithmParameterSpec, so the domain values are copied into
        // a Bouncy Castle ECParameterSpec. If the spec is rejected, initialize throws
        // InvalidAlgorithmParameterException.
        ECCurve curve = domainParams.getCurve();
        ECPoint g = domainParams.getG();
        BigInteger n = domainParams.getN();
        BigInteger h = domainParams.getH();

        ECParameterSpec parameterSpec = new ECParameterSpec(curve, g, n, h);

        KeyPairGenerator generator = getECKeyPairGenerator();
        generator.initialize(parameterSpec, random);

        return generator.generateKeyPair();
    }

    /**
     * 将私钥转为私钥参数
     *
     * @param privateKey 椭圆曲线私钥
     * @return 私钥参数
     */
    public static ECPrivateKeyParameters convertPrivateKeyToParameters(BCECPrivateKey privateKey) {
        // Copies the key's spec into ECDomainParameters, then pairs it with the private scalar d.
        ECParameterSpec parameterSpec = privateKey.getParameters();
        ECCurve curve = parameterSpec.getCurve();
        ECPoint g = parameterSpec.getG();
        BigInteger n = parameterSpec.getN();
        BigInteger h = parameterSpec.getH();
        ECDomainParameters domainParams = new ECDomainParameters(curve, g, n, h);
        return new ECPrivateKeyParameters(privateKey.getD(), domainParams);
    }

    /**
     * 将公钥转为公钥参数
     *
     * @param publicKey 椭圆曲线公钥
     * @return 公钥参数
     */
    public static ECPublicKeyParameters convertPublicKeyToParameters(BCECPublicKey publicKey) {
        ECParameterSpec parameterSpec = publicKey.getParameters();
        ECCurve curve = parameterSpec.getCurve();
        ECPoint g = parameterSpec.getG();
        BigInteger n = parameterSpec.getN();
        BigInteger h = parameterSpec.getH();
        ECDomainParameters domainParams = new ECDomainParameters(curve, g, n, h);
        // Q is the public point, and it is carried over unchanged with the rebuilt domain.
        ECPoint q = publicKey.getQ();
        return new ECPublicKeyParameters(q, domainParams);
    }

    /**
     * 私钥参数转为PKCS8儲存
     */
    public static byte[] convertECPrivateKeyToPKCS8(ECPrivateKeyParameters privateKeyParams,
                                                    ECPublicKeyParameters publicKeyParams) {
        // 获取椭圆曲线
        ECDomainParameters domainParams = privateKeyParams.getParameters();
        ECCurve curve = domainParams.getCurve();
        ECPoint g = domainParams.getG();
        BigInteger n = domainParams.getN();
        BigInteger h = domainParams.getH();
        ECParameterSpec spec = new ECParameterSpec(curve, g, n, h);

        // The public key is optional. When publicKeyParams is null, the private key is built
        // without one.
        BCECPublicKey publicKey = null;
        if (publicKeyParams != null) {
            publicKey = new BCECPublicKey(
                    EC_ALGO_NAME,
                    publicKeyParams,
                    spec,
                    BouncyCastleProvider.CONFIGURATION);
        }
        BCECPrivateKey privateKey = new BCECPrivateKey(
                EC_ALGO_NAME,
                privateKeyParams,
                publicKey,
                spec,
                BouncyCastleProvider.CONFIGURATION);
        // getEncoded yields the DER bytes of the PKCS#8 form that convertPKCS8ToECPrivateKey reads
        // back.
        return privateKey.getEncoded();
    }

    /**
     * PKCS8还原成私钥
     */
    public static BCECPrivateKey convertPKCS8ToECPrivateKey(byte[] pkcs8Key) throws InvalidKeySpecException {
        // The cast holds because the factory comes from the BC provider. Malformed bytes raise
        // InvalidKeySpecException.
        PKCS8EncodedKeySpec peks = new PKCS8EncodedKeySpec(pkcs8Key);
        KeyFactory keyFactory = getECKeyFactory();
        return (BCECPrivateKey) keyFactory.generatePrivate(peks);
    }

    /**
     * 公钥参数转为X509儲存
     */
    public static byte[] convertECPublicKeyToX509(ECPublicKeyParameters publicKeyParams) {
        // 获取椭圆曲线
        ECDomainParameters domainParams = publicKeyParams.getParameters();
        ECCurve curve = domainParams.getCurve();
        ECPoint g = domainParams.getG();
        BigInteger n = domainParams.getN();
        BigInteger h = domainParams.getH();
        ECParameterSpec spec = new ECParameterSpec(curve, g, n, h);

        BCECPublicKey publicKey = new BCECPublicKey(
                EC_ALGO_NAME,
                publicKeyParams,
                spec,
                BouncyCastleProvider.CONFIGURATION);
        // The result is the X.509 SubjectPublicKeyInfo DER encoding that convertX509ToECPublicKey
        // accepts.
        return publicKey.getEncoded();
    }

    /**
     * X509还原成公钥
     */
    public static BCECPublicKey convertX509ToECPublicKey(byte[] x509Bytes) throws InvalidKeySpecException {
        X509EncodedKeySpec eks = new X509EncodedKeySpec(x509Bytes);
        KeyFactory keyFactory = getECKeyFactory();
        return (BCECPublicKey) keyFactory.generatePublic(eks);
    }

    /**
     * 获取KeyFactory
     *
     * @return KeyFactory
     */
    private static KeyFactory getECKeyFactory() {
        try {
            // addProvider leaves an already installed provider in place and returns -1, so calling
            // this on every request adds BC only once.
            Security.addProvider(new BouncyCastleProvider());
            return KeyFactory.getInstance(EC_ALGO_NAME, "BC");

        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // Wraps the checked exceptions, which occur only if BC or its EC algorithm is
            // unavailable, so callers need not declare them.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 获取KeyPairGenerator
     *
     * @return KeyPairGenerator
     */
    private static KeyPairGenerator getECKeyPairGenerator() {
        try {
            Security.addProvider(new BouncyCastleProvider());
            return KeyPairGenerator.getInstance(EC_ALGO_NAME, "BC");

        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
