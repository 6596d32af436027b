package org.gallalio.anymallog.communication.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HttpClient socket factory for https using the sockets of {@link HttpsConnectionUtil#createTustAllContext}, the same
 * context that {@link HttpsConnectionUtil#initializeTustAllSecurity} installs for URL connections. The super constructor
 * taking a javax.net.ssl.SSLSocketFactory is the one of the platform's Apache classes, which come first on the class path.
 */
public class TrustSSLSocketFactory extends SSLSocketFactory
{
	public TrustSSLSocketFactory(SecurityAlgorithm algorithm) throws NoSuchAlgorithmException, KeyManagementException
	{
		super(HttpsConnectionUtil.createTustAllContext(algorithm).getSocketFactory());
	}
}
