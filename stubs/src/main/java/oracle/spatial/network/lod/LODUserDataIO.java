// Stand-in: the network API's user-data plug-in interface.
package oracle.spatial.network.lod;

public interface LODUserDataIO
{
  void readUserData(LogicalPartition partition);

  void writeUserData(LogicalPartition partition);
}
