// Stand-in: the network API's search start, a node of the network.
package oracle.spatial.network.lod;

public class PointOnNet
{
  private final long nodeId;

  public PointOnNet(long nodeId)
  {
    this.nodeId = nodeId;
  }

  public long getNodeId()
  {
    return nodeId;
  }
}
