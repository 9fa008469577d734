package dtv.util.crypto;

import javax.crypto.Cipher;

/**
 * Whether a cipher encrypts or decrypts.
 */
public enum DtvCipherMode {
  ENCRYPT(Cipher.ENCRYPT_MODE), DECRYPT(Cipher.DECRYPT_MODE);

  private final int _mode;

  DtvCipherMode(int argMode) {
    _mode = argMode;
  }

  /** @return the {@link Cipher} mode */
  public int toInt() {
    return _mode;
  }
}
