/*
 * Acts as a decrypter whose setup failed: it keeps the failure's cause and decrypts nothing.
 */
package dtv.util.crypto;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class DtvNonDecrypter extends AbstractDtvDecrypter {
  private final Throwable _cause;

  DtvNonDecrypter(String argCipher, Throwable argCause) {
    super(argCipher);
    _cause = argCause;
  }

  @Override
  public byte[] decrypt(byte[] argEncrypted, int argStart, int argLen) throws BadPaddingException,
      IllegalBlockSizeException, IllegalStateException, SecretKeyCipherStoreException {
    // Every call throws, whatever the input, and carries the stored setup cause.
    throw new WeakEncryptionSetupException("unable to decrypt", _cause);
  }
}
