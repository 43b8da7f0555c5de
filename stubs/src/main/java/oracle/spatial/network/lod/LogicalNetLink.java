// Stand-in: the network API's directed link of a loaded network (id, end nodes, cost, user data).
package oracle.spatial.network.lod;

public class LogicalNetLink implements LogicalLink
{
  private final long id;
  private final long startNodeId;
  private final long endNodeId;
  private final double cost;
  private CategorizedUserData userData;

  public LogicalNetLink(long id, long startNodeId, long endNodeId, double cost)
  {
    this.id = id;
    this.startNodeId = startNodeId;
    this.endNodeId = endNodeId;
    this.cost = cost;
  }

  public long getId()
  {
    return id;
  }

  public long getStartNodeId()
  {
    return startNodeId;
  }

  public long getEndNodeId()
  {
    return endNodeId;
  }

  public double getCost()
  {
    return cost;
  }

  public CategorizedUserData getCategorizedUserData()
  {
    return userData;
  }

  public void setCategorizedUserData(CategorizedUserData data)
  {
    userData = data;
  }
}
