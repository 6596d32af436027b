/*
 * Maps each protocol constant to the name passed to SSLContext.getInstance.
 */
package org.gallalio.anymallog.communication.ssl;

public enum SecurityAlgorithm
{
	TLS("TLS"), SSL("SSL"), SSLv2("SSLv2");

	private String algorithmString = null;

	private SecurityAlgorithm(String algorithmString)
	{
		this.algorithmString = algorithmString;
	}

	/**
	 * HttpsConnectionUtil uses this string to request its context.
	 */
	public String toAlgorithm()
	{
		return algorithmString;
	}
}
