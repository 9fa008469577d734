package dtv.util.crypto;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Decrypts with a named cipher.
 */
public interface IDtvDecrypter {
  byte[] decrypt(byte[] encrypted, int start, int len) throws BadPaddingException,
      IllegalBlockSizeException, IllegalStateException, SecretKeyCipherStoreException;

  /**
   * @return the plain text of a value that carries the {@code >>>} header (version 3 and failover ciphers), any
   *         other value as it is: headerless values of version 1 and 2 files come back unchanged
   */
  String decryptIfEncrypted(String argValue);
}
