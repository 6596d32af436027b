/*
 * Talks to the server over HTTP in three ways: a gzip-compressed XML request and response on the
 * communication path, a plain download of offline content into a file, and multipart POSTs that
 * either upload a file or fetch content files. Each URL is made by joining the configured host, a
 * colon, the configured port and a fixed servlet path. The XML exchange runs in transmit, which
 * posts progress messages in the order send, wait, receive, parse and then hands the response
 * reader to the inherited readResponse. The two inner classes do the multipart work, report byte
 * progress to the shared progressListener and end the upload through postFinished or postFailed.
 * Most failures are logged rather than thrown.
 */
package org.gallalio.anymallog.communication;

import de.soltevo.util.FileUtil;
import de.soltevo.util.MathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.gallalio.anymallog.config.AnymallogConfiguration;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.Status;
import org.gallalio.anymallog.data.StatusCode;
import org.gallalio.anymallog.xml.CommunicationParser;
import org.gallalio.anymallog.xml.CommunicationSerializer;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.MonitoringMultipartEntity;
import org.apache.http.TransmissionListener;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Header;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.MessageBuilder;
import org.apache.james.mime4j.dom.MessageServiceFactory;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.MessageServiceFactoryImpl;
import org.apache.james.mime4j.stream.Field;

public class HttpCommunication extends AbstractServerCommunication
{

	private static final String COMMUNICATION_SERVLET_PATH = "anymallog/communication";
	private static final String DOWNLOAD_OFFLINECONTENT_SERVLET_PATH = "anymallog/downloadOfflineContent";
	private static final String UPLOAD_CONTENT_SERVLET_PATH = "anymallog/uploadContent";
	private static final String DOWNLOAD_CONTENT_SERVLET_PATH = "anymallog/downloadContent";
	private static final String HEADER_CONTENT_DESCRIPTION = "Content-Description";
	private static final String CONTENTTYPE = "Content-Type";
	private static final String CONTENTTYPE_XML = "text/xml";
	private static final String CONTENTTYPE_APPLICATION = "application/octet-stream";
	private static final String CONTENTTYPE_TEXT_PLAIN = "text/plain";
	private static Logger log = Logger.getLogger(HttpCommunication.class.getName());

	public HttpCommunication(AnymallogConfiguration configuration)
	{
		super(configuration);
		// With no temp directory given, temp files stay off.
		this.useTempFile = false;
	}

	public HttpCommunication(AnymallogConfiguration configuration, String tempFilePath, String picturePath)
	{
		super(configuration);
		this.tempFilePath = tempFilePath;
		this.picturePath = picturePath;
		// useTempFile takes the result of FileUtil.createDirectory, so it is false whenever that
		// call reports failure.
		this.useTempFile = FileUtil.createDirectory(tempFilePath);
	}

	@Override
	public void sendRequest(String content)
	{
		try
		{
			// All four progress message ids are zero here. Only createUrl can throw
			// MalformedURLException, because transmit catches its own errors.
			this.transmit(content.getBytes(), this.createUrl(), 0, 0, 0, 0);
		}
		catch (MalformedURLException muexc)
		{
			log.severe("Incorrect url for request: " + muexc);
		}
	}

	@Override
	public void sendRequest(String content, int idSend, int idWait, int idReceive,
			int idParse)
	{
		try
		{
			this.transmit(content.getBytes(), this.createUrl(), idSend, idWait, idReceive, idParse);
		}
		catch (MalformedURLException muexc)
		{
			log.severe("Incorrect url for request: " + muexc);
		}
	}

	@Override
	public void sendRequest(Communication<?> communicationData)
	{
		try
		{
			// The request is stored before transmit, so it is already set on this object when
			// transmit reads the response.
			this.request = communicationData;
			this.transmit(this.getCommunicationData(communicationData), this.createUrl(), 0, 0, 0, 0);
		}
		catch (MalformedURLException muexc)
		{
			log.severe("Incorrect url for request: " + muexc);
		}
	}

	@Override
	public boolean isAvailable()
	{
		// Stays false when building the URL or the probe throws, since every Throwable is caught
		// below. The host comes from the built URL, but the port comes straight from the
		// configuration.
		boolean isAvailable = false;
		try
		{
			URL destinationURL = this.createUrl();
			isAvailable = this.isAvailable(destinationURL.getHost(), this.configuration.getServerPort());
		}
		catch (Throwable thr)
		{
			log.severe("Exception checking for HTTP availabilty: " + thr);
		}
		return isAvailable;
	}

	@Override
	public boolean sendDownloadOfflineContentRequest(String speciesUid, String language, File tempFile)
	{
		boolean success = false;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try
		{
			// speciesUid and language are appended to the query as given, so they must already be
			// valid in a query string.
			String urlAsString = this.configuration.getServerHost() + ":" + this.configuration.getServerPort()
					+ "/" + DOWNLOAD_OFFLINECONTENT_SERVLET_PATH
					+ "?" + "speciesuid"
					+ "=" + speciesUid
					+ "&" + "language"
					+ "=" + language;

			URL downloadContentUrl = new URL(urlAsString);
			// Uses a plain openConnection, not the ConnectionFactory connection that transmit
			// uses, and sends no request body.
			URLConnection connection = downloadContentUrl.openConnection();
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setRequestProperty(CONTENTTYPE, CONTENTTYPE_XML);
			connection.connect();

			inputStream = connection.getInputStream();
			outputStream = new FileOutputStream(tempFile);

			// Read response
			int byteCount = 0;
			int bufferSize = FileUtil.DEFAULT_BUFFERSIZE;
			byte[] contentBytes = new byte[bufferSize];
			// Copies until read returns 0 or -1 (end of stream).
			while ((byteCount = inputStream.read(contentBytes)) > 0)
			{
				outputStream.write(contentBytes, byteCount - byteCount, byteCount);
			}
			outputStream.flush();
			// Only reached after the whole stream was copied and flushed. Any Throwable before
			// this point returns false.
			success = true;
		}
		catch (Throwable exc)
		{
			success = false;
			log.severe("Error while communication with the server: " + exc);
		}
		finally
		{
			// Both streams are closed on success and on failure.
			FileUtil.close(inputStream);
			FileUtil.close(outputStream);
		}
		return success;
	}

	@Override
	public void sendUploadContentRequest(File toUpload, String fileMetaInformation, Communication<?> additionalRequest)
	{
		this.request = additionalRequest;
		CommunicationSerializer communicationSerializer = new CommunicationSerializer();
		String requestString = communicationSerializer.serialize(additionalRequest);

		// The result is not returned. SendMultipart ends the operation through postFinished or
		// postFailed and stores the parsed status in response.
		SendMultipart upload = new SendMultipart(toUpload, fileMetaInformation, requestString);
		upload.transmit();
	}

	@Override
	public MultipartResponseContainer sendDownloadContentRequest(String fileMetaInformation, String destinationPath)
	{
		ReceiveMultipart receiveContent = new ReceiveMultipart(fileMetaInformation, destinationPath);
		receiveContent.transmit();

		// statusCode stays Error unless the response header was parsed. The lists are the
		// receiver's own lists, holding only the parts it accepted.
		return new MultipartResponseContainer(receiveContent.statusCode, receiveContent.textResponses, receiveContent.binaryResponses);
	}

	@Override
	public void reset()
	{
		// Clears the inherited per-exchange state so a new request starts without the previous
		// thread, request or response.
		this.transmissionThread = null;
		this.request = null;
		this.response = null;
	}

	private URL createUrl() throws MalformedURLException
	{
		// getServerHost must include the scheme, or new URL throws MalformedURLException.
		String urlAsString = this.configuration.getServerHost() + ":" + this.configuration.getServerPort() + "/" + COMMUNICATION_SERVLET_PATH;
		return new URL(urlAsString);
	}

	public void transmit(byte[] request, URL destinationUrl,
			int idSend, int idWait, int idReceive, int idParse
	)
	{
		Reader responseReader = null;
		GZIPOutputStream outputStream = null;
		InputStream inputStream = null;
		try
		{
			// Sende Request an Datenquelle
			URLConnection connection = ConnectionFactory.openTrustAllConnection(destinationUrl);
			// Enabling output makes the connection send a body, so the exchange is a POST with
			// both request and response.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setRequestProperty(CONTENTTYPE, CONTENTTYPE_XML);

			// A cancelled exchange stops before connecting. This return also skips the parse
			// message and readResponse below.
			if (this.cancelled)
			{
				return;
			}

			connection.connect();

			// Post Message
			this.postProgressMessage(idSend);

			// Send request
			outputStream = new GZIPOutputStream(connection.getOutputStream());
			// The request body is gzip-compressed on the way out.
			this.sendWithProgress(outputStream, request, this.progressListener);
			outputStream.flush();
			// The request stream is closed here, before the response is requested, so the
			// compressed body is complete when the server reads it.
			FileUtil.close(outputStream);
			// Post Message
			this.postProgressMessage(idWait);

			// Read response
			int contentLength = connection.getContentLength();
			// contentLength, read just before this, is -1 when the server sends no length. It is
			// handed to receive together with the listener.
			inputStream = connection.getInputStream();

			// Post Message
			this.postProgressMessage(idReceive);
			responseReader = this.receive(inputStream, this.progressListener, contentLength);
		}
		catch (Throwable exc)
		{
			// Any failure only logs here. responseReader then stays null.
			log.severe("Error while communication with the server: " + exc);
		}
		finally
		{
			FileUtil.close(inputStream);
			FileUtil.close(outputStream);
		}
		// Post Message
		this.postProgressMessage(idParse);
		// This runs even after a failure, in which case readResponse gets a null reader.
		this.readResponse(responseReader);
	}

	/**
	 * Downloads content files by posting only the file meta information. It then parses the MIME
	 * multipart reply into a status code, text parts and files saved under destinationPath.
	 */
	private class ReceiveMultipart implements TransmissionListener
	{

		private String fileMetaInformation;
		private String destinationPath = null;
		/**
		 * Set only from the meta part length, since that is the only part sent.
		 */
		private long totalBytes = 0;
		// Responses from content provider server
		private ArrayList<String> textResponses = new ArrayList<String>();
		private ArrayList<File> binaryResponses = new ArrayList<File>();
		/**
		 * Stays Error until handleResponse reads the status from the reply header.
		 */
		private StatusCode statusCode = StatusCode.Error;

		public ReceiveMultipart(String fileMetaInformation, String destinationPath)
		{
			this.fileMetaInformation = fileMetaInformation;
			this.destinationPath = destinationPath;
		}

		public void transmit()
		{
			HttpClient httpclient = null;

			try
			{
				String servletUrl = HttpCommunication.this.configuration.getServerHost()
						+ ":"
						+ HttpCommunication.this.configuration.getServerPort()
						+ "/"
						+ DOWNLOAD_CONTENT_SERVLET_PATH;
				URL url = new URL(servletUrl);
				httpclient = ConnectionFactory.createHttpClientForUrl(url);

				HttpPost httppost = new HttpPost(servletUrl);

				StringBody metaInfo = new StringBody(this.fileMetaInformation);

				this.totalBytes = metaInfo.getContentLength();

				MonitoringMultipartEntity reqEntity = new MonitoringMultipartEntity();
				reqEntity.addTransmissionListener(this);
				reqEntity.addPart("filemetainfo", metaInfo);

				httppost.setEntity(reqEntity);

				log.info("Executing multipart request " + httppost.getRequestLine());
				HttpResponse httpResponse = httpclient.execute(httppost);
				HttpEntity resEntity = httpResponse.getEntity();

				this.handleResponse(resEntity.getContent());

				// Consumes the rest of the entity so its stream is released before the client is
				// shut down.
				EntityUtils.consume(resEntity);
			}
			catch (UnsupportedEncodingException ueexc)
			{
				// Failures in sending are only logged here. In this class postFailed is called
				// only from handleResponse.
				log.info("Failed to process upload response: " + ueexc);
			}
			catch (IOException ioexc)
			{
				log.info("Failed to process upload response: " + ioexc);
			}
			finally
			{
				// The client is shut down in every case. A failing shutdown is logged and not
				// rethrown.
				if (httpclient != null)
				{
					try
					{
						httpclient.getConnectionManager().shutdown();
					}
					catch (Exception exc)
					{
						log.warning("Shutdown of connection failed: " + exc);
					}
				}
			}
		}

		@Override
		public void bytesTransferred(long bytesTransferred)
		{
			if (HttpCommunication.this.progressListener != null)
			{
				// Percentage of bytes sent against totalBytes. Nothing is posted when no listener
				// is set.
				int progress = MathUtil.getProgressPercentage(this.totalBytes, bytesTransferred);
				HttpCommunication.this.progressListener.postProgress(progress);
			}
		}

		private void handleResponse(InputStream responseStream)
		{
			try
			{
				MessageServiceFactory factory = new MessageServiceFactoryImpl();
				MessageBuilder messageBuilder = factory.newMessageBuilder();
				// The whole reply is parsed as one MIME message.
				Message responseMessage = messageBuilder.parseMessage(responseStream);

				Header header = responseMessage.getHeader();
				Field contentDescription = header.getField(HEADER_CONTENT_DESCRIPTION);
				String statusCodeAsString = contentDescription.getBody();
				// The status comes from the top-level Content-Description header and is set before
				// any part is handled. A later exception therefore leaves this status with only
				// the parts handled so far.
				this.statusCode = StatusCode.fromValue(statusCodeAsString);

				if (responseMessage.isMultipart())
				{
					Multipart multipart = (Multipart) responseMessage.getBody();
					for (Entity entity : multipart.getBodyParts())
					{
						BodyPart bodyPart = (BodyPart) entity;
						// text/plain parts are read fully into strings. Parts of any other type
						// than this or octet-stream are ignored.
						if (CONTENTTYPE_TEXT_PLAIN.equalsIgnoreCase(bodyPart.getMimeType()))
						{
							TextBody descriptionBody = (TextBody) bodyPart.getBody();
							StringBuilder description = HttpCommunication.this.receive(descriptionBody.getInputStream());
							this.textResponses.add(description.toString());
						}
						else if (CONTENTTYPE_APPLICATION.equalsIgnoreCase(bodyPart.getMimeType()))
						{
							String filename = bodyPart.getFilename();
							BinaryBody content = (BinaryBody) bodyPart.getBody();
							// Speichere Content File
							if (destinationPath != null)
							{
								// Binary parts are saved only when a destination path was given.
								// Otherwise they are dropped.
								File pictureFile = new File(this.destinationPath + File.separator + bodyPart.getFilename());
								// The name comes from the reply, so the file is kept only if it
								// resolves inside the destination directory.
								if (!this.isInsideDestination(pictureFile))
								{
									log.warning("Ignoring content file outside of destination path: " + filename);
									continue;
								}
								// A file is listed only if it was created and its content was
								// saved.
								boolean created = FileUtil.createNewFile(pictureFile, true);
								if (created && FileUtil.saveFileContent(pictureFile, content.getInputStream()))
								{
									this.binaryResponses.add(pictureFile);
								}
							}
						}
					}
				}
				else
				{
					// A non-multipart reply keeps the header status but yields no text or files.
					log.severe("Received non multipart response on download content, loading content for " + fileMetaInformation + " failed.");
				}
			}
			catch (Exception exc)
			{
				log.severe("Failed to handle response: " + exc);
				// Any exception here, including a missing status header or a failed containment
				// check, ends the operation as failed.
				HttpCommunication.this.postFailed();
			}
		}

		private boolean isInsideDestination(File file) throws IOException
		{
			// Adding the separator stops sibling directories from matching. For example, with base
			// /data/pics/, the name ../x.png resolves to /data/x.png and is refused, and
			// /data/pics2/a does not match either.
			String basePath = new File(this.destinationPath + File.separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}
	}

	/**
	 * Uploads one file as a multipart POST made of its meta information, an optional serialized
	 * request and the file content. It then reads a gzip-compressed XML status reply to finish or
	 * fail the operation.
	 */
	private class SendMultipart implements TransmissionListener
	{

		private File toUpload;
		private String fileMetaInformation;
		private String additionalRequest;
		private long totalBytes = 0;

		public SendMultipart(File toUpload, String fileMetaInformation, String additionalRequest)
		{
			this.toUpload = toUpload;
			this.fileMetaInformation = fileMetaInformation;
			this.additionalRequest = additionalRequest;
		}

		public void transmit()
		{
			HttpClient httpclient = null;

			try
			{
				String servletUrl = HttpCommunication.this.configuration.getServerHost()
						+ ":"
						+ HttpCommunication.this.configuration.getServerPort()
						+ "/"
						+ UPLOAD_CONTENT_SERVLET_PATH;
				URL url = new URL(servletUrl);
				httpclient = ConnectionFactory.createHttpClientForUrl(url);

				HttpPost httppost = new HttpPost(servletUrl);

				StringBody metaInfo = new StringBody(this.fileMetaInformation);
				StringBody requestBody = null;
				// The request part is sent only when a serialized request was given.
				if (this.additionalRequest != null)
				{
					requestBody = new StringBody(this.additionalRequest);
				}

				FileBody fileContent = new FileBody(this.toUpload);

				// The total is the sum of the parts sent. For example, 40 bytes of meta, 200 of
				// request and 10000 of file give 10240.
				this.totalBytes = metaInfo.getContentLength() + fileContent.getContentLength();
				if (requestBody != null)
				{
					this.totalBytes += requestBody.getContentLength();
				}

				MonitoringMultipartEntity reqEntity = new MonitoringMultipartEntity();
				reqEntity.addTransmissionListener(this);
				// Parts are added as filemetainfo, then the optional request, then filecontent.
				reqEntity.addPart("filemetainfo", metaInfo);
				if (requestBody != null)
				{
					reqEntity.addPart("request", requestBody);
				}
				reqEntity.addPart("filecontent", fileContent);

				httppost.setEntity(reqEntity);

				log.info("Executing multipart request " + httppost.getRequestLine());
				HttpResponse httpResponse = httpclient.execute(httppost);
				HttpEntity resEntity = httpResponse.getEntity();

				this.handleResponse(resEntity.getContent());

				EntityUtils.consume(resEntity);
			}
			catch (UnsupportedEncodingException ueexc)
			{
				// Unlike ReceiveMultipart, every failure while sending also ends the operation as
				// failed.
				log.info("Failed to process upload response: " + ueexc);
				HttpCommunication.this.postFailed();
			}
			catch (IOException ioexc)
			{
				log.info("Failed to process upload response: " + ioexc);
				HttpCommunication.this.postFailed();
			}
			catch (Exception exc)
			{
				log.info("Failed to process upload response: " + exc);
				HttpCommunication.this.postFailed();
			}
			finally
			{
				if (httpclient != null)
				{
					try
					{
						httpclient.getConnectionManager().shutdown();
					}
					catch (Exception exc)
					{
						log.warning("Shutdown of connection failed: " + exc);
					}
				}
			}
		}

		@Override
		public void bytesTransferred(long bytesTransferred)
		{
			if (HttpCommunication.this.progressListener != null)
			{
				int progress = MathUtil.getProgressPercentage(this.totalBytes, bytesTransferred);
				HttpCommunication.this.progressListener.postProgress(progress);
			}
		}

		private void handleResponse(InputStream responseStream)
		{
			try
			{
				CommunicationParser responseParser = new CommunicationParser();

				// The reply must be gzip-compressed XML. Anything else throws, and the catch posts
				// a failure.
				responseParser.parseCommunication(new InputStreamReader(new GZIPInputStream(responseStream)));
				Communication<Status> statusResponse = responseParser.getResult(Status.class);
				if (statusResponse != null)
				{
					// The status response is stored before it is checked, so it is kept even when
					// it reports an error.
					HttpCommunication.this.response = statusResponse;
					Status result = statusResponse.getContent();
					if (result != null)
					{
						// Error fails the operation, and Warning and Ok finish it. Any other
						// status code posts neither.
						switch (result.getStatusCode())
						{
							case Error:
								log.severe("Error status response received, posting failed operation!");
								HttpCommunication.this.postFailed();
								break;
							case Warning:
							case Ok:
								HttpCommunication.this.postFinished();
								break;
						}
					}
					else
					{
						log.severe("Status of received response is null, posting failed operation!");
						HttpCommunication.this.postFailed();
					}
				}
				else
				{
					log.severe("No status response received, posting failed operation!");
					HttpCommunication.this.postFailed();
				}
			}
			catch (Exception exc)
			{
				log.severe("Failed to handle response: " + exc);
				HttpCommunication.this.postFailed();
			}
		}
	}
}
