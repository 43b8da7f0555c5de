package oracle.dbtools.common.install;

/**
 * A failure of an installer step, with a message meant for the user.
 */
public class InstallerException extends Exception {
  private static final long serialVersionUID = 1L;

  public InstallerException(final String message) {
    super(message);
  }

  public InstallerException(final Throwable cause) {
    super(cause);
  }
}
