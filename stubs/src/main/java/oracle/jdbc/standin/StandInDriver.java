// Stand-in: JDBC driver that serves jdbc:oracle:thin URLs from local H2 databases.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/** Serves {@code jdbc:oracle:thin:} URLs through {@link StandIn#open}; DriverManager loads it as a service and it registers itself. */
public final class StandInDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle:thin:";
	private static final Driver H2 = new org.h2.Driver();

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// Opens a local H2-backed database via StandIn.open, not an Oracle server; only user and
		// password are read.
		return StandIn.open(url, info.getProperty("user"), info.getProperty("password"));
	}

	@Override
	public int getMajorVersion() {
		// Reports H2's driver version, not Oracle's.
		return H2.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return H2.getMinorVersion();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
}
