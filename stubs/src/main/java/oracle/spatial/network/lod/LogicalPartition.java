// Stand-in: the network API's partition, the unit in which user data is read.
package oracle.spatial.network.lod;

public interface LogicalPartition
{
  int getPartitionId();

  boolean isUserDataCategoryLoaded(int category);

  void addUserDataCategory(int category);

  /** The node with that id, null when the partition does not hold it. */
  LogicalNetNode getNode(long id);

  /** The link with that id, null when the partition does not hold it. */
  LogicalNetLink getLink(long id);
}
