/*
 * An IllegalStateException signalling that encryption could not be set up, optionally with the
 * underlying cause.
 */
package dtv.util.crypto;

public class WeakEncryptionSetupException extends IllegalStateException {
  private static final long serialVersionUID = 1L;

  public WeakEncryptionSetupException(String argMessage) {
    super(argMessage);
  }

  public WeakEncryptionSetupException(String argMessage, Throwable argCause) {
    super(argMessage, argCause);
  }
}
