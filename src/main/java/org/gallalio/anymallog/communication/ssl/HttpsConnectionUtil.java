package org.gallalio.anymallog.communication.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsConnectionUtil
{

	private final static Logger logger = Logger
			.getLogger(HttpsConnectionUtil.class.getName());

	/**
	 * Installs the context's socket factory as the process-wide default for HttpsURLConnection. On
	 * any exception this only logs, and the previous default stays in place.
	 */
	public static void initializeTustAllSecurity(SecurityAlgorithm algorithm)
	{
		try
		{
			final SSLContext sslContext = createTustAllContext(algorithm);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
		}
		catch (Exception exc)
		{
			logger.severe("Failed to initialize trust all security with "
					+ algorithm + " algorithm: " + exc);
		}

	}
	
	@SuppressWarnings("ConstantConditions")
	/*
	 * assure null safety by falling back  
	 * to the default SSLContext
	 */
	public static SSLContext createTustAllContext(SecurityAlgorithm algorithm)
			throws NoSuchAlgorithmException, KeyManagementException
	{
		SSLContext sslContext = null;
		boolean exceptionFreeInitialization = false;
		boolean defaultContext = false;
		try
		{
			sslContext = SSLContext.getInstance(algorithm.toAlgorithm());
			if(sslContext == null)
			{
				logger.info("Falling back to default SSLContext.");
				sslContext = SSLContext.getDefault();	
				defaultContext = true;
			}
			exceptionFreeInitialization = true;
		}
		catch (NoSuchAlgorithmException nsaexc)
		{
			logger.severe("Failed to initialize SSLContext with " + algorithm
					+ " algorithm: " + nsaexc);
		}
		finally
		{
			// Also runs after getInstance throws. That exception is logged and swallowed, so the
			// method still goes on to return a context.
			if(!exceptionFreeInitialization)
			{
				logger.info("Falling back to default SSLContext.");
				sslContext = SSLContext.getDefault();		
				defaultContext = true;
			}
		}
		// Passing null key and trust managers makes init use the installed default managers. A
		// KeyManagementException from init propagates to the caller.
		// The default context is already initialized and is returned as is.
		if (!defaultContext)
		{
			sslContext.init(null, null, new SecureRandom());
		}
		return sslContext;
	}
}
