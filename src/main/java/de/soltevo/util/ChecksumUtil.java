/*
 * Computes MD5, SHA-1 or SHA-256 digests of streams or files and renders them as uppercase hex.
 * getChecksumAsString opens the file, createChecksum reads the stream to its end and closes it,
 * and getHexString formats the bytes. Failures are logged at SEVERE and reported as a null result
 * instead of being thrown.
 */
package de.soltevo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.logging.Logger;

public class ChecksumUtil {

  private static Logger log = Logger.getLogger(ChecksumUtil.class.getName());

  private static final byte[] HEX_CHAR_TABLE = {
      (byte) '0', (byte) '1', (byte) '2', (byte) '3',
      (byte) '4', (byte) '5', (byte) '6', (byte) '7',
      (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
      (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'
  };
  
  /**
   * Each constant carries the algorithm name passed to MessageDigest.getInstance.
   */
  public static enum DigestName {
	  MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256");
	  private String digestame = null;
	  
	  private DigestName(String digestName) {
		  this.digestame = digestName;
	  }
	  
	  public String getDigestName() {
		  return this.digestame;
	  }
  }



  /**
   * Each byte becomes two characters, high nibble first, so 0x3C becomes "3C" and an empty array
   * gives "". A null argument throws inside the try, is logged, and returns null.
   */
  public static String getHexString(byte[] rawBytes) {
    String toReturn = null;
    try {
      byte[] hex = new byte[2 * rawBytes.length];
      int index = 0;

      for (byte current : rawBytes) {
        // Masking with 0xFF stops a negative byte from sign-extending. Without it, 0xF0 would
        // shift to a negative index instead of 15.
        int value = current & 0xFF;
        hex[index++] = HEX_CHAR_TABLE[value >>> 4];
        hex[index++] = HEX_CHAR_TABLE[value & 0xF];
      }
      toReturn = new String(hex, "UTF-8");
    }
    catch (Throwable thr) {
      log.severe("transforming byte to hex failed: " + thr);
    }
    return toReturn;
  }

  /**
   * Reads in chunks of up to 65535 bytes until read returns −1, so the stream is consumed fully.
   * Any failure, including an unknown algorithm or an IOException, is logged and yields null. The
   * stream is handed to FileUtil.close in every case, so callers must not reuse it.
   */
  public static byte[] createChecksum(InputStream input, DigestName digest) {
    byte[] toReturn = null;
    try {
      try {
        byte[] buffer = new byte[65535];
        MessageDigest checksum = MessageDigest.getInstance(digest.getDigestName());
        int bytesRead;

          while ((bytesRead = input.read(buffer)) != -1) {
              checksum.update(buffer, 0, bytesRead);
          }

        toReturn = checksum.digest();
      }
      catch (Throwable thr) {
        log.severe("Create checksum failed: " + thr);
      }
    }
    finally {
    	FileUtil.close(input);
    }
    return toReturn;
  }
  
  /**
   * Returns a checksum for the given {@link File}, computed with the given digest.
   * 
   * @param file The file
   * @param digest The digest algorithm to use
   * @return The checksum as hex string or null if an error occurred.
   */
  public static String getChecksumAsString(File file, DigestName digest) {
    String result = null;
    try {
      // A missing or unreadable file throws FileNotFoundException here and is caught below. If
      // createChecksum returns null, getHexString receives null and the result is null too.
      byte[] bytes = ChecksumUtil.createChecksum(new FileInputStream(file), digest);
      result = ChecksumUtil.getHexString(bytes);
    }
    catch (IOException ioexc) {
      log.severe("Failed to create MD5 checksum from file "+ioexc);
    }
    return result;
  }

}
