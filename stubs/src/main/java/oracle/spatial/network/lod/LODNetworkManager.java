// Stand-in: Oracle Spatial's network manager, only the connection factory; it opens the H2-backed database stand-in.
package oracle.spatial.network.lod;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.standin.StandIn;

/** Entry points of the network API. */
public final class LODNetworkManager {
	private LODNetworkManager() {
	}

	/** Opens the database stand-in for {@code url} (jdbc:oracle:thin or jdbc:h2), set up and wrapped. */
	public static OracleConnection getConnection(String url, String user, String password) throws SQLException {
		return StandIn.open(url, user, password);
	}
}
