package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The stored form of passwords kept in parameter maps.
 */
public final class Passwords {
  private Passwords() {
  }

  /**
   * @return the stored form of a plain password
   */
  public static String goingOut(final String plain) {
    return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @return the plain password of a stored form made by {@link #goingOut(String)}
   */
  public static String comingIn(final String encoded) {
    return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
  }
}
