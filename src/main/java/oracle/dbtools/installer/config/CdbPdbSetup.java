package oracle.dbtools.installer.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Decides what the installer does to a database, from its installed schema version and, on version 12
 * and later, whether the session is at a container database root.
 */
final class CdbPdbSetup {
  /**
   * The table that holds the installed schema version: one column VERSION, one row. The install script
   * creates it.
   */
  static final String VERSION_TABLE = "INSTALLED_SCHEMA_VERSION";

  private CdbPdbSetup() {
  }

  static int getDBVersion(final Connection conn) throws SQLException {
    return conn.getMetaData().getDatabaseMajorVersion();
  }

  static String getInstallOrUpgrade(final Connection conn, final Map<String, String> params) throws SQLException {
    final String type = decide(conn, params, true);
    params.put("installer", type);
    return type;
  }

  /**
   * As {@link #getInstallOrUpgrade}, without the container checks the public user cannot make.
   */
  static String getInstallOrUpgradeForPubUser(final Connection conn, final Map<String, String> params) throws SQLException {
    final String type = decide(conn, params, false);
    params.put("installer", type);
    return type;
  }

  static void retrieveValidateParams(final Connection conn, final Map<String, String> params) throws SQLException {
    params.put("installer", decide(conn, params, true));
  }

  static void retrieveContainersToUninstall(final Connection conn, final Map<String, String> params) throws SQLException {
    if (installedVersion(conn) == null) {
      params.put("installer", "skip");
    } else {
      params.put("installer", (isRoot(conn) ? "cdb." : "") + "uninstall");
    }
  }

  /**
   * Puts cdb.migrate only for an installed schema at a container root; otherwise puts nothing.
   */
  static void retrieveMigrateCDBParams(final Connection conn, final Map<String, String> params) throws SQLException {
    if (isRoot(conn) && installedVersion(conn) != null) {
      params.put("installer", "cdb.migrate");
    }
  }

  static void restartProcessingContainers(final Connection conn, final Map<String, String> params) throws SQLException {
    if (isRoot(conn)) {
      params.put("installer", "cdb.install");
    } else {
      params.put("installer", "skip");
      LOG.fine("Not connected to a container database root: no containers to restart");
    }
  }

  /**
   * @return install, upgrade or validate (the installed version is current), prefixed by cdb. at a root
   */
  private static String decide(final Connection conn, final Map<String, String> params, final boolean askRoot)
      throws SQLException {
    final boolean root = askRoot && isRoot(conn);
    final String installed = installedVersion(conn);
    final String type;
    if (installed == null) {
      type = "install";
    } else if (compareVersions(installed, params.get("product.version")) < 0) {
      type = "upgrade";
    } else {
      type = "validate";
    }
    return (root ? "cdb." : "") + type;
  }

  private static boolean isRoot(final Connection conn) throws SQLException {
    return getDBVersion(conn) >= 12 && "YES".equals(queryOne(conn, "select cdb from v$database"))
        && "CDB$ROOT".equals(queryOne(conn, "select sys_context('USERENV','CON_NAME') from dual"));
  }

  /**
   * @return the installed version, or null when the table is missing, empty or holds NULL
   */
  private static String installedVersion(final Connection conn) throws SQLException {
    try {
      return queryOne(conn, "select VERSION from " + VERSION_TABLE);
    } catch (SQLException e) {
      for (SQLException ex = e; ex != null; ex = ex.getNextException()) {
        if (ex.getErrorCode() == 942) {
          return null;
        }
      }
      throw e;
    }
  }

  private static String queryOne(final Connection conn, final String sql) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareStatement(sql);
      rs = stmt.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    } finally {
      Closeables.close(rs, stmt);
    }
  }

  /**
   * Compares dotted versions part by part: numbers as numbers, other parts as text, a missing part as 0.
   * An empty version b is never higher.
   */
  private static int compareVersions(final String a, final String b) {
    if (NullOrEmpty.nullOrEmpty(b)) {
      return 0;
    }
    final String[] pa = a.split("\\.");
    final String[] pb = b.split("\\.");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      final String x = i < pa.length ? pa[i] : "0";
      final String y = i < pb.length ? pb[i] : "0";
      final int c = x.matches("\\d+") && y.matches("\\d+") ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y))
          : x.compareTo(y);
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  private static final Log LOG = Log.get(CdbPdbSetup.class);
}
