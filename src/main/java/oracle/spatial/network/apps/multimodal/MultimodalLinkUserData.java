package oracle.spatial.network.apps.multimodal;

import oracle.spatial.network.lod.UserData;

/**
 * Link user data of the multimodal category: index 0 the Integer link type, 1 the Double cost,
 * 2 the Integer route id.
 */
public class MultimodalLinkUserData implements UserData
{
  private int linkType;
  private double cost;
  private int routeId;

  public MultimodalLinkUserData(int linkType, double cost, int routeId)
  {
    this.linkType = linkType;
    this.cost = cost;
    this.routeId = routeId;
  }

  /**
   * Any index other than USER_DATA_INDEX_LINK_TYPE, USER_DATA_INDEX_LINK_COST and
   * USER_DATA_INDEX_LINK_ROUTEID throws IndexOutOfBoundsException.
   */
  public Object get(int index)
  {
    switch (index)
    {
      case MultimodalUserDataIOVersion1.USER_DATA_INDEX_LINK_TYPE:
        return Integer.valueOf(linkType);
      case MultimodalUserDataIOVersion1.USER_DATA_INDEX_LINK_COST:
        return Double.valueOf(cost);
      case MultimodalUserDataIOVersion1.USER_DATA_INDEX_LINK_ROUTEID:
        return Integer.valueOf(routeId);
      default:
        throw new IndexOutOfBoundsException("Link user data index " + index);
    }
  }
}
