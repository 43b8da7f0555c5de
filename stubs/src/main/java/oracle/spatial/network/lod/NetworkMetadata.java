// Stand-in: the network API's table names of a network (node, link and partition tables).
package oracle.spatial.network.lod;

public class NetworkMetadata
{
  private final String nodeTableName;
  private final String linkTableName;
  private final String partitionTableName;

  public NetworkMetadata(String nodeTableName, String linkTableName, String partitionTableName)
  {
    this.nodeTableName = nodeTableName;
    this.linkTableName = linkTableName;
    this.partitionTableName = partitionTableName;
  }

  public String getNodeTableName()
  {
    return nodeTableName;
  }

  public String getLinkTableName()
  {
    return linkTableName;
  }

  public String getPartitionTableName()
  {
    return partitionTableName;
  }
}
