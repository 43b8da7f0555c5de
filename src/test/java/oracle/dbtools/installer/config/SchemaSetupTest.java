/*
 * Drives SchemaSetup against two databases that Fixture creates once in a shared temporary folder.
 * On "orcl" the tests find the product installed, and on "bare" they do not. Each test passes in a
 * writable parameter map from creds, then checks the keys the code wrote back, chiefly
 * "installer", "sys.user", "sys.password" and "db.url". Fixture.LOG is static and collects logged
 * lines, so it is cleared before each test.
 */
package oracle.dbtools.installer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.Passwords;

class SchemaSetupTest {
  private static final String URL = "jdbc:oracle:thin:@//localhost:1521/orcl";
  private static final String BARE = "jdbc:oracle:thin:@//localhost:1521/bare";
  @TempDir
  static Path dir;

  @BeforeAll
  static void databases() throws Exception {
    Fixture.database(dir, "orcl", true);
    Fixture.database(dir, "bare", false);
  }

  @BeforeEach
  void clearLog() {
    Fixture.LOG.clear();
  }

  /**
   * Defaults to a good SYS login and product version 1.0, and extra arguments are key, value
   * overrides. An odd count of them throws ArrayIndexOutOfBoundsException. The HashMap copy makes
   * the map writable, which the code under test needs for its results.
   */
  private static Map<String, String> creds(final String... kv) {
    final Map<String, String> map = new HashMap<>(Map.of("sys.user", "sys", "sys.password", "syspw", "product.version", "1.0"));
    for (int i = 0; i < kv.length; i += 2) {
      map.put(kv[i], kv[i + 1]);
    }
    return map;
  }

  @Test
  void privilegedLoginStoresSysdbaUserAndEncodedPassword() throws Exception {
    final Map<String, String> p = creds();
    // With true as the last argument the connection comes back open; with false, as below, it
    // comes back already closed.
    try (Connection conn = SchemaSetup.verifyDBAUserConnection(null, p, URL, true)) {
      assertFalse(conn.isClosed());
    }
    // The login rewrites the user in place and swaps the password for an "@"-prefixed encoding
    // that getPassword turns back into "syspw".
    assertEquals("SYS AS SYSDBA", p.get("sys.user"));
    assertTrue(p.get("sys.password").startsWith("@"));
    assertEquals("syspw", SchemaSetup.getPassword(p.get("sys.password")));
    assertTrue(SchemaSetup.verifyDBAUserConnection(null, creds(), URL, false).isClosed());
  }

  @Test
  void refusedLoginsSkipWithTheirWarning() {
    // Each row is one override that makes the login refuse: an advanced install type, a bequeath
    // connection or a wrong password. Each must leave exactly one warning, hence the clear inside
    // the loop.
    final String[][] cases = { { "install.type", "install.advanced" }, { "bequeath.connect", "true" }, { "sys.password", "bad" } };
    for (final String[] c : cases) {
      Fixture.LOG.clear();
      final Map<String, String> p = creds(c);
      assertNull(SchemaSetup.verifyDBAUserConnection(null, p, URL, true), c[0]);
      assertEquals("skip", p.get("installer"));
      assertEquals(1, Fixture.LOG.size(), Fixture.LOG.toString());
      final String warning = Fixture.LOG.get(0);
      assertTrue(warning.startsWith("WARNING: "), warning);
      if (c[0].equals("install.type")) {
        assertEquals("WARNING: " + SetupMessages.getString("ERR_NO_CONSOLE_ADVANCED"), warning);
      } else if (c[0].equals("bequeath.connect")) {
        assertTrue(warning.startsWith("WARNING: " + SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", "")), warning);
      } else {
        assertTrue(warning.startsWith("WARNING: " + SetupMessages.format("ERR_CONN_FAILED", "SYS AS SYSDBA", URL, "ORA-01017")), warning);
      }
    }
  }

  @Test
  void validateParamsDecideFromInstalledVersion() throws Exception {
    Map<String, String> p = creds();
    assertTrue(SchemaSetup.getValidateParams(null, p, URL));
    assertEquals("validate", p.get("installer"));
    assertEquals(URL, p.get("db.url"));
    // Against "orcl", the newer version 2.0 leads to "upgrade", while "1.0.0" is expected to match
    // the installed 1.0 and give "validate".
    final String[][] versions = { { "2.0", "upgrade" }, { "1.0.0", "validate" } };
    for (final String[] v : versions) {
      p = creds("product.version", v[0]);
      SchemaSetup.getValidateParams(null, p, URL);
      assertEquals(v[1], p.get("installer"), v[0]);
    }
    p = creds();
    assertTrue(SchemaSetup.getValidateParams(null, p, BARE));
    assertEquals("install", p.get("installer"));
    p = creds("sys.password", "bad");
    assertFalse(SchemaSetup.getValidateParams(null, p, URL));
    assertNull(p.get("db.url"));
  }

  @Test
  void uninstallAndMigrateParams() throws Exception {
    Map<String, String> p = creds();
    assertTrue(SchemaSetup.getUninstallParams(null, p, URL));
    assertEquals("uninstall", p.get("installer"));
    p = creds();
    assertFalse(SchemaSetup.getUninstallParams(null, p, BARE));
    assertEquals("skip", p.get("installer"));
    assertFalse(SchemaSetup.getUninstallParams(null, creds("sys.password", "bad"), URL));

    p = creds();
    // Even a good login on "orcl" makes the migrate check decline without writing either key; only
    // a failed login sets "skip".
    assertFalse(SchemaSetup.getMigrateCDBParams(null, p, URL));
    assertNull(p.get("installer"));
    assertNull(p.get("db.url"));
    p = creds("sys.password", "bad");
    assertFalse(SchemaSetup.getMigrateCDBParams(null, p, URL));
    assertEquals("skip", p.get("installer"));
  }

  @Test
  void urlsAndPasswords() throws Exception {
    // A service name gives the "//host:port/service" form; a SID gives "host:port:SID".
    assertEquals("jdbc:oracle:thin:@//h:1521/orcl",
        SchemaSetup.getDbUrl(Map.of("db.hostname", "h", "db.port", "1521", "db.servicename", "orcl")));
    assertEquals("jdbc:oracle:thin:@h:1521:XE", SchemaSetup.getDbUrl(Map.of("db.hostname", "h", "db.port", "1521", "db.sid", "XE")));
    assertEquals("pw", SchemaSetup.getPassword("@" + Passwords.goingOut("pw")));
    assertEquals("pw", SchemaSetup.getPassword("pw"));
    assertNull(SchemaSetup.getPassword(null));
  }
}
