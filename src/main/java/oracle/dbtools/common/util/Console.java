package oracle.dbtools.common.util;

/**
 * The terminal the program runs in.
 */
public final class Console {
  /**
   * @return the terminal, or null when the program has none
   */
  public static Console instance() {
    final java.io.Console console = System.console();
    return console == null ? null : new Console(console);
  }

  private Console(final java.io.Console console) {
    this.console = console;
  }

  public Console printf(final String format, final Object... args) {
    console.printf(format, args);
    return this;
  }

  /**
   * @return the line read, or null at end of input
   */
  public String readLine(final String prompt) {
    return console.readLine("%s", prompt);
  }

  /**
   * @return the password read without echo, or null at end of input
   */
  public char[] readPassword(final String prompt) {
    return console.readPassword("%s", prompt);
  }

  private final java.io.Console console;
}
