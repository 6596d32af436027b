/*
 * Tests HttpCommunication's multipart upload and download against an HttpServer on the loopback
 * address. The server stores each request body in received and answers with whatever bytes answer
 * holds. The configuration is a dynamic proxy: getServerHost returns the server's http address,
 * and every other method returns its port. A progress listener records percentages in progress and
 * the final CommunicationMessage in result. Each test sets answer before calling the client,
 * because the handler reads it anew for every request.
 */
package org.gallalio.anymallog.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.gallalio.anymallog.config.AnymallogConfiguration;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.StatusCode;
import org.gallalio.anymallog.data.Type;
import org.gallalio.anymallog.enums.CommunicationMessage;
import org.gallalio.anymallog.enums.CommunicationType;
import org.gallalio.anymallog.interfaces.CommunicationProgressListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Multipart upload and download of HttpCommunication against a portal stand-in on the loopback interface.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCommunicationTest {
	/**
	 * A fresh folder for each test holds the uploaded file and the download destination.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Sent as the body of every response; its length also becomes the Content-Length, so it must
	 * be set before a request is made.
	 */
	private byte[] answer;
	/**
	 * Decoded as ISO-8859-1, which maps each byte to one char, so the binary file part cannot
	 * disturb the search for part names and markers.
	 */
	private String received;
	private final ArrayList<Integer> progress = new ArrayList<Integer>();
	private CommunicationMessage result;
	private HttpCommunication communication;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which the proxy reads back through
		// getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/anymallog/", exchange -> {
			received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// Every method except getServerHost answers with the port as an Integer. The client can
		// therefore only use this configuration for the host and the port.
		AnymallogConfiguration configuration = (AnymallogConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AnymallogConfiguration.class }, (proxy, method, args) -> "getServerHost".equals(method.getName())
						? "http://" + server.getAddress().getHostString() : server.getAddress().getPort());
		communication = new HttpCommunication(configuration);
		communication.addProgressListener(new CommunicationProgressListener() {
			public void postProgress(int percent) {
				progress.add(percent);
			}

			// The byte-count overload and postMessage are not needed by these tests and stay
			// empty.
			public void postProgress(int writtenBytes, int totalAmount) {
			}

			public void postMessage(int message) {
			}

			// Holds the last final message; upload returns whatever is stored here after the
			// request.
			public void postOperationFinished(CommunicationMessage message) {
				result = message;
			}
		});
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Sets the answer to a gzipped status_response whose statuscode is the given text, then
	 * uploads a 5000-byte file of zeros with an empty sighting list. It returns the message the
	 * listener last stored in result.
	 */
	private CommunicationMessage upload(String statusCode) throws Exception {
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		// Closing the GZIPOutputStream writes the gzip trailer, so the bytes must be taken only
		// after this block ends.
		try (OutputStream out = new GZIPOutputStream(gzipped)) {
			out.write(("<communication id=\"portal\" version=\"1.0\" client=\"server\"><type>status_response</type><status statuscode=\""
					+ statusCode + "\"/></communication>").getBytes(StandardCharsets.UTF_8));
		}
		answer = gzipped.toByteArray();
		File photo = folder.newFile();
		Files.write(photo.toPath(), new byte[5000]);
		communication.sendUploadContentRequest(photo, "<fileinfo species=\"2435099\"/>", new Communication<ArrayList<Sighting>>("client",
				"1.0", "android", new Type(CommunicationType.UploadRequest), ContentType.Sighting, new ArrayList<Sighting>()));
		return result;
	}

	@Test
	public void uploadSendsAllPartsReportsProgressAndEndsAsTheStatusSays() throws Exception {
		// The statuscode "ok" ends the upload as Complete.
		assertEquals(CommunicationMessage.Complete, upload("ok"));
		// The request must carry all three multipart parts, each named in its Content-Disposition.
		for (String part : new String[] { "filemetainfo", "request", "filecontent" }) {
			assertTrue(part, received.contains("name=\"" + part + "\""));
		}
		assertTrue(received.contains("upload_request"));
		// Progress must end at 100 and never go down from one report to the next.
		assertEquals(100, (int) progress.get(progress.size() - 1));
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.get(i - 1) <= progress.get(i));
		}
		// The statuscode "error" ends the upload as TranmissionError, even though the HTTP status
		// is still 200.
		assertEquals(CommunicationMessage.TranmissionError, upload("error"));

		// a server that cannot be reached ends the upload as failed too
		server.stop(0);
		// Cleared so that the check below can only pass on a message set by this failing upload,
		// not one left over from the previous call.
		result = null;
		assertEquals(CommunicationMessage.TranmissionError, upload("ok"));
	}

	@Test
	public void downloadStoresThePictureAndRefusesNamesOutsideTheDestination() throws Exception {
		// A multipart/mixed answer with boundary b1 and Content-Description ok, holding a text
		// part and two attachments. The second attachment's filename starts with ../ and so points
		// out of the destination folder.
		answer = ("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\nContent-Description: ok\r\n\r\n"
				+ "--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n<fileinfo species=\"2435099\"/>\r\n"
				+ "--b1\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"2435099.png\"\r\n\r\nPNG\r\n"
				+ "--b1\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"../evil.png\"\r\n\r\nBAD\r\n"
				+ "--b1--\r\n").getBytes(StandardCharsets.US_ASCII);
		File destination = folder.newFolder("pictures");
		// Sends the request and parses the answer, writing the attachments under the destination
		// path.
		MultipartResponseContainer response = communication.sendDownloadContentRequest("<fileinfo species=\"2435099\"/>", destination.getPath());

		assertTrue(received.contains("name=\"filemetainfo\""));
		assertEquals(StatusCode.Ok, response.getStatusCode());
		assertEquals("[<fileinfo species=\"2435099\"/>]", response.getTextResponses().toString());
		File picture = new File(destination, "2435099.png");
		// Only the picture appears among the binary responses; the attachment with the ../ name is
		// not listed.
		assertEquals("[" + picture + "]", response.getBinaryResponses().toString());
		assertEquals("PNG", new String(Files.readAllBytes(picture.toPath()), StandardCharsets.US_ASCII));
		// Nothing was written one level above the destination, in the temporary folder's root.
		assertFalse(new File(folder.getRoot(), "evil.png").exists());
	}
}
