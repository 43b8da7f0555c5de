// Stand-in: Oracle Spatial's utility class, only the SQL name check the network programs call.
package oracle.spatial.util;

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
}
