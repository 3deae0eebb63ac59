/*
 * Apache HttpClient subclass whose https scheme on port 443 uses the JVM's default SSL context
 * with strict hostname checking.
 */
package com.telvalia.utils;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTPS 客户端：按 JVM 的信任库（javax.net.ssl.trustStore）信任网关，校验主机名
 */
@SuppressWarnings("deprecation")
public class SSLClient extends DefaultHttpClient {

	public SSLClient() throws Exception {
		super();
		// Replaces the default https registration; construction fails if the default context
		// cannot be created.
		getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443,
				new SSLSocketFactory(SSLContext.getDefault(), SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)));
	}
}
