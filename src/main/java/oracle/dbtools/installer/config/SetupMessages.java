package oracle.dbtools.installer.config;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static methods for the installer messages, read from the bundle named after this class.
 */
public class SetupMessages {
  private static final String BUNDLE_NAME = "oracle.dbtools.installer.config.SetupMessages";
  // Loaded once, with the default locale of the moment.
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
      SetupMessages.class.getClassLoader());

  private SetupMessages() {
  }

  /**
   * @return the text of key as written, or the key between !'s when it is missing
   */
  public static String getString(final String key) {
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return "!" + key + "!";
    }
  }

  /**
   * @return the text of key formatted with args by {@link MessageFormat}
   */
  public static String format(final String key, final Object... args) {
    return MessageFormat.format(getString(key), args);
  }
}
