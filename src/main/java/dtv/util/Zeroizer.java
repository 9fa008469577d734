package dtv.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;

/**
 * Helper class that can be used to wipe out objects.
 *
 */
public class Zeroizer {

  /**
   * Zeroizes the content of a byte array.
   *
   * @param argTarget The byte array to zeroize.
   */
  public static void zeroize(byte[] argTarget) {
    Arrays.fill(argTarget, (byte) 0);
  }

  /**
   * Zeroizes the content of a ByteBuffer.
   *
   * @param argTarget The ByteBuffer to zeroize.
   */
  public static void zeroize(ByteBuffer argTarget) {
    if (!argTarget.isReadOnly()) {
      byte[] empty = new byte[argTarget.limit()];
      argTarget.rewind();
      argTarget.put(empty);
    }
  }

  /**
   * Zeroizes the content of a char array.
   *
   * @param argTarget The char array to zeroize.
   */
  public static void zeroize(char[] argTarget) {
    Arrays.fill(argTarget, '\u0000');
  }

  /**
   * Zeroizes the content of a CharBuffer.
   *
   * @param argTarget The CharBuffer to zeroize.
   */
  public static void zeroize(CharBuffer argTarget) {
    if (!argTarget.isReadOnly()) {
      char[] empty = new char[argTarget.limit()];
      argTarget.rewind();
      argTarget.put(empty);
    }
  }

  /**
   * Zeroizes the content of a StringBuffer.
   *
   * @param argTarget The StringBuffer to zeroize.
   */
  public static void zeroize(StringBuffer argTarget) {
    for (int i = 0; i < argTarget.length(); i++) { //Length of string buffer stays same.
      argTarget.setCharAt(i, '\u0000');
    }
  }

  /**
   * Zeroizes the content of a StringBuilder.
   *
   * @param argTarget The StringBuilder to zeroize.
   */
  public static void zeroize(StringBuilder argTarget) {
    for (int i = 0; i < argTarget.length(); i++) {
      argTarget.setCharAt(i, '\u0000');
    }
  }
}
