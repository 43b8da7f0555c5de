// Stand-in: interpreter of the small PL/SQL blocks the installer sends, behind the OracleCallableStatement proxy.
package oracle.jdbc.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;

/**
 * Runs a PL/SQL anonymous block statement by statement; H2 computes every value. Supported: DECLARE with
 * initial values, one BEGIN ... END, IF ... THEN ... END IF, assignments, SELECT ... INTO and NULL.
 * Binds are numbered by first appearance of each distinct :name.
 */
final class PlsqlBlock implements InvocationHandler {
	private static final Pattern TOKENS = Pattern.compile("'(?:[^']|'')*'|:=|:(\\w+)|\\w+(?:\\.\\w+)*|[\\s\\S]");
	private static final Pattern IF = Pattern.compile("(?is)if\\s+(.*?)\\s+then\\b\\s*(.*)");
	private static final Pattern ASSIGN = Pattern.compile("(?s)(:?\\w+)\\s*:=\\s*(.*)");
	private static final Pattern SELECT_INTO = Pattern.compile("(?is)select\\s+(.*?)\\s+into\\s+(.*?)\\s+from\\s+(.*)");
	private static final Pattern DECLARATION = Pattern.compile("(?s)(\\w+)\\s+[^:]*?(?::=\\s*(.*))?");

	static OracleCallableStatement prepare(final Connection conn, final String block) {
		return (OracleCallableStatement) Proxy.newProxyInstance(PlsqlBlock.class.getClassLoader(),
				new Class<?>[] { OracleCallableStatement.class }, new PlsqlBlock(conn, block));
	}

	private PlsqlBlock(final Connection conn, final String block) {
		this.conn = conn;
		this.block = block;
		final Matcher m = TOKENS.matcher(block);
		while (m.find()) {
			if (m.group(1) != null && !binds.contains(m.group(1).toLowerCase(Locale.ROOT))) {
				binds.add(m.group(1).toLowerCase(Locale.ROOT));
			}
		}
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
		switch (method.getName()) {
		case "registerOutParameter":
			return null;
		case "execute":
			try {
				run();
			} catch (SQLException e) {
				throw StandIn.oracleError(e);
			}
			return false;
		case "getString":
			final Object text = values.get(":" + bind((Integer) args[0]));
			return text == null ? null : text.toString();
		case "close":
			// close does nothing in this stub, so the proxy stays usable afterwards. A JDBC
			// statement instead throws SQLException from its other methods once it is closed.
			return null;
		default:
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
			}
			// Any method not handled above, such as setString or getInt, throws here, whereas the
			// Oracle driver implements them.
			throw new SQLFeatureNotSupportedException(method.getName());
		}
	}

	private String bind(final int index) throws SQLException {
		if (index < 1 || index > binds.size()) {
			throw new SQLException("Invalid bind index " + index);
		}
		return binds.get(index - 1);
	}

	private void run() throws SQLException {
		final List<Boolean> active = new ArrayList<>();
		boolean declaring = false;
		for (String stmt : split(block)) {
			stmt = stmt.trim();
			final String lower = stmt.toLowerCase(Locale.ROOT);
			if (lower.startsWith("declare") && (lower.length() == 7 || !Character.isLetterOrDigit(lower.charAt(7)))) {
				declaring = true;
				stmt = stmt.substring(7).trim();
			}
			if (lower.matches("(?s)begin\\b.*")) {
				declaring = false;
				stmt = stmt.substring(5).trim();
			}
			if (stmt.isEmpty()) {
				continue;
			}
			if (declaring) {
				final Matcher d = DECLARATION.matcher(stmt);
				if (!d.matches()) {
					throw unsupported(stmt);
				}
				locals.add(d.group(1).toLowerCase(Locale.ROOT));
				values.put(d.group(1).toLowerCase(Locale.ROOT), d.group(2) == null ? null : evaluate(d.group(2)));
				continue;
			}
			if (stmt.toLowerCase(Locale.ROOT).matches("end\\s+if")) {
				active.remove(active.size() - 1);
				continue;
			}
			final boolean on = !active.contains(false);
			final Matcher i = IF.matcher(stmt);
			if (i.matches()) {
				active.add(on && isTrue(i.group(1)));
				stmt = i.group(2).trim();
				if (stmt.isEmpty()) {
					continue;
				}
			}
			if (!active.contains(false)) {
				statement(stmt);
			}
		}
	}

	private void statement(final String stmt) throws SQLException {
		final String lower = stmt.toLowerCase(Locale.ROOT);
		if (lower.equals("end") || lower.equals("null")) {
			return;
		}
		final Matcher a = ASSIGN.matcher(stmt);
		if (a.matches()) {
			values.put(target(a.group(1)), evaluate(a.group(2)));
			return;
		}
		final Matcher s = SELECT_INTO.matcher(stmt);
		if (!s.matches()) {
			throw unsupported(stmt);
		}
		final String[] targets = s.group(2).split("\\s*,\\s*");
		final List<Object[]> rows = query("SELECT " + s.group(1) + " FROM " + s.group(3), targets.length);
		if (rows.isEmpty()) {
			throw new SQLException("ORA-01403: no data found", "02000", 1403);
		}
		if (rows.size() > 1) {
			throw new SQLException("ORA-01422: exact fetch returns more than requested number of rows", "21000", 1422);
		}
		for (int t = 0; t < targets.length; t++) {
			values.put(target(targets[t]), rows.get(0)[t]);
		}
	}

	private String target(final String name) throws SQLException {
		final String key = name.trim().toLowerCase(Locale.ROOT);
		if (key.startsWith(":") ? !binds.contains(key.substring(1)) : !locals.contains(key)) {
			throw unsupported(name);
		}
		return key;
	}

	private boolean isTrue(final String condition) throws SQLException {
		final Object value = query("SELECT CASE WHEN " + condition + " THEN 1 ELSE 0 END FROM DUAL", 1).get(0)[0];
		return ((Number) value).intValue() == 1;
	}

	private Object evaluate(final String expression) throws SQLException {
		return query("SELECT " + expression + " FROM DUAL", 1).get(0)[0];
	}

	/**
	 * Runs sql with locals, binds and the version sent as parameters and SYS_CONTEXT rewritten.
	 */
	private List<Object[]> query(final String sql, final int columns) throws SQLException {
		final StringBuilder text = new StringBuilder();
		final List<Object> params = new ArrayList<>();
		final Matcher m = TOKENS.matcher(sql.replaceAll(
				"(?i)SYS_CONTEXT\\s*\\(\\s*'USERENV'\\s*,\\s*'SESSION_USER'\\s*\\)", "SESSION_USER").replaceAll(
				"(?i)SYS_CONTEXT\\s*\\(\\s*'USERENV'\\s*,\\s*'CON_NAME'\\s*\\)", "DATABASE()"));
		while (m.find()) {
			final String token = m.group();
			final String key = token.toLowerCase(Locale.ROOT);
			if (m.group(1) != null || locals.contains(key)) {
				text.append('?');
				params.add(values.get(key));
			} else if (key.equals("dbms_db_version.version") || key.equals("sys.dbms_db_version.version")) {
				text.append('?');
				params.add(conn.getMetaData().getDatabaseMajorVersion());
			} else {
				text.append(token);
			}
		}
		try (PreparedStatement stmt = conn.prepareStatement(text.toString())) {
			for (int p = 0; p < params.size(); p++) {
				stmt.setObject(p + 1, params.get(p));
			}
			final List<Object[]> rows = new ArrayList<>();
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					final Object[] row = new Object[columns];
					for (int c = 0; c < columns; c++) {
						row[c] = rs.getObject(c + 1);
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}

	/**
	 * Splits the block at ";" outside string literals.
	 */
	private static List<String> split(final String block) {
		final List<String> parts = new ArrayList<>();
		final StringBuilder part = new StringBuilder();
		final Matcher m = TOKENS.matcher(block);
		while (m.find()) {
			if (m.group().equals(";")) {
				parts.add(part.toString());
				part.setLength(0);
			} else {
				part.append(m.group());
			}
		}
		parts.add(part.toString());
		return parts;
	}

	private static SQLException unsupported(final String stmt) {
		return new SQLException("PL/SQL not supported by the stand-in: " + stmt);
	}

	private final Connection conn;
	private final String block;
	private final List<String> binds = new ArrayList<>();
	private final Set<String> locals = new HashSet<>();
	private final Map<String, Object> values = new HashMap<>();
}
