/*
 * Helpers shared by the installer tests. A root-logger handler copies every record into LOG.
 * database() creates an H2 database as SYS and can run the install statements. war() writes a jar
 * with title and version attributes plus validate and install scripts. The same INSTALL_SQL string
 * feeds both database() and the war's install.sql, so an installed database matches what the war
 * installs. LOG is static and is never cleared here, so callers must clear it.
 */
package oracle.dbtools.installer.config;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The installer's test fixture: databases created by SYS, the war and the captured log lines.
 */
final class Fixture {
  /**
   * Each statement ends with ";\n", the separator that database() splits on; validate.sql counts
   * rows of the version table created here.
   */
  static final String INSTALL_SQL = "CREATE USER ORDS_PUBLIC_USER IDENTIFIED BY \"pubpw\";\n"
      + "CREATE TABLE " + CdbPdbSetup.VERSION_TABLE + "(VERSION VARCHAR(30));\n"
      + "INSERT INTO " + CdbPdbSetup.VERSION_TABLE + " VALUES ('1.0');\n"
      + "GRANT SELECT ON " + CdbPdbSetup.VERSION_TABLE + " TO PUBLIC;\n";

  /** Log lines as "LEVEL: text", from every logger. */
  static final List<String> LOG = new ArrayList<>();

  static {
    Logger.getLogger("").addHandler(new Handler() {
      @Override
      public void publish(final LogRecord record) {
        // getMessage() returns the unformatted message, so any record parameters are not
        // substituted into these lines.
        LOG.add(record.getLevel() + ": " + record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
  }

  private Fixture() {
  }

  /**
   * Creates database name in dir (the stand-in's folder) as SYS/syspw, with the schema installed or not.
   */
  static void database(final Path dir, final String name, final boolean installed) throws Exception {
    System.setProperty("oracle.jdbc.standin.dir", dir.toString());
    try (Connection conn = DriverManager.getConnection("jdbc:h2:" + dir.toAbsolutePath().resolve(name) + ";MODE=Oracle", "SYS", "syspw");
        Statement stmt = conn.createStatement()) {
      stmt.execute("RUNSCRIPT FROM 'classpath:/oracle/jdbc/standin/session-setup.sql'");
      // Splitting the empty string yields one empty element, which the isEmpty check skips, so a
      // database that is not installed gets only the setup script.
      for (final String sql : (installed ? INSTALL_SQL : "").split(";\n")) {
        if (!sql.isEmpty()) {
          stmt.execute(sql);
        }
      }
    }
  }

  /** Writes a war of "Test REST" 1.0 with scripts/validate.sql and scripts/install.sql. */
  static Path war(final Path file) throws Exception {
    final Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "Test REST");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "1.0");
    try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
      jar.putNextEntry(new JarEntry("scripts/validate.sql"));
      // MainTest looks for this SELECT in the installer log file.
      jar.write(("SELECT COUNT(*) FROM " + CdbPdbSetup.VERSION_TABLE + ";\n").getBytes(StandardCharsets.UTF_8));
      jar.putNextEntry(new JarEntry("scripts/install.sql"));
      jar.write(INSTALL_SQL.getBytes(StandardCharsets.UTF_8));
    }
    return file;
  }
}
