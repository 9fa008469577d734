package dtv.util.crypto;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Encrypts with a named cipher.
 */
public interface IDtvEncrypter {
  byte[] encrypt(byte[] argPlainText) throws BadPaddingException, IllegalBlockSizeException,
      IllegalStateException, SecretKeyCipherStoreException;

  /** @return the Base64 text of the encrypted UTF-8 bytes, or null */
  String encrypt(String argPlainText);

  String encryptToString(byte[] argPlainText);

  CipherHealth getCipherHealth();

  String getCipherName();
}
