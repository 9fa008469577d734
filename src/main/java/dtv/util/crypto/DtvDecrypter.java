package dtv.util.crypto;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import dtv.util.CompositeObject;

import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Implementation of symmetric cipher decryption.
 */
public final class DtvDecrypter extends AbstractDtvDecrypter {
  /* instances are cached per customer id, key store and cipher name */
  private static final LoadingCache<CompositeObject.ThreePiece<String, String, String>, IDtvDecrypter> INSTANCES = CacheBuilder
      .newBuilder().weakValues().build(
          new CacheLoader<CompositeObject.ThreePiece<String, String, String>, IDtvDecrypter>() {
            @Override
            public IDtvDecrypter load(CompositeObject.ThreePiece<String, String, String> key) {
              try {
                // The key parts are passed in order: customer id, key store path, cipher name. The
                // String key-store constructor is used even for instances created from a
                // directory.
                return new DtvDecrypter(key.a(), key.b(), key.c());
              } catch (WeakEncryptionSetupException ex) {
                // A weak setup produces a non-decrypter instead of an exception, so the failure is
                // cached and returned like a normal instance.
                return new DtvNonDecrypter(key.c(), ex);
              }
            }
          });

  private final IDtvCipherSet _dcipher;

  /**
   * @param cipherName Identifies the cipher.
   * @return An instance of IDtvDecrypter, which will never be null.
   */
  public static IDtvDecrypter getInstance(String cipherName) {
    // Null customer id and key store select the defaults. A null key store means the default key
    // store location.
    return getInstance(null, null, cipherName);
  }

  /**
   * @param customerId May be null.
   * @param keyStore May be null.
   * @param cipherName Identifies the cipher.
   * @return An instance of IDtvDecrypter, which will never be null.
   */
  public static IDtvDecrypter getInstance(String customerId, String keyStore, String cipherName) {
    CompositeObject.ThreePiece<String, String, String> key = CompositeObject.make(customerId,
        keyStore, cipherName);
    return getInstance(key);
  }

  /**
   * @param customerId May be null.
   * @param keyStore Directory holding the cipher files.
   * @param cipherName Name of the cipher file, without the ".cip" extension
   * @return An instance of IDtvDecrypter, which will never be null.
   */
  public static IDtvDecrypter getInstanceFromDir(String customerId, File keyStore,
      String cipherName) {
    CompositeObject.ThreePiece<String, String, String> key = CompositeObject.make(customerId,
        keyStore.getAbsolutePath(), cipherName);
    return getInstance(key);
  }

  private static IDtvDecrypter getInstance(
      CompositeObject.ThreePiece<String, String, String> key) {
    try {
      return INSTANCES.get(key);
    } catch (ExecutionException | UncheckedExecutionException ex) {
      // Loader failures arrive wrapped. Runtime exceptions are rethrown unchanged, and checked
      // ones are wrapped in a RuntimeException.
      Throwable cause = ex.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new RuntimeException(cause);
    }
  }

  private DtvDecrypter(String customerId, File keyStore, String cipherName) {
    super(cipherName);
    _dcipher = SecretKeyCipherManager.getInstance().loadStoredCiphers(customerId, keyStore,
        cipherName, DtvCipherMode.DECRYPT);
  }

  private DtvDecrypter(String customerId, String keyStore, String cipherName) {
    super(cipherName);
    _dcipher = SecretKeyCipherManager.getInstance().loadStoredCiphers(customerId, keyStore,
        cipherName, DtvCipherMode.DECRYPT);
  }

  @Override
  public byte[] decrypt(byte[] encrypted, int start, int len) throws BadPaddingException,
      IllegalBlockSizeException, IllegalStateException, SecretKeyCipherStoreException {
    // Each decrypt call builds a fresh Cipher inside the set, so one cached instance can serve
    // many callers.
    return _dcipher.doFinal(encrypted, start, len);
  }
}
