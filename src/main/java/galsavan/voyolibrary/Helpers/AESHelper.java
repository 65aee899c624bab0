/*
 * Provides static byte helpers: AES encryption keyed from a seeded SHA1PRNG generator, hex
 * encoding and decoding, random bytes, byte-wise XOR and a one-byte XOR checksum. encrypt and
 * decrypt chain deriveKey, the raw cipher call and the hex conversion, so ciphertext travels as an
 * upper-case hex string.
 */
package galsavan.voyolibrary.Helpers;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

  /**
   * The seed is raw bytes here but a String in decrypt, which turns it into bytes with getBytes;
   * decrypt takes the hex string this returns.
   */
  public static String encrypt(byte[] seed, String cleartext) throws Exception {
    byte[] rawKey = deriveKey(seed);
    byte[] result = encryptRaw(rawKey, cleartext.getBytes());
    return toHex(result);
  }

  public static String decrypt(String seed, String encrypted) throws Exception {
    byte[] rawKey = deriveKey(seed.getBytes());
    byte[] enc = toByte(encrypted);
    byte[] result = decryptRaw(rawKey, enc);
    return new String(result);
  }

  /**
   * Draws a 128-bit key from a SHA1PRNG generator seeded with the given bytes; decrypt recovers
   * the text only when it derives the same key that encrypt used.
   */
  public static byte[] deriveKey(byte[] seed) throws Exception {
    KeyGenerator kgen = KeyGenerator.getInstance("AES");
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    sr.setSeed(seed);
    kgen.init(128,sr);
    SecretKey skey = kgen.generateKey();
    return skey.getEncoded();
  }

  public static byte[] getRandom(int numbBytes) throws Exception {
    SecureRandom sr = new SecureRandom();
    byte[] bytes = new byte[numbBytes];
    sr.nextBytes(bytes);
    return bytes;
  }

  public static byte[] encryptRaw(byte[] raw, byte[] clear) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    return cipher.doFinal(clear);
  }

  public static byte[] decryptRaw(byte[] raw, byte[] encrypted) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    return cipher.doFinal(encrypted);
  }

  public static String toHex(String txt) {
    return toHex(txt.getBytes());
  }

  public static String fromHex(String hex) {
    return new String(toByte(hex));
  }

  /**
   * Reads two hex digits per byte, so an odd trailing character is ignored: "FF01" gives 255 then
   * 1, and byteValue turns 255 into -1. A non-hex pair throws NumberFormatException.
   */
  public static byte[] toByte(String hexString) {
    int len = hexString.length() / 2;
    byte[] result = new byte[len];
    for (int i = 0; i < len; i++)
      result[i] =
          Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
    return result;
  }

  public static String toHex(byte[] buf) {
    if (buf == null) return "";
    StringBuffer result = new StringBuffer(2 * buf.length);
    for (int i = 0; i < buf.length; i++) {
      appendHexByte(result, buf[i]);
    }
    return result.toString();
  }

  public static void appendHexByte(StringBuffer result, byte b) {
    // The shift keeps the sign, so the 0xf mask is needed: for b = -1, b >> 4 is -1, and masking
    // gives 15, the digit F.
    result.append("0123456789ABCDEF".charAt((b >> 4) & 0xf))
        .append("0123456789ABCDEF".charAt(b & 0xf));
  }

  public static byte[] xor(byte[] one, byte[] two) {
    // Only the shorter length is combined; the extra bytes of the longer array are dropped.
    byte[] result = new byte[Math.min(one.length, two.length)];
    for (int i=0; i < result.length; i++) {
      result[i] = (byte) ((one[i] ^ two[i]) & 0xFF);
    }
    return result;
  }

  /**
   * This function will find the checksum of any bytes.
   */
  public static byte calc_checksum (byte[] bytes) {
    byte output = 0;
    for (byte oneByte : bytes) {
      output = (byte) (output ^ oneByte);
    }
    return output;
  }

  /**
   * This function will return true
   * if a byte array's checksum is good
   */
  public static Boolean checksum_good (byte[] _message) {
    // A message that ends with its own checksum XORs to zero: {0x12, 0x34, 0x26} passes because
    // 0x12 ^ 0x34 is 0x26. An empty array also passes.
    byte output = calc_checksum(_message);
    if (output == (byte) 0x00) {
      return true;
    } else {
      return false;
    }
  }

}
