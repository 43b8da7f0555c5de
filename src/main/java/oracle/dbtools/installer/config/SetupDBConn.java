package oracle.dbtools.installer.config;

import java.util.Map;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Completes the database connection parameters.
 */
final class SetupDBConn {
  private SetupDBConn() {
  }

  /**
   * Ensures db.hostname, db.port and db.servicename (not needed with db.sid), asking for missing ones
   * unless silent.
   *
   * @throws InstallerException when one is missing in silent mode, or there is no console to ask
   */
  static void databaseConf(final Console console, final Map<String, String> params, final boolean silent) throws InstallerException {
    final boolean needService = NullOrEmpty.nullOrEmpty(params.get("db.sid"));
    final String[][] keys = { { "db.hostname", "PROMPT_DB_HOSTNAME" }, { "db.port", "PROMPT_DB_PORT" },
        { "db.servicename", "PROMPT_DB_SERVICENAME" } };
    for (final String[] key : keys) {
      if (!NullOrEmpty.nullOrEmpty(params.get(key[0])) || (!needService && "db.servicename".equals(key[0]))) {
        continue;
      }
      if (silent) {
        throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", key[0]));
      }
      if (console == null) {
        throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));
      }
      params.put(key[0], Setting.setting(key[1], key[0], null).prompt(console));
    }
  }
}
