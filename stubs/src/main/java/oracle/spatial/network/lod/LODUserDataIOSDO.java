// Stand-in: the network API's base of user-data plug-ins that read from the database.
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;

public abstract class LODUserDataIOSDO implements LODUserDataIO
{
  private DbDataSource dataSource;
  private int categoryId;

  /** For plug-ins built from the configuration; the network IO sets data source and category. */
  public LODUserDataIOSDO()
  {
  }

  /** The caller's connection is wrapped in a cached data source, so it is never closed here. */
  public LODUserDataIOSDO(Connection conn, String name, int categoryId)
  {
    this(new DbDataSource(conn, true), name, categoryId);
  }

  public LODUserDataIOSDO(DbDataSource dataSource, String name, int categoryId)
  {
    this.dataSource = dataSource;
    this.categoryId = categoryId;
  }

  public int getCategoryId()
  {
    return categoryId;
  }

  public void setCategoryId(int categoryId)
  {
    this.categoryId = categoryId;
  }

  public DbDataSource getDataSource()
  {
    return dataSource;
  }

  public void setDataSource(DbDataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  protected void closeConnection(DbConnection connection)
  {
    try
    {
      if (connection != null)
        connection.getUnwrappedConnection().close();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
  }
}
