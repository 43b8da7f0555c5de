package oracle.dbtools.installer.config;

import java.util.Map;

/**
 * Reads installer parameters.
 */
final class InstallParams {
  private InstallParams() {
  }

  /**
   * @return true when the silent option was given
   */
  static boolean isSilentMode(final Map<String, String> params) {
    return Boolean.parseBoolean(params.get("silent"));
  }
}
