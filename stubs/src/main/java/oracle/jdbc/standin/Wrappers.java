// Stand-in: proxies that make H2's JDBC objects behave like the database server's driver objects the project expects.
package oracle.jdbc.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

import oracle.jdbc.OracleConnection;

/** The connection, statement, result-set, LOB-locator and typed-array proxies, and the SQL text adaptation. */
final class Wrappers {
	private static final Pattern FOR_UPDATE = Pattern.compile(
			"(?is)^\\s*SELECT\\s+(\\S+)\\s+FROM\\s+(\"[^\"]+\"|\\S+)\\s+WHERE\\s+(.+?)\\s+FOR\\s+UPDATE\\s*$");
	private static final Pattern DROP_TABLE = Pattern.compile("(?is)^\\s*DROP\\s+TABLE\\s.*");
	private static final Pattern PURGE = Pattern.compile("(?i)\\s+PURGE\\s*$");
	private static final Pattern VARRAY = Pattern.compile("(?i)\\s+VARRAY\\s+\\S+\\s+STORE\\s+AS\\s+LOB\\s*\\([^)]*\\)");
	private static final Pattern NOLOGGING = Pattern.compile("(?i)\\s+NOLOGGING\\s*$");
	private static final Pattern QUOTED_OR_BIND = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|:([A-Za-z]\\w*)");
	/** H2: "method is only allowed for a query". */
	private static final int NOT_A_QUERY = 90002;

	private Wrappers() {
	}

	static OracleConnection connection(Connection h2) {
		return proxy(OracleConnection.class, new ConnectionHandler(h2));
	}

	/** Rewrites what H2 cannot take as written; the rest of the text stays as given. */
	static String adapt(String sql) {
		String s = sql;
		// PURGE, VARRAY storage clauses and a trailing NOLOGGING are dropped, since H2 does not
		// take them.
		if (DROP_TABLE.matcher(s).matches()) {
			s = PURGE.matcher(s).replaceFirst("");
		}
		s = VARRAY.matcher(s).replaceAll("");
		s = NOLOGGING.matcher(s).replaceFirst("");
		// Named :binds become positional ? marks, while quoted literals and identifiers pass
		// through as they stand.
		Matcher m = QUOTED_OR_BIND.matcher(s);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) == null ? m.group() : "?"));
		}
		return m.appendTail(out).toString();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(Wrappers.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** Base: calls the H2 object for every member that {@link #handle} leaves alone. */
	private abstract static class Handler implements InvocationHandler {
		/** Marks "not intercepted". */
		static final Object PASS = new Object();
		final Object target;

		Handler(Object target) {
			this.target = target;
		}

		Object handle(Method m, Object[] args) throws Exception {
			return PASS;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			try {
				Object r = handle(m, args);
				return r != PASS ? r : delegate(m, args);
			} catch (SQLException e) {
				throw StandIn.oracleError(e);
			}
		}

		Object delegate(Method m, Object[] args) throws Throwable {
			try {
				return m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	private static final class ConnectionHandler extends Handler {
		ConnectionHandler(Connection h2) {
			super(h2);
		}

		@Override
		Object handle(Method m, Object[] args) throws Exception {
			Connection c = (Connection) target;
			int n = args == null ? 0 : args.length;
			switch (m.getName()) {
			case "createARRAY":
				// Unlike the driver's arrays, the type name in args[0] is ignored and the result
				// answers only getArray(); every other Array method throws.
				return createArray(args[1]);
			case "prepareStatement":
				if (n != 1) {
					// Other overloads reach H2 with their SQL text not adapted.
					return PASS;
				}
				String sql = adapt((String) args[0]);
				Matcher lock = FOR_UPDATE.matcher(sql);
				return proxy(PreparedStatement.class,
						new StatementHandler(c.prepareStatement(sql), c, lock.matches() ? lock : null));
			case "prepareCall":
				return n == 1 ? PlsqlBlock.prepare(c, (String) args[0]) : PASS;
			case "createStatement":
				return n == 0 ? proxy(Statement.class, new StatementHandler(c.createStatement(), c, null)) : PASS;
			default:
				return PASS;
			}
		}
	}

	private static Array createArray(Object elements) {
		if (elements == null) {
			return null;
		}
		int n = java.lang.reflect.Array.getLength(elements);
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++) {
			values[i] = java.lang.reflect.Array.get(elements, i);
		}
		BigDecimal[] numbers = toNumbers(values);
		return proxy(Array.class, (proxy, m, args) -> {
			if (m.getName().equals("getArray") && args == null) {
				return numbers.clone();
			}
			throw new SQLFeatureNotSupportedException(m.getName() + " on a stand-in array");
		});
	}

	/** The elements as BigDecimal (H2 gives them so; createARRAY's are shorts); null stays null. */
	private static BigDecimal[] toNumbers(Object[] values) {
		BigDecimal[] numbers = new BigDecimal[values.length];
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			numbers[i] = v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
		}
		return numbers;
	}

	/** Statements: adapted texts, non-query fallback of executeQuery, recorded values of FOR UPDATE statements. */
	private static final class StatementHandler extends Handler {
		private final Connection connection;
		private final Matcher lock;
		private final Map<Integer, Object> values = new TreeMap<>();

		StatementHandler(Statement h2, Connection connection, Matcher lock) {
			super(h2);
			this.connection = connection;
			this.lock = lock;
		}

		@Override
		Object handle(Method m, Object[] args) throws Exception {
			String name = m.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& name.matches("execute|executeUpdate|executeQuery|addBatch")) {
				args[0] = adapt((String) args[0]);
			}
			if (lock != null && name.startsWith("set") && args != null && args.length == 2
					&& args[0] instanceof Integer) {
				values.put((Integer) args[0], args[1]);
			}
			if (!name.equals("executeQuery")) {
				return PASS;
			}
			ResultSet rs;
			try {
				rs = (ResultSet) delegate(m, args);
			} catch (SQLException e) {
				if (e.getErrorCode() != NOT_A_QUERY) {
					throw e;
				}
				Statement s = (Statement) target;
				if (args == null) {
					((PreparedStatement) s).execute();
				} else {
					s.execute((String) args[0]);
				}
				return new SimpleResultSet();
			} catch (Exception | Error e) {
				throw e;
			} catch (Throwable t) {
				throw new SQLException(t);
			}
			return proxy(ResultSet.class, new ResultSetHandler(rs, this));
		}
	}

	/** Result sets: typed arrays from getObject, locators from getBlob of FOR UPDATE statements. */
	private static final class ResultSetHandler extends Handler {
		private final StatementHandler statement;

		ResultSetHandler(ResultSet h2, StatementHandler statement) {
			super(h2);
			this.statement = statement;
		}

		@Override
		Object handle(Method m, Object[] args) throws Exception {
			if (args == null || args.length != 1 || !(args[0] instanceof Integer)) {
				return PASS;
			}
			ResultSet rs = (ResultSet) target;
			int i = (Integer) args[0];
			if (m.getName().equals("getObject")) {
				Object o = rs.getObject(i);
				return o instanceof Array ? proxy(Array.class, new ArrayHandler((Array) o)) : o;
			}
			if (m.getName().equals("getBlob") && statement.lock != null) {
				Blob blob = rs.getBlob(i);
				return blob == null ? null : proxy(Blob.class, new LocatorHandler(blob, statement));
			}
			return PASS;
		}
	}

	/** Arrays read back: getArray() gives BigDecimal[] for numeric and String[] for character elements. */
	private static final class ArrayHandler extends Handler {
		ArrayHandler(Array h2) {
			super(h2);
		}

		@Override
		Object handle(Method m, Object[] args) throws Exception {
			if (!m.getName().equals("getArray") || args != null) {
				return PASS;
			}
			Array a = (Array) target;
			Object[] values = (Object[]) a.getArray();
			switch (a.getBaseType()) {
			case Types.NUMERIC:
				return toNumbers(values);
			case Types.VARCHAR:
				String[] texts = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					texts[i] = values[i] == null ? null : values[i].toString();
				}
				return texts;
			default:
				return values;
			}
		}
	}

	/**
	 * A BLOB selected FOR UPDATE: the stream of setBinaryStream writes its bytes back as the new value on its first
	 * close, with an UPDATE of the rows the locking SELECT matched.
	 */
	private static final class LocatorHandler extends Handler {
		private final Connection connection;
		private final String table;
		private final String column;
		private final String condition;
		private final Map<Integer, Object> values;

		LocatorHandler(Blob h2, StatementHandler statement) {
			super(h2);
			this.connection = statement.connection;
			this.column = statement.lock.group(1);
			this.table = statement.lock.group(2);
			this.condition = statement.lock.group(3);
			this.values = new TreeMap<>(statement.values);
		}

		@Override
		Object handle(Method m, Object[] args) throws Exception {
			if (!m.getName().equals("setBinaryStream")) {
				return PASS;
			}
			// Unlike a real locator, the bytes reach the database only on the first close of this
			// stream, through an UPDATE of the rows the locking SELECT matched; a stream never
			// closed changes nothing.
			return new ByteArrayOutputStream() {
				private boolean closed;

				@Override
				public void close() throws IOException {
					if (closed) {
						return;
					}
					closed = true;
					try {
						writeBack(toByteArray());
					} catch (SQLException e) {
						throw new IOException(e);
					}
				}
			};
		}

		private void writeBack(byte[] value) throws SQLException {
			try (PreparedStatement ps = connection.prepareStatement(
					"UPDATE " + table + " SET " + column + " = ? WHERE " + condition)) {
				ps.setBytes(1, value);
				for (Map.Entry<Integer, Object> e : values.entrySet()) {
					ps.setObject(e.getKey() + 1, e.getValue());
				}
				ps.executeUpdate();
			}
		}
	}
}
