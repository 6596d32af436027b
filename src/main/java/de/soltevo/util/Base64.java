package de.soltevo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 coding of binary content (pictures, files) carried as text in XML documents. The coding
 * itself is done by {@link java.util.Base64}.
 */
public class Base64 {

	/**
	 * Encodes the given bytes as one line of Base64 text, without line breaks.
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodes Base64 text. Line breaks and other whitespace in the text are skipped.
	 *
	 * @throws IOException If the text is not valid Base64.
	 */
	public static byte[] decode(String encoded) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(encoded);
		} catch (IllegalArgumentException iaexc) {
			throw new IOException("Invalid Base64 content: " + iaexc.getMessage(), iaexc);
		}
	}

	/**
	 * Decodes Base64 text and writes the bytes to the given file, replacing its content.
	 *
	 * @throws IOException If the text is not valid Base64 or the file cannot be written.
	 */
	public static void decodeToFile(String encoded, String pathToFile) throws IOException {
		final byte[] content = decode(encoded);
		OutputStream output = new FileOutputStream(pathToFile);
		try {
			output.write(content);
		} finally {
			output.close();
		}
	}
}
