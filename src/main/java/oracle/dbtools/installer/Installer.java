/*
 * Picks one or two SQL scripts out of the war archive from the installer and reset.passwords
 * parameters and reads each as UTF-8 text. It then connects once through the Oracle thin JDBC
 * driver with the privileged user and password and runs every statement of every script in order.
 * A missing user or password is asked for at the console when there is one. Each statement and its
 * outcome go into an in-memory log, which is written under logDir, when one is given, whether the
 * run ends normally or with an exception.
 */
package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.config.SchemaSetup;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;

/**
 * Runs the war's installer scripts ({@code scripts/<type>.sql}) as the privileged user.
 */
public class Installer implements CommandProvider {
  /**
   * Only these four types map to a script, so any other installer value adds no type script.
   */
  private static final List<String> TYPES = Arrays.asList("install", "upgrade", "validate", "uninstall");

  @Inject
  Installer(@Named("war") final Path war) {
    this.war = war;
  }

  /**
   * Runs {@link #process} with the parameter map held under "install.params".
   */
  @Override
  @SuppressWarnings("unchecked")
  public void execute(final Map<String, Object> values) throws Exception {
    // The cast is unchecked, so the map under "install.params" must hold String values or reading
    // it fails later.
    process(war, (Map<String, String>) values.get("install.params"));
  }

  /**
   * Runs the scripts of the "installer" type, then the password reset script when reset.passwords is
   * true. A failing statement stops the run with its SQLException.
   */
  public static void process(final Path war, final Map<String, String> params) throws Exception {
    final String type = params.get("installer");
    // Container types are refused before any script is looked up in the war.
    if (type != null && type.startsWith("cdb.")) {
      throw new InstallerException(SetupMessages.format("ERR_CDB_NOT_SUPPORTED", type));
    }
    final List<String> entries = new ArrayList<>();
    // An unknown type with reset.passwords true still runs, but only the reset script: type
    // "migrate" gives entries [scripts/reset.passwords.sql].
    if (TYPES.contains(type)) {
      entries.add("scripts/" + type + ".sql");
    }
    if (Boolean.parseBoolean(params.get("reset.passwords"))) {
      entries.add("scripts/reset.passwords.sql");
    }
    if (entries.isEmpty()) {
      // When type is null the message names "scripts/null.sql".
      throw new InstallerException(SetupMessages.format("ERR_NO_INSTALL_SCRIPT", "scripts/" + type + ".sql"));
    }
    // Insertion order keeps the type script ahead of the reset script, and reading every script
    // before connecting means a missing entry stops the run before any SQL executes.
    final Map<String, String> scripts = new LinkedHashMap<>();
    try (ZipFile zip = new ZipFile(war.toFile())) {
      for (final String entry : entries) {
        final ZipEntry ze = zip.getEntry(entry);
        if (ze == null) {
          throw new InstallerException(SetupMessages.format("ERR_NO_INSTALL_SCRIPT", entry));
        }
        try (InputStream in = zip.getInputStream(ze)) {
          scripts.put(entry, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    }
    String user = params.get("sys.user");
    String password = params.get("sys.password");
    // A password starting with "@" is handed, without the "@", to Passwords.comingIn, and its
    // result replaces the password.
    if (password != null && password.startsWith("@")) {
      password = Passwords.comingIn(password.substring(1));
    }
    final Console console = Console.instance();
    // Without a console there is no prompt, and the check below raises the missing-credentials
    // error.
    if ((NullOrEmpty.nullOrEmpty(user) || NullOrEmpty.nullOrEmpty(password)) && console != null) {
      final String[] login = SchemaSetup.promptDBALogin(console);
      user = login[0];
      password = login[1];
    }
    if (NullOrEmpty.nullOrEmpty(user) || NullOrEmpty.nullOrEmpty(password)) {
      throw new InstallerException(SetupMessages.getString("ERR_MISSING_SYS_CRED"));
    }
    // Without a service name the SID form is used, so host db1, port 1521 and SID ORCL give
    // jdbc:oracle:thin:@db1:1521:ORCL; with service name XE it is jdbc:oracle:thin:@//db1:1521/XE.
    final String url = NullOrEmpty.nullOrEmpty(params.get("db.servicename"))
        ? "jdbc:oracle:thin:@" + params.get("db.hostname") + ":" + params.get("db.port") + ":" + params.get("db.sid")
        : "jdbc:oracle:thin:@//" + params.get("db.hostname") + ":" + params.get("db.port") + "/" + params.get("db.servicename");

    final StringWriter log = new StringWriter();
    final PrintWriter out = new PrintWriter(log);
    out.println("url: " + url);
    out.println("user: " + user);
    // One connection serves all scripts, so the reset script runs in the same session after the
    // type script.
    try (Connection conn = DriverManager.getConnection(url, user, password)) {
      for (final Map.Entry<String, String> script : scripts.entrySet()) {
        out.println("script: " + script.getKey());
        final List<String> statements = statements(script.getValue());
        for (final String sql : statements) {
          out.println(sql);
          out.println("  -> " + run(conn, sql));
        }
        LOG.console(SetupMessages.format("INSTALLER_RAN", script.getKey(), statements.size()));
      }
    } catch (SQLException e) {
      out.println("error: " + e.getMessage());
      // The message is recorded before rethrowing so the log file shows which statement failed.
      throw e;
    } finally {
      // Runs on success and failure alike, so the log always holds the statements reached.
      writeLog(params.get("logDir"), log.toString());
    }
  }

  /**
   * A false result from execute means an update count. A true result means a result set, whose
   * rows are counted without reading any column.
   */
  private static String run(final Connection conn, final String sql) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      if (!stmt.execute(sql)) {
        return stmt.getUpdateCount() + " updated";
      }
      int rows = 0;
      try (ResultSet rs = stmt.getResultSet()) {
        while (rs.next()) {
          rows++;
        }
      }
      return rows + " rows read";
    }
  }

  /**
   * Splits a script at lines ending with ";" (the ";" is dropped); blank statements are skipped.
   */
  private static List<String> statements(final String script) {
    final List<String> statements = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    // The pattern accepts both \n and \r\n line ends, and the limit -1 keeps trailing empty lines
    // instead of dropping them.
    for (final String line : script.split("\r?\n", -1)) {
      final String trimmed = line.trim();
      if (trimmed.endsWith(";")) {
        // Only the text before the last ";" of the untrimmed line is kept, so "  commit;  " adds "
        // commit", and the ending line gets no newline.
        current.append(line, 0, line.lastIndexOf(';'));
        add(statements, current);
        current = new StringBuilder();
      } else {
        current.append(line).append('\n');
      }
    }
    // Text after the last ";" line is still run as a final statement.
    add(statements, current);
    return statements;
  }

  private static void add(final List<String> statements, final StringBuilder text) {
    if (!text.toString().trim().isEmpty()) {
      statements.add(text.toString());
    }
  }

  private static void writeLog(final String logDir, final String text) throws IOException {
    if (NullOrEmpty.nullOrEmpty(logDir)) {
      return;
    }
    final Path dir = Files.createDirectories(Paths.get(logDir));
    final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    Files.write(dir.resolve("installer_" + stamp + ".log"), text.getBytes(StandardCharsets.UTF_8));
  }

  private static final Log LOG = Log.get(Installer.class);
  private final Path war;
}
