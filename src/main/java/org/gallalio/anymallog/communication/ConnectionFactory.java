/*
 * Builds URL connections and Apache HttpClient instances that differ in how they handle server
 * certificates and host names. openTrustAllConnection changes only https URLs and leaves other
 * protocols untouched. The two HttpClient builders register an https Scheme on the client's scheme
 * registry for the given port. If that setup fails, they log it and still return the plain client.
 * createHttpClientForUrl ignores its URL.
 */
package org.gallalio.anymallog.communication;

import de.soltevo.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.gallalio.anymallog.communication.ssl.HttpsConnectionUtil;
import org.gallalio.anymallog.communication.ssl.SecurityAlgorithm;
import org.gallalio.anymallog.communication.ssl.TrustSSLSocketFactory;
import org.gallalio.anymallog.communication.ssl.VerifyAllHostnameVerifier;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConnectionFactory
{
   private static final String HTTPS = "https";

   private static Logger logger = Logger.getLogger(ConnectionFactory.class.getName());
   
   private static final VerifyAllHostnameVerifier VERIFY_ALL_HOSTNAMES = new VerifyAllHostnameVerifier();
   
   public static URLConnection openTrustAllConnection(URL url) throws IOException
   {
      URLConnection connection;
      if (HTTPS.equals(url.getProtocol()))
      {
         // Runs on every https call and before the connection is opened, so what it sets up is in
         // place when the connection is created.
         HttpsConnectionUtil.initializeTustAllSecurity(SecurityAlgorithm.TLS);
         connection = url.openConnection();
         // The cast holds because the protocol was just checked to be https.
         HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
         httpsConnection.setHostnameVerifier(VERIFY_ALL_HOSTNAMES);
      }
      else
      {
         connection = url.openConnection();
      }
      return connection;
   }
   
   public static HttpClient createTrustAllHttpClient(int port)
   {
      // The client is built before the try block, so callers always get an instance, even when the
      // https setup fails.
      DefaultHttpClient httpclient = new DefaultHttpClient();

      // trust everything
      try
      {
         SSLSocketFactory socketFactory = new TrustSSLSocketFactory(SecurityAlgorithm.TLS);
         socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
         Scheme scheme = new Scheme(HTTPS, socketFactory, port);
         httpclient.getConnectionManager().getSchemeRegistry().register(scheme);
      }
      catch (Exception exc)
      {
         logger.severe("Failed to create trust all http(s) client:" + exc);
      }

      return httpclient;
   }

   public static HttpClient createTrustCertificateHttpClient(String keyStoreLocation, String password, int port)
   {
      DefaultHttpClient httpclient = new DefaultHttpClient();

      try
      {
         // Trust the certificates of the given key store
         KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
         // The file is opened before the inner try, so a missing file skips the finally block and
         // goes straight to the outer catch.
         FileInputStream instream = new FileInputStream(new File(keyStoreLocation));
         try
         {
            // A null password throws here. The outer catch logs it, and the client comes back
            // without the custom scheme.
            trustStore.load(instream, password.toCharArray());
         }
         finally
         {
            FileUtil.close(instream);
         }
         SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);
         // The cast selects the Scheme constructor that takes the port before the factory.
         Scheme sch = new Scheme(HTTPS, port, (SchemeSocketFactory) socketFactory);
         httpclient.getConnectionManager().getSchemeRegistry().register(sch);
      }
      catch (Exception exc)
      {
         logger.severe("Failed to create trust certificate http(s) client:" + exc);
      }

      return httpclient;
   }
   
	public static HttpClient createHttpClientForUrl(URL url)
	{
		return new DefaultHttpClient();
	}
}
