package oracle.spatial.network.apps.multimodal;

/**
 * One link record of the pre-transfer-link and pre-inter-route user data blobs: link id, link
 * type, cost and route id (0 where the link belongs to no route).
 */
public class MultimodalLink
{
  private long linkId;
  private int linkType;
  private double cost;
  private int routeId;

  public MultimodalLink(long linkId, int linkType, double cost, int routeId)
  {
    this.linkId = linkId;
    this.linkType = linkType;
    this.cost = cost;
    this.routeId = routeId;
  }

  public long getLinkId()
  {
    return linkId;
  }

  public int getLinkType()
  {
    return linkType;
  }

  public double getCost()
  {
    return cost;
  }

  public int getRouteId()
  {
    return routeId;
  }
}
