// Stand-in: the network API's data source, handing out the one connection it was built from.
package oracle.spatial.network.ds;

import java.sql.Connection;

public class DbDataSource
{
  private final DbConnection connection;
  private final boolean cached;

  /** A cached data source's connection belongs to the caller and is not closed by its users. */
  public DbDataSource(Connection connection, boolean cached)
  {
    this.connection = new DbConnection(connection);
    this.cached = cached;
  }

  public DbConnection getConnection()
  {
    return connection;
  }

  public boolean isConnectionCached()
  {
    return cached;
  }
}
