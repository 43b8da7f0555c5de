package oracle.spatial.network.apps.multimodal;

/**
 * One node record of the pre-inter-route user data blob: node id, route, direction and node type.
 */
public class MultimodalNode
{
  private long nodeId;
  private int routeId;
  private int directionId;
  private int nodeType;

  public MultimodalNode(long nodeId, int routeId, int directionId, int nodeType)
  {
    this.nodeId = nodeId;
    this.routeId = routeId;
    this.directionId = directionId;
    this.nodeType = nodeType;
  }

  public long getNodeID()
  {
    return nodeId;
  }

  public int getRouteNumber()
  {
    return routeId;
  }

  public int getDirectionId()
  {
    return directionId;
  }

  public int getNodeType()
  {
    return nodeType;
  }
}
