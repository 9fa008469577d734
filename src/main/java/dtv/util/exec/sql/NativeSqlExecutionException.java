package dtv.util.exec.sql;

/**
 * The SQL file did not run through without errors.
 */
public class NativeSqlExecutionException extends Exception {
  private static final long serialVersionUID = 1L;

  public NativeSqlExecutionException(String argMessage) {
    super(argMessage);
  }

  public NativeSqlExecutionException(String argMessage, Throwable argCause) {
    super(argMessage, argCause);
  }
}
