// Stand-in: opens local H2 databases for the database server URLs the project uses, set up and wrapped.
package oracle.jdbc.standin;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

/**
 * The database stand-in: {@code jdbc:oracle:thin:@host:port:SID} and {@code jdbc:oracle:thin:@//host:port/SERVICE}
 * open the existing H2 database {@code <dir>/<SID or SERVICE>} in Oracle mode, where {@code <dir>} is the system
 * property {@code oracle.jdbc.standin.dir} (default: the working directory). Host and port are never contacted.
 * {@code jdbc:h2:} URLs are used as given.
 */
public final class StandIn {
	private static final Pattern SID = Pattern.compile("jdbc:oracle:thin:@[^:/]+:[^:/]+:([\\w$#.]+)");
	private static final Pattern SERVICE = Pattern.compile("jdbc:oracle:thin:@//[^:/]+:[^:/]+/([\\w$#.]+)");
	private static final Pattern AS_SYSDBA = Pattern.compile("(?i)\\s*(.*?)\\s+AS\\s+SYSDBA\\s*");
	private static final String FLAGS = ";MODE=Oracle;NON_KEYWORDS=VALUE;IFEXISTS=TRUE";
	private static final String SETUP = "RUNSCRIPT FROM 'classpath:/oracle/jdbc/standin/session-setup.sql'";

	private StandIn() {
	}

	/** Opens the H2 database for {@code url}, runs the session setup for admin users and wraps the connection. */
	public static OracleConnection open(String url, String user, String password) throws SQLException {
		Matcher sysdba = AS_SYSDBA.matcher(user == null ? "" : user);
		Connection c;
		try {
			c = DriverManager.getConnection(h2Url(url), sysdba.matches() ? sysdba.group(1) : user, password);
		} catch (SQLException e) {
			throw oracleError(e);
		}
		try {
			boolean admin = isAdmin(c);
			if (sysdba.matches() && !admin) {
				throw new SQLException("ORA-01031: insufficient privileges", "42000", 1031);
			}
			if (admin) {
				try (Statement s = c.createStatement()) {
					s.execute(SETUP);
				}
			}
			return Wrappers.connection(c);
		} catch (SQLException | RuntimeException e) {
			c.close();
			throw e;
		}
	}

	/**
	 * The server's error for an H2 error: 1017 for a refused login, 942 for a missing table or view; any other
	 * error is returned as is.
	 */
	static SQLException oracleError(SQLException e) {
		switch (e.getErrorCode()) {
		case 28000:
			return new SQLException("ORA-01017: invalid username/password; logon denied", "28000", 1017, e);
		case 42102:
			return new SQLException("ORA-00942: table or view does not exist", "42000", 942, e);
		default:
			return e;
		}
	}

	static String h2Url(String url) throws SQLException {
		if (url != null && url.startsWith("jdbc:h2:")) {
			return url;
		}
		Matcher m = SID.matcher(url == null ? "" : url);
		if (!m.matches()) {
			m = SERVICE.matcher(url == null ? "" : url);
		}
		if (!m.matches()) {
			throw new SQLException("Unsupported database URL " + url
					+ ": use jdbc:oracle:thin:@<host>:<port>:<SID> or jdbc:oracle:thin:@//<host>:<port>/<service>");
		}
		Path dir = Paths.get(System.getProperty("oracle.jdbc.standin.dir", System.getProperty("user.dir")));
		return "jdbc:h2:" + dir.toAbsolutePath().resolve(m.group(1)) + FLAGS;
	}

	private static boolean isAdmin(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(
				"SELECT IS_ADMIN FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = SESSION_USER");
				ResultSet rs = ps.executeQuery()) {
			return rs.next() && rs.getBoolean(1);
		}
	}
}
