/*
 * Holds encrypted bytes together with the name of the cipher that decrypts them, and serializes
 * both in a custom layout. The layout is a version byte, then the cipher name as a length-prefixed
 * UTF-8 string, then the length-prefixed bytes, with a length of -1 standing for null in both.
 */
package dtv.util.crypto;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;

public class SerialLockBox implements Serializable {

  private static final long serialVersionUID = 680122066400036501L;
  private static final byte VERSION = 0;
  private static final Charset ENCODING = StandardCharsets.UTF_8;

  protected static String readString(ObjectInputStream in) throws IOException {
    int size = in.readInt();
    // The -1 that writeString writes for null reads back as null, and so does any other negative
    // length.
    if (size < 0) {
      return null;
    }
    byte[] buf = new byte[size];

    in.readFully(buf);
    return new String(buf, ENCODING);
  }

  protected static void writeString(ObjectOutputStream out, String argString) throws IOException {
    if (argString == null) {
      out.writeInt(-1);
    } else {
      byte[] buf = argString.getBytes(ENCODING);
      out.writeInt(buf.length);
      out.write(buf);
    }
  }

  private byte[] encryptedBytes_ = new byte[0];

  private String cipherName_ = null;

  /**
   * Constructor.
   */
  public SerialLockBox(byte[] argEncryptedBytes, String argCipherName) {
    encryptedBytes_ = argEncryptedBytes;
    cipherName_ = argCipherName;
  }

  /**
   * Gets the byte array representation of this lock box. The elements in the array are the byte
   * representation of the encryption.
   */
  public byte[] getBytes() {
    return encryptedBytes_;
  }

  /**
   * Gets the cipher name needed to de-crypt this lock box.
   */
  public String getCipherName() {
    return cipherName_;
  }

  private void readObject(ObjectInputStream in) throws IOException {
    byte version = in.readByte();
    if (version != VERSION) {
      // A mismatched version is only logged, and reading carries on with the same layout.
      LogManager.getLogger(getClass()).warn("expected version=" + VERSION + ", actual=" + version);
    }
    cipherName_ = readString(in);

    int size = in.readInt();
    // On -1 nothing is assigned, and because deserialization skips this class's field initializers
    // the field stays null.
    if (size > -1) {
      byte[] buf = new byte[size];
      in.readFully(buf);
      encryptedBytes_ = buf;
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeByte(VERSION);
    writeString(out, cipherName_);

    byte[] buf = encryptedBytes_;
    // Writing null as -1 with no bytes lets readObject tell null apart from an empty array.
    if (buf == null) {
      out.writeInt(-1);
    } else {
      out.writeInt(buf.length);
      out.write(buf);
    }
  }
}
