/*
 * Runs Main.run end to end with a conf folder, war and parameter file in a temporary directory.
 * Each run captures System.out in out, and System.err followed by Fixture.LOG lines in err. The
 * tests check exit codes 0, 1 and 2 and the SetupMessages texts.
 */
package oracle.dbtools.installer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line runs on a database, configuration folder, parameter file and war made in a
 * temporary folder.
 */
class MainTest {
  private static final String URL = "jdbc:oracle:thin:@//localhost:1521/orcl";
  /**
   * Connection settings shared by the public-user files; tests append a service name or remove the
   * port to make the URL fail.
   */
  private static final String PU = "db.username=ORDS_PUBLIC_USER\ndb.password=pubpw\ndb.hostname=localhost\ndb.port=1521\n";
  @TempDir
  Path dir;
  Path params;
  String out;
  String err;

  @BeforeEach
  void fixture() throws Exception {
    Files.createDirectories(dir.resolve("conf"));
    // db1 gets both a main file and a _pu file, while db2 gets neither, which the validate test
    // uses to provoke ERR_INVALID_DBCONFIG naming db2_pu.
    Files.writeString(dir.resolve("conf/db1.properties"), "db.username=APEX_PUBLIC_USER\n");
    Files.writeString(dir.resolve("conf/db1_pu.properties"), PU + "db.servicename=orcl\n");
    Fixture.war(dir.resolve("t.war"));
    params = dir.resolve("p.properties");
    // LOG is static, so without this clear err would also carry lines from earlier tests.
    Fixture.LOG.clear();
  }

  private int run(final String... args) {
    // Every run starts with --war and --conf-folder, and the test's own arguments follow.
    final List<String> all = new ArrayList<>(Arrays.asList("--war", dir.resolve("t.war").toString(), "--conf-folder",
        dir.resolve("conf").toString()));
    all.addAll(Arrays.asList(args));
    final PrintStream oldOut = System.out;
    final PrintStream oldErr = System.err;
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    final ByteArrayOutputStream e = new ByteArrayOutputStream();
    System.setOut(new PrintStream(o, true));
    System.setErr(new PrintStream(e, true));
    // The finally block restores the streams even if run throws, and fills out and err only after
    // restoring them.
    try {
      return Main.run(all.toArray(new String[0]));
    } finally {
      System.setOut(oldOut);
      System.setErr(oldErr);
      out = o.toString();
      err = e.toString() + String.join("\n", Fixture.LOG);
    }
  }

  private void sysParams(final String password) throws Exception {
    // The file.creator=sqldev marker matters: a successful validate deletes the file, while a
    // failed database lookup leaves it in place.
    Files.writeString(params, "sys.user=sys\nsys.password=" + password + "\nfile.creator=sqldev\n");
  }

  @Test
  void usageListsDocumentedCommandsAndRejectsUnknownOptions() {
    // No arguments gives exit 2 and the usage text, which lists options but not verify-schema even
    // though that command runs.
    assertEquals(2, run());
    assertTrue(err.contains(SetupMessages.getString("USAGE")), err);
    assertTrue(err.contains("validate") && err.contains(SetupMessages.getString("VALIDATE_DESCR")), err);
    assertTrue(err.contains("--database <value>") && err.contains("--silent    "), err);
    assertFalse(err.contains("verify-schema"), err);
    // An unknown option and an option with no value both give exit 2, with the matching error at
    // the very start of err.
    assertEquals(2, run("validate", "--bogus"));
    assertTrue(err.startsWith(SetupMessages.format("ERR_UNKNOWN_ARGUMENT", "--bogus")), err);
    assertEquals(2, run("validate", "--database"));
    assertTrue(err.startsWith(SetupMessages.format("ERR_MISSING_PARAM", "--database")), err);
  }

  @Test
  void validateRunsTheWarScriptAndDeletesTheSqldevFile() throws Exception {
    Fixture.database(dir, "orcl", true);
    sysParams("syspw");
    assertEquals(0, run("validate", "--database", "db1", "--parameterFile", params.toString(), "--silent", "--logDir",
        dir.resolve("logs").toString()));
    assertEquals(SetupMessages.format("INSTALLER_RAN", "scripts/validate.sql", 1), out.trim());
    assertFalse(err.contains("WARNING"), err);
    assertFalse(Files.exists(params));
    try (var logs = Files.list(dir.resolve("logs"))) {
      final Path log = logs.findFirst().get();
      assertTrue(log.getFileName().toString().startsWith("installer_"));
      assertTrue(Files.readString(log).contains("SELECT COUNT(*)"));
    }

    sysParams("syspw");
    assertEquals(1, run("validate", "--database", "db2", "--parameterFile", params.toString(), "--silent"));
    assertTrue(err.contains(SetupMessages.format("ERR_INVALID_DBCONFIG", "db2", "db2_pu")), err);
    assertTrue(Files.exists(params));

    // A wrong SYS password is only a warning: the exit code is 0, nothing is printed to out, and
    // the parameter file is still deleted.
    sysParams("bad");
    assertEquals(0, run("validate", "--database", "db1", "--parameterFile", params.toString(), "--silent"));
    assertTrue(err.contains("WARNING: " + SetupMessages.format("ERR_CONN_FAILED", "SYS AS SYSDBA", URL, "ORA-01017")), err);
    assertEquals("", out);
    assertFalse(Files.exists(params));
  }

  @Test
  void verifySchemaChecksEveryPublicUserConfiguration() throws Exception {
    Fixture.database(dir, "orcl", true);
    Files.writeString(dir.resolve("conf/a_pub_pu.properties"), PU + "db.servicename=orcl\n");
    assertEquals(0, run("verify-schema"));
    assertTrue(out.startsWith(SetupMessages.format("INFO_CONFIG_EXIST", dir.resolve("conf").toFile().getAbsolutePath())), out);
    // Each configuration's block is preceded by a blank line.
    assertTrue(out.contains("\n\n" + SetupMessages.format("INFO_VERIFY_CONFIG2", "db1", URL)), out);
    assertTrue(out.contains(SetupMessages.format("INFO_VERIFY_CONFIG2", "a_pub", URL)), out);
    assertTrue(err.contains("INFO: " + SetupMessages.format("SCHEMA_VERSION", "Test REST", "1.0")), err);

    // Without db.port the a_pub_pu file yields ERR_CONF_URL, and the whole run exits with 1.
    Files.writeString(dir.resolve("conf/a_pub_pu.properties"), PU.replace("db.port=1521\n", "") + "db.servicename=orcl\n");
    assertEquals(1, run("verify-schema"));
    assertTrue(err.contains(SetupMessages.format("ERR_CONF_URL", "a_pub_pu")), err);
  }

  @Test
  void verifySchemaWithoutTerminalInstallsNothing() throws Exception {
    Fixture.database(dir, "orcl", false);
    assertEquals(0, run("verify-schema"));
    // With no parameter file there are no SYS credentials. That gives only a warning and exit 0,
    // and install.sql is not run even though the schema is missing.
    assertTrue(err.contains("WARNING: " + SetupMessages.getString("ERR_MISSING_SYS_CRED")), err);
    assertFalse(out.contains("scripts/install.sql"), out);
  }
}
