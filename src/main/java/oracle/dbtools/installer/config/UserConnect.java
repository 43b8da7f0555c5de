package oracle.dbtools.installer.config;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Connection settings taken from a database configuration.
 */
final class UserConnect {
  private static final String[] DB_KEYS = { "db.hostname", "db.port", "db.servicename", "db.sid" };

  private UserConnect() {
  }

  /**
   * @return the URL of the configuration, or null when it lacks the host, the port, or both the service
   *         name and the SID
   */
  static String getDBUrl(final Configuration conf) {
    if (conf == null || NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) || NullOrEmpty.nullOrEmpty(conf.get("db.port"))
        || (NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) && NullOrEmpty.nullOrEmpty(conf.get("db.sid")))) {
      return null;
    }
    final Map<String, String> params = new HashMap<>();
    setDBParams(params, conf);
    return SchemaSetup.getDbUrl(params);
  }

  /**
   * Copies the connection keys of conf into params; absent keys are put as null, so no value of an
   * earlier database stays.
   */
  static void setDBParams(final Map<String, String> params, final Configuration conf) {
    for (final String key : DB_KEYS) {
      params.put(key, conf.get(key));
    }
  }

  /**
   * Connects as a privileged user to the database of conf.
   */
  static Connection privilegedUserConnect(final Console console, final Map<String, String> params, final Configuration conf,
      final boolean stayConnected) {
    setDBParams(params, conf);
    return SchemaSetup.verifyDBAUserConnection(console, params, SchemaSetup.getDbUrl(params), stayConnected);
  }
}
