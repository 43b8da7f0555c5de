package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message held by its id, turned into text in the default locale only when it is shown.
 * The text comes from the resource bundle named like the owner class.
 */
public class TranslatableMessage {
  private final Class<?> owner;
  private final String messageId;
  private final String defaultText;
  private final Object[] arguments;

  /**
   * @param owner class whose name is the bundle name
   * @param messageId resource key
   * @param defaultText text used when the key is missing; empty for "!messageId!"
   * @param arguments message arguments
   */
  public TranslatableMessage(Class<?> owner, String messageId, String defaultText, Object... arguments) {
    this.owner = owner;
    this.messageId = messageId;
    this.defaultText = defaultText;
    this.arguments = arguments;
  }

  @Override
  public String toString() {
    String text;
    try {
      text = ResourceBundle.getBundle(owner.getName(), Locale.getDefault(), owner.getClassLoader()).getString(messageId);
    } catch (MissingResourceException _ex) {
      return defaultText.isEmpty() ? "!" + messageId + "!" : defaultText;
    }
    return MessageFormat.format(text, arguments);
  }
}
