package dtv.util.crypto;

import java.io.File;

/**
 * Knows where the key stores are.
 */
public interface IKeyCipherManager {
  /** @return the directory of the named key store */
  File getKeyStoreDir(String argKeyStore);
}
