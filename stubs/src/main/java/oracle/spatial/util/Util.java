// Stand-in: the spatial library's utility class, only the SQL name checks the network programs call.
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Pattern;

/** SQL name checks used before names are put into SQL text. */
public final class Util {
	private static final String PART = "(?:[A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\")";
	private static final Pattern NAME = Pattern.compile(PART + "(?:\\." + PART + ")*");

	private Util() {
	}

	/**
	 * Returns {@code name} unchanged when it is a valid SQL name of at most {@code maxLen} characters:
	 * dot-separated parts, each a simple identifier or a double-quoted one.
	 */
	public static String checkSQLName(String name, int maxLen) throws SQLException {
		if (name == null || name.length() > maxLen || !NAME.matcher(name).matches()) {
			throw new SQLException("Invalid SQL name: " + name);
		}
		return name;
	}

	/**
	 * A table name ready for SQL text: the name unchanged when it passes {@link #checkSQLName} with 128
	 * (simple parts stay unquoted, quoted parts stay as given), so calling it again changes nothing.
	 */
	public static String enquoteTableName(Connection conn, String name) throws SQLException {
		return checkSQLName(name, 128);
	}
}
