/*
 * Converts between bytes and standard Base64 text with the JDK codec; decoding invalid text throws
 * IllegalArgumentException.
 */
package dtv.util;

/**
 * Standard Base64 encoding.
 */
public final class Base64 {
  private Base64() {
  }

  public static String byteArrayToBase64(byte[] argBytes) {
    return java.util.Base64.getEncoder().encodeToString(argBytes);
  }

  public static byte[] base64ToByteArray(String argText) {
    return java.util.Base64.getDecoder().decode(argText);
  }
}
