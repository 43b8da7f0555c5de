// Stand-in: the network API's partition holding its nodes, links and loaded user-data categories.
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LogicalPartitionImpl implements LogicalPartition
{
  private final int partitionId;
  private final Map<Long, LogicalNetNode> nodes = new HashMap<>();
  private final Map<Long, LogicalNetLink> links = new HashMap<>();
  private final Set<Integer> loadedCategories = new HashSet<>();

  /** The network name and level do not change what this stand-in holds. */
  public LogicalPartitionImpl(String networkName, int partitionId, int level)
  {
    this.partitionId = partitionId;
  }

  public int getPartitionId()
  {
    return partitionId;
  }

  public boolean isUserDataCategoryLoaded(int category)
  {
    return loadedCategories.contains(category);
  }

  public void addUserDataCategory(int category)
  {
    loadedCategories.add(category);
  }

  public LogicalNetNode getNode(long id)
  {
    return nodes.get(id);
  }

  public LogicalNetLink getLink(long id)
  {
    return links.get(id);
  }

  public void addNode(LogicalNetNode node)
  {
    nodes.put(node.getId(), node);
  }

  public void addLink(LogicalNetLink link)
  {
    links.put(link.getId(), link);
  }
}
