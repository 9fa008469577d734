/*
 * Runs one complete encrypt or decrypt pass over a whole byte array or a slice of it, and reports
 * the state of the cipher in use.
 */
package dtv.util.crypto;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * A set of ciphers that encrypts or decrypts.
 */
public interface IDtvCipherSet {
  byte[] doFinal(byte[] bytes) throws IllegalStateException, IllegalBlockSizeException,
      BadPaddingException, SecretKeyCipherStoreException;

  byte[] doFinal(byte[] bytes, int start, int length) throws IllegalStateException,
      IllegalBlockSizeException, BadPaddingException, SecretKeyCipherStoreException;

  CipherHealth getCipherHealth();
}
