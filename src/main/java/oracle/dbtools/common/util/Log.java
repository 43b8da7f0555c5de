package oracle.dbtools.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's logger: console text goes to standard output, the rest to java.util.logging.
 */
public final class Log implements oracle.dbtools.plugin.api.logging.Log {
  public static Log get(final Class<?> owner) {
    return new Log(Logger.getLogger(owner.getName()));
  }

  private Log(final Logger logger) {
    this.logger = logger;
  }

  /**
   * Prints the text and a line end on standard output.
   */
  public void console(final String text) {
    System.out.println(text);
  }

  public void fine(final String text) {
    logger.fine(text);
  }

  public void fine(final Throwable t) {
    logger.log(Level.FINE, t.getMessage(), t);
  }

  public void info(final String text) {
    logger.info(text);
  }

  public void warning(final String text) {
    logger.warning(text);
  }

  @Override
  public void finest(final Throwable t) {
    logger.log(Level.FINEST, t.getMessage(), t);
  }

  private final Logger logger;
}
