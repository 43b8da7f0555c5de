// Stand-in: the network API's manager: connection factory (the H2-backed database stand-in), config manager, network IO and analyst.
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.standin.StandIn;

/** Entry points of the network API. */
public final class LODNetworkManager {
	private static final LODConfigManager CONFIG_MANAGER = new LODConfigManager();

	private LODNetworkManager() {
	}

	/** Opens the database stand-in for {@code url} (jdbc:oracle:thin or jdbc:h2), set up and wrapped. */
	public static OracleConnection getConnection(String url, String user, String password) throws SQLException {
		return StandIn.open(url, user, password);
	}

	/** The program's one configuration manager. */
	public static LODConfigManager getConfigManager() {
		return CONFIG_MANAGER;
	}

	/** A new IO of the network (name upper-cased) for that connection and configuration; metadata is not read. */
	public static NetworkIO getCachedNetworkIO(Connection conn, String networkName, String configName,
			NetworkMetadata metadata) throws LODNetworkException {
		return new NetworkIO(conn, networkName.toUpperCase(), configName);
	}

	public static NetworkAnalyst getNetworkAnalyst(NetworkIO io) {
		return new NetworkAnalyst(io);
	}
}
