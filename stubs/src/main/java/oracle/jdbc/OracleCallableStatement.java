// Stand-in: Oracle's JDBC callable statement interface, implemented by the stand-in's PL/SQL block proxy.
package oracle.jdbc;

import java.sql.CallableStatement;

/** A callable statement of the database stand-in. */
public interface OracleCallableStatement extends CallableStatement {
}
