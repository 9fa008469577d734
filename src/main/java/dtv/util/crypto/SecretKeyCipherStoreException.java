package dtv.util.crypto;

/**
 * The stored ciphers could not be loaded or used.
 */
public class SecretKeyCipherStoreException extends Exception {
  private static final long serialVersionUID = 1L;

  public SecretKeyCipherStoreException(String argMessage) {
    super(argMessage);
  }

  public SecretKeyCipherStoreException(Throwable argCause) {
    super(argCause);
  }
}
