package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Error message texts, kept in the ErrorMessages.properties bundle beside this class.
 */
public final class ErrorMessages {

  /**
   * Loaded once when the class initialises. If the bundle is missing, that initialisation fails.
   */
  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("oracle.pgx.common.util.ErrorMessages");

  private ErrorMessages() {
  }

  /**
   * Returns the text for the given key with {0}, {1}, ... replaced by the given arguments.
   */
  public static String getMessage(String key, Object... args) {
    // An unknown key throws MissingResourceException. MessageFormat treats single quotes in the
    // text as quoting, so a literal quote must be written twice.
    return MessageFormat.format(MESSAGES.getString(key), args);
  }
}
