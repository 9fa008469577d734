/*
 * Decrypts Base64 values that carry the encrypted-data signature and passes all others through;
 * subclasses supply the byte-level decrypt.
 */
package dtv.util.crypto;

import dtv.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decrypts the values that {@link DtvEncrypter} makes.
 */
public abstract class AbstractDtvDecrypter implements IDtvDecrypter {
  /** Base64 of the ">>>" signature that starts encrypted data. */
  private static final String ENCRYPTED_PREFIX = "Pj4+";

  private final String _cipherName;

  protected AbstractDtvDecrypter(String argCipherName) {
    _cipherName = argCipherName;
  }

  @Override
  public String decryptIfEncrypted(String argValue) {
    // Null and unsigned values come back as they are, so plain settings can be read through the
    // same call.
    if (argValue == null || !argValue.startsWith(ENCRYPTED_PREFIX)) {
      return argValue;
    }
    try {
      byte[] encrypted = Base64.base64ToByteArray(argValue);
      return new String(decrypt(encrypted, 0, encrypted.length), StandardCharsets.UTF_8);
    } catch (Exception ex) {
      // Bad Base64 or a failed decrypt becomes an unchecked exception naming the cipher.
      throw new IllegalStateException("unable to decrypt with cipher " + _cipherName, ex);
    }
  }
}
