// Stand-in: the network API's per-category user data holder of a node or link.
package oracle.spatial.network.lod;

public interface CategorizedUserData
{
  /** The data of that category, null when never set. */
  UserData getUserData(int category);

  void setUserData(int category, UserData data);
}
