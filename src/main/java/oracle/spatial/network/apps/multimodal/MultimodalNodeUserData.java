package oracle.spatial.network.apps.multimodal;

import java.util.Map;

import oracle.spatial.network.lod.UserData;

/**
 * Node user data of the multimodal category: the schedule map, keyed by Short schedule label, whose
 * values map a Short hour of day to the Date[] of that hour (null for a label without schedule).
 */
public class MultimodalNodeUserData implements UserData
{
  private Map userTimeMap;

  public MultimodalNodeUserData(Map userTimeMap)
  {
    this.userTimeMap = userTimeMap;
  }

  /**
   * Index USER_DATA_INDEX_NODE_SCHEDULE (0) gives the schedule map; any other index throws
   * IndexOutOfBoundsException.
   */
  public Object get(int index)
  {
    if (index != MultimodalUserDataIOVersion1.USER_DATA_INDEX_NODE_SCHEDULE)
      throw new IndexOutOfBoundsException("Node user data index " + index);
    return userTimeMap;
  }
}
