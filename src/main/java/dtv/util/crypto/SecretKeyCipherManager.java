package dtv.util.crypto;

import java.io.File;

/**
 * Loads the stored ciphers from the key stores.
 */
public final class SecretKeyCipherManager implements IKeyCipherManager {
  /** System property naming the default key store; "keystore" when unset. */
  public static final String KEY_STORE_PROPERTY = "dtv.keystore.location";

  private static final SecretKeyCipherManager INSTANCE = new SecretKeyCipherManager();

  public static SecretKeyCipherManager getInstance() {
    return INSTANCE;
  }

  /** @return the default key store: a directory, and the class-path package of that name */
  public static String getKeyStoreLocation() {
    return System.getProperty(KEY_STORE_PROPERTY, "keystore");
  }

  @Override
  public File getKeyStoreDir(String argKeyStore) {
    return new File(argKeyStore);
  }

  public IDtvCipherSet loadStoredCiphers(String argCustomerId, File argKeyStore, String argCipherName,
      DtvCipherMode argMode) {
    return DtvCipherSet.loadStoredCiphers(argCustomerId, argKeyStore, argCipherName, argMode);
  }

  /** @param argKeyStore the key store; null for the default one */
  public IDtvCipherSet loadStoredCiphers(String argCustomerId, String argKeyStore, String argCipherName,
      DtvCipherMode argMode) {
    return DtvCipherSet.loadStoredCiphers(this, argCustomerId, argKeyStore, argCipherName, argMode);
  }
}
