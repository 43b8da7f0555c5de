// Stand-in: the network API's path: start and end node, costs and the ordered link ids.
package oracle.spatial.network.lod;

public class LogicalPath
{
  private final long startNodeId;
  private final long endNodeId;
  private final double[] costs;
  private final long[] linkIds;

  public LogicalPath(long startNodeId, long endNodeId, double[] costs, long[] linkIds)
  {
    this.startNodeId = startNodeId;
    this.endNodeId = endNodeId;
    this.costs = costs;
    this.linkIds = linkIds;
  }

  public long getStartNodeId()
  {
    return startNodeId;
  }

  public long getEndNodeId()
  {
    return endNodeId;
  }

  /** [0] is the path cost. */
  public double[] getCosts()
  {
    return costs;
  }

  public long[] getLinkIds()
  {
    return linkIds;
  }
}
