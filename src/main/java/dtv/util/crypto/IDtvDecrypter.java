package dtv.util.crypto;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Decrypts with a named cipher.
 */
public interface IDtvDecrypter {
  byte[] decrypt(byte[] encrypted, int start, int len) throws BadPaddingException,
      IllegalBlockSizeException, IllegalStateException, SecretKeyCipherStoreException;

  /** @return the plain text of a value made by {@link IDtvEncrypter#encrypt(String)}, any other value as it is */
  String decryptIfEncrypted(String argValue);
}
