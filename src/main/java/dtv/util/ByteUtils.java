package dtv.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;

/**
 * Byte helpers.
 */
public final class ByteUtils {
  private ByteUtils() {
  }

  /** @return all bytes of the stream */
  public static byte[] getBytes(InputStream argStream) throws IOException {
    return IOUtils.toByteArray(argStream);
  }

  /** @return the 4 bytes of the int, high byte first */
  public static byte[] toByteArray(int argValue) {
    return ByteBuffer.allocate(4).putInt(argValue).array();
  }

  /** @return the int held in 4 bytes from the offset, high byte first */
  public static int toInt(byte[] argBytes, int argOffset) {
    return ByteBuffer.wrap(argBytes, argOffset, 4).getInt();
  }
}
