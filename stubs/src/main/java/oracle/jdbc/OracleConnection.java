// Stand-in: Oracle's JDBC connection interface, implemented by the H2-backed connection proxy.
package oracle.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;

/** A connection of the database stand-in (see oracle.jdbc.standin.StandIn). */
public interface OracleConnection extends Connection {
	/** A typed array of the named SQL type holding {@code elements} (a Java array), or null for null elements. */
	Array createARRAY(String typeName, Object elements) throws SQLException;
}
