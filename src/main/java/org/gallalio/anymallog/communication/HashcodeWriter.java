package org.gallalio.anymallog.communication;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wraps another Writer and feeds the UTF-8 bytes of every character written or appended into a
 * MessageDigest. It then forwards the same characters unchanged. Each call encodes only its own
 * characters, so a surrogate pair split across two calls is hashed as replacement bytes rather
 * than as the pair.
 */
public class HashcodeWriter extends Writer
{
   private Writer baseWriter = null;

   private MessageDigest digest = null;

   /**
    * Holds the charset that turns each written chunk into the bytes that are hashed.
    */
   private Charset charsetEncoder = Charset.forName("UTF8");

   public HashcodeWriter(Writer baseWriter, String algorithm) throws NoSuchAlgorithmException
   {
      this.baseWriter = baseWriter;
      digest = MessageDigest.getInstance(algorithm);
   }

   /**
    * @return the hash of everything written so far; the digest starts anew after this call.
    */
   public byte[] getHashcode()
   {
      return digest.digest();
   }

   @Override
   public void close() throws IOException
   {
      // Closing does not reset the digest, so getHashcode still returns the hash after close.
      baseWriter.close();
   }

   @Override
   public void flush() throws IOException
   {
      baseWriter.flush();
   }

   @Override
   public void write(char[] buffer, int offset, int length) throws IOException
   {
      // The digest is updated before the base write, so if the base writer throws, the hash
      // already covers these characters.
      ByteBuffer byteBuffer = charsetEncoder.encode(String.valueOf(buffer, offset, length));
      digest.update(byteBuffer);
      baseWriter.write(buffer, offset, length);
   }

   @Override
   public Writer append(char c) throws IOException
   {
      ByteBuffer byteBuffer = charsetEncoder.encode(String.valueOf(c));
      digest.update(byteBuffer);
      baseWriter.append(c);
      return this;
   }

   @Override
   public Writer append(CharSequence csq) throws IOException
   {
      ByteBuffer byteBuffer = charsetEncoder.encode(csq.toString());
      digest.update(byteBuffer);      
      baseWriter.append(csq);
      return this;
   }

   @Override
   public Writer append(CharSequence csq, int start, int end) throws IOException
   {
      // An out-of-range start or end makes substring throw before anything is hashed or forwarded.
      ByteBuffer byteBuffer = charsetEncoder.encode(csq.toString().substring(start, end));
      digest.update(byteBuffer);      
      baseWriter.append(csq, start, end);
      return this;
   }

   @Override
   public void write(char[] buffer) throws IOException
   {
      ByteBuffer byteBuffer = charsetEncoder.encode(String.valueOf(buffer));
      digest.update(byteBuffer);      
      baseWriter.write(buffer);
   }

   @Override
   public void write(int character) throws IOException
   {
      // The cast keeps the low 16 bits. For example, 0x10041 becomes 'A', the same character that
      // Writer.write(int) emits.
      ByteBuffer byteBuffer = charsetEncoder.encode(String.valueOf((char) character));
      digest.update(byteBuffer);      
      baseWriter.write(character);
   }

   @Override
   public void write(String string) throws IOException
   {
      ByteBuffer byteBuffer = charsetEncoder.encode(string);
      digest.update(byteBuffer);      
      baseWriter.write(string);
   }

   @Override
   public void write(String string, int offset, int length) throws IOException
   {
      // The substring end is offset plus length. For example, offset 2 and length 3 hash
      // characters 2 to 4.
      ByteBuffer byteBuffer = charsetEncoder.encode(string.substring(offset, offset + length));
      digest.update(byteBuffer);      
      baseWriter.write(string, offset, length);
   }
}
