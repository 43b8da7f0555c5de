// Stand-in: the network API's link as seen by constraints.
package oracle.spatial.network.lod;

public interface LogicalLink
{
  CategorizedUserData getCategorizedUserData();
}
