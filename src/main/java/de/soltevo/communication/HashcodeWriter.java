package de.soltevo.communication;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * {@link Writer}-implementation. Will calculate a digest of the received content for later validation.
 */
public class HashcodeWriter extends Writer {

	/**
	 * Base writer
	 */
	private Writer baseWriter = null;

	/**
	 * Message-digest
	 */
	private MessageDigest digest = null;

	/**
	 * Charset used to encode strings / characters
	 */
	private Charset charsetEncoder = Charset.forName("UTF8");

	/**
	 * C'tor
	 * 
	 * @param baseWriter
	 *          {@link Writer}-object to use for the write operations.
	 * @param hashAlgorithm
	 *          Name of the algorithm to use for the Digest calculation
	 * @throws NoSuchAlgorithmException
	 *           Will be thrown in case no such algorithm is supported.
	 */
	public HashcodeWriter(Writer baseWriter, String hashAlgorithm) throws NoSuchAlgorithmException {
		super();
		this.baseWriter = baseWriter;
		digest = MessageDigest.getInstance(hashAlgorithm);
	}

	@Override
	public void close() throws IOException {
		baseWriter.close();
	}

	@Override
	public void flush() throws IOException {
		baseWriter.flush();
	}

	@Override
	public void write(char[] buffer, int offset, int count) throws IOException {
		// The digest is fed the UTF-8 bytes of exactly the characters passed on to the base
		// writer, so the hash covers the text as UTF-8. The digest is updated before the base
		// write, so if that write throws, the characters are already counted in the hash.
		ByteBuffer byteBuffer = charsetEncoder.encode(String.valueOf(buffer, offset, count));
		digest.update(byteBuffer);
		baseWriter.write(buffer, offset, count);
	}

	@Override
	public Writer append(char c) throws IOException {
		// Each call is encoded on its own. A surrogate pair split across two calls is encoded as
		// replacement bytes, not as the real character.
		ByteBuffer byteBuffer = charsetEncoder.encode(String.valueOf(c));
		digest.update(byteBuffer);
		return baseWriter.append(c);
	}

	@Override
	public Writer append(CharSequence csq) throws IOException {
		ByteBuffer byteBuffer = charsetEncoder.encode(csq.toString());
		digest.update(byteBuffer);
		return baseWriter.append(csq);
	}

	@Override
	public Writer append(CharSequence csq, int start, int end) throws IOException {
		// Hashes only the start..end range, matching what the base append writes. A null csq
		// throws NullPointerException before anything is written.
		ByteBuffer byteBuffer = charsetEncoder.encode(csq.toString().substring(start, end));
		digest.update(byteBuffer);
		return baseWriter.append(csq, start, end);
	}

	@Override
	public void write(char[] buffer) throws IOException {
		ByteBuffer byteBuffer = charsetEncoder.encode(String.valueOf(buffer));
		digest.update(byteBuffer);
		baseWriter.write(buffer);
	}

	@Override
	public void write(int character) throws IOException {
		// Only the low 16 bits of the int are kept as a char, which is the same part the base
		// writer uses.
		ByteBuffer byteBuffer = charsetEncoder.encode(String.valueOf((char) character));
		digest.update(byteBuffer);
		baseWriter.write(character);
	}

	@Override
	public void write(String string) throws IOException {
		ByteBuffer byteBuffer = charsetEncoder.encode(string);
		digest.update(byteBuffer);
		baseWriter.write(string);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		// substring takes an end index, so off + len is needed here. For example, off 2 and len 3
		// hashes characters 2 to 4.
		ByteBuffer byteBuffer = charsetEncoder.encode(str.substring(off, off + len));
		digest.update(byteBuffer);
		baseWriter.write(str, off, len);
	}
}
