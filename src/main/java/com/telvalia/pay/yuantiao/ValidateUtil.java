/*
 * Checks a platform signature: it loads an X.509 certificate from a file, turns the signed text
 * into a digest string with DigestUtil, and verifies a Base64 SHA256withRSA signature over that
 * digest string.
 */
package com.telvalia.pay.yuantiao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class ValidateUtil {

	/**
	 * Returns true only when the signature verifies. An unreadable certificate file makes
	 * getValidateCert return null, so getPublicKey throws NullPointerException.
	 */
	public static boolean validate(String certPath, String transData, String signMsg) throws Exception {
		PublicKey publicKey = getValidateCert(certPath).getPublicKey();

		String digest = DigestUtil.getDigest(transData);

		boolean validateSignRes = validateSignBySoft(publicKey, digest, signMsg);
		return validateSignRes;
	}

    /**
     * 读取rootcert公钥证书.
     * rootcert.cer格式的证书用于对返回报文中的验签.
     */
    public static X509Certificate getValidateCert(String ValidateCertPath){
        // Certificate and file errors are printed and swallowed, so the caller gets null rather
        // than an exception.
        X509Certificate validateCert = null;
        File file = new File(ValidateCertPath);
        CertificateFactory cf = null;
        FileInputStream in = null;
        try {
        	cf = CertificateFactory.getInstance("X.509");
        	in = new FileInputStream(file.getAbsolutePath());
        	validateCert = (X509Certificate) cf.generateCertificate(in);
        } catch (CertificateException e) {
        	e.printStackTrace();
        }catch (FileNotFoundException e) {
        	e.printStackTrace();
        }finally {
        	if(null != in){
        		try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        return validateCert;
    }

    /**
     * 软验签
     */
    public static boolean validateSignBySoft(
    		PublicKey publicKey, String digest, String signMsg)
    				throws Exception{
    	Signature st = Signature.getInstance("SHA256withRSA");
    	st.initVerify(publicKey);
    	// The verified bytes are the UTF-8 digest text, not transData itself.
    	st.update(digest.getBytes("UTF-8"));
    	// Text that is not valid Base64 throws IllegalArgumentException here.
    	byte[] signBytes = Base64.getDecoder().decode(signMsg);
    	return st.verify( signBytes );
    }
}
