/*
 * Accepts a host name exactly when the platform's default verifier accepts it.
 */
package org.gallalio.anymallog.communication.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class VerifyAllHostnameVerifier implements HostnameVerifier
{

	/**
	 * Read once at class initialisation, so a default verifier set later is not picked up.
	 */
	private static final HostnameVerifier platformVerifier =
			HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		return platformVerifier.verify(hostname, session);
	}

}
