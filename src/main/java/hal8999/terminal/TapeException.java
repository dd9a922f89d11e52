package hal8999.terminal;

/**
 * A tape file that cannot be opened or read as a tape.
 */
public class TapeException extends Exception {
  private static final long serialVersionUID = 1L;

  public TapeException(String message) {
    super(message);
  }

  public TapeException(String message, Throwable cause) {
    super(message, cause);
  }
}
