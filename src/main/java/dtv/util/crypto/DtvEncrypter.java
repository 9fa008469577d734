package dtv.util.crypto;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;

import dtv.util.Base64;
import dtv.util.CompositeObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.logging.log4j.LogManager;

/**
 * Uses the stored key sets to encrypt byte arrays and strings.
 *
 */
public final class DtvEncrypter implements IDtvEncrypter {

  /**
   * Instances are cached per (customer id, key store, cipher name) triple; weak values let an
   * encrypter be collected once no caller holds it, after which the next lookup rebuilds it.
   */
  private static final LoadingCache<CompositeObject.ThreePiece<String, String, String>, IDtvEncrypter> INSTANCES =
      CacheBuilder.newBuilder()
          .weakValues().build(
              new CacheLoader<CompositeObject.ThreePiece<String, String, String>, IDtvEncrypter>() {
                @Override
                public IDtvEncrypter load(CompositeObject.ThreePiece<String, String, String> argKey) {
                  // The key store travels as a String, so the File-taking constructor is never
                  // reached through the cache; directory lookups arrive here with an absolute path
                  // string.
                  return new DtvEncrypter(argKey.a(), argKey.b(), argKey.c());
                }
              });

  /**
   * Gets an instance of an {@link IDtvEncrypter} configured for the default customer key-set.
   */
  public static IDtvEncrypter getInstance(String argCipherName) {
    // Null customer id and key store select the default key-set.
    return getInstance(null, null, argCipherName);
  }

  /**
   * Gets an instance of an {@link IDtvEncrypter} configured for saved off key-sets.
   */
  public static IDtvEncrypter getInstance(String argCustomerId, String argKeyStore,
      String argCipherName) {

    CompositeObject.ThreePiece<String, String, String> key =
        CompositeObject.make(argCustomerId, argKeyStore, argCipherName);

    return getInstance(key);
  }

  /**
   * Gets an instance of an {@link IDtvEncrypter} configured from an offline directory.
   */
  public static IDtvEncrypter getInstanceFromDir(String argCustomerId, File argKeyStore,
      String argCipherName) {

    // The absolute path is used so the same directory reached by different relative paths maps to
    // one cache entry.
    CompositeObject.ThreePiece<String, String, String> key =
        CompositeObject.make(argCustomerId, argKeyStore.getAbsolutePath(), argCipherName);

    return getInstance(key);
  }

  private static IDtvEncrypter getInstance(CompositeObject.ThreePiece<String, String, String> key) {
    try {
      // getUnchecked wraps loader failures; a runtime exception thrown while loading surfaces as
      // UncheckedExecutionException and an Error as ExecutionError, and both are unwrapped below.
      return INSTANCES.getUnchecked(key);
    } catch (UncheckedExecutionException | ExecutionError ex) {
      // we have to deal with a lack of checked exceptions.
      Throwable cause = ex.getCause();
      // Runtime exceptions are rethrown unchanged so callers see the original type; anything else
      // is wrapped.
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new RuntimeException(cause);
    }
  }

  private final IDtvCipherSet ecipher_;
  private final String cipherName_;

  private DtvEncrypter(String argCustomerId, File argKeyStore, String argCipherName) {
    cipherName_ = argCipherName;
    // Ciphers are loaded once at construction in encrypt mode, so a failing key store fails the
    // cache lookup rather than each encrypt call.
    ecipher_ = SecretKeyCipherManager.getInstance()
        .loadStoredCiphers(argCustomerId, argKeyStore, cipherName_, DtvCipherMode.ENCRYPT);
  }

  private DtvEncrypter(String argCustomerId, String argKeyStore, String argCipherName) {
    cipherName_ = argCipherName;
    ecipher_ = SecretKeyCipherManager.getInstance()
        .loadStoredCiphers(argCustomerId, argKeyStore, cipherName_, DtvCipherMode.ENCRYPT);
  }

  @Override
  public byte[] encrypt(byte[] argPlainText) throws BadPaddingException, IllegalBlockSizeException,
      IllegalStateException, SecretKeyCipherStoreException {

    // Each call is a complete doFinal, so the input must be the whole plain text, not a fragment.
    return ecipher_.doFinal(argPlainText);
  }

  @Override
  public String encrypt(String argPlainText) {
    // Null in gives null out, without touching the cipher.
    if (argPlainText == null) {
      return null;
    }
    // UTF-8 fixes the byte form so the result does not depend on the platform default charset.
    return encryptToString(argPlainText.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String encryptToString(byte[] argPlainText) {
    // Every failure, including a null byte array, is logged and reported as null, so callers must
    // check for null instead of catching.
    try {
      byte[] enc = encrypt(argPlainText);

      return Base64.byteArrayToBase64(enc);

    } catch (Exception ex) {
      LogManager.getLogger(getClass()).error("CAUGHT EXCEPTION", ex);
      return null;
    }
  }

  @Override
  public CipherHealth getCipherHealth() {
    return ecipher_.getCipherHealth();
  }

  @Override
  public String getCipherName() {
    return cipherName_;
  }
}
