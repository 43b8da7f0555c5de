package oracle.dbtools.os;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Static methods for working with OS messages.  These operate on the default Resource bundle.
 */
public class OSMessages {
/**
 * Resource key for the OS script label.
 */
  public static final String OS_SCRIPT_LABEL = "OS_SCRIPT_LABEL";
/**
 * Resource key for the OS script description.
 */
  public static final String OS_SCRIPT_DESCRIPTION = "OS_SCRIPT_DESCRIPTION";

  /**
   * The name of the bundle used to obtain the messages.
   */
  private static final String BUNDLE_NAME = "oracle.dbtools.os.OSMessages";
  /**
   * Singleton instance of this class to ensure that methods behave the same way as
   * methods on the class.
   */
  private final static OSMessages INSTANCE = new OSMessages();
  /**
   * The resource bundle used to obtain the messages for this instance of the class.
   */
  private final ResourceBundle m_bundle;
	
	
  /**
   * Private, since this is a singleton.
   */
  private OSMessages() {
    // The bundle is loaded once, when the class initializes, using the default locale at that
    // moment. Later Locale.setDefault calls do not change it. If the bundle is not found, class
    // initialization fails.
    m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), OSMessages.class.getClassLoader());
  }

  /**
   * Obtain a TranslatableMessage for a given resource message Id.
   * @param messageId message id
   * @return TranslatableMessage
   */
  public static TranslatableMessage from(String messageId) {
    // This passes an empty argument array, so the message has no parameters.
    return from(messageId, new Object[] {});
  }

  /**
   * Obtain a parameterized TranslatableMessage for a given resource message Id.
   * @param messageId message id
   * @param arguments message arguments
   * @return TranslatableMessage
   */
  public static TranslatableMessage from(String messageId, Object... arguments) {
    return new TranslatableMessage(OSMessages.class, messageId, "", arguments);
  }

  /**
   * Obtain the string value of the given resource key.  This method is guaranteed
   * to return a valid value.  The resource key will be returned surrounded by !'s
   * if the message is missing.
   */
  protected String getStringImpl(String key) {
    try {
      return m_bundle.getString(key);
    } catch (MissingResourceException _ex) {
      return "!" + key + "!";
    } 
  }
  
  /**
   * Obtain the string value of the given resource key.  This method is guaranteed
   * to return a valid value.  The resource key will be returned surrounded by !'s
   * if the message is missing.
   */
  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }
  
  /**
   * @see #getString(String)
   */
  public static String get(String key) {
    return getString(key);
  }
  
  /**
   * Obtain the string value of the given resource key.  This method is guaranteed
   * to return a valid value.  The resource key will be returned surrounded by !'s
   * if the message is missing.  The formatting of the string is also done with the
   * provided arguments.
   */
  protected String formatImpl(String key, Object... arguments) {
    try {
      // When the key is missing, the placeholder is returned without formatting and the arguments
      // are dropped. A malformed pattern still throws IllegalArgumentException.
      return MessageFormat.format(m_bundle.getString(key), arguments);
    } catch (MissingResourceException _ex) {
      return "!" + key + "!";
    } 
  }

  /**
   * Obtain the string value of the given resource key.  This method is guaranteed
   * to return a valid value.  The resource key will be returned surrounded by !'s
   * if the message is missing.  The formatting of the string is also done with the
   * provided arguments.
   */
  public static String format(String key, Object... arguments) {
    return INSTANCE.formatImpl(key, arguments); 
  }
  
  /**
   * Obtain the Integer value of the given resource key. <b>ONLY</b> - numeric resources
   * should be used to call this method.<br>
   * A single-letter value is returned as its character code.
   */
  public final Integer getIntegerImpl(String key) {
	  String s = getStringImpl(key);
	  // A single letter returns its character code, so "A" gives 65. A single digit such as "5" is
	  // not a letter and is parsed as the number 5.
	  if(s.length()==1 && Character.isLetter(s.charAt(0))){
		  return new Integer(s.charAt(0));
	  }
	  // A missing key comes back as "!key!", so this throws NumberFormatException rather than
	  // returning null.
	  return Integer.valueOf(s);
  }
  
  /**
   * Obtain the Integer value of the given resource key. <b>ONLY</b> - numeric resources
   * should be used to call this method.
   */
  public static Integer getInteger(String key) {
	  return INSTANCE.getIntegerImpl(key);
  }
  
  /**
   * Returns a resource bundle for an alternate Locale.
   */
  public static ResourceBundle getBundle(Locale locale) {
    // A null locale uses the current default locale, which may differ from the one fixed in
    // INSTANCE.
    return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, OSMessages.class.getClassLoader());
  }
  
  /**
   * Provide the default Resource Bundle for convenience.
   */
  public static ResourceBundle getBundle() {
    // This is the bundle fixed at class initialization, not one for the current default locale.
    return INSTANCE.m_bundle;
  }
}
