// Stand-in: the network API's node of a loaded network (id, user data).
package oracle.spatial.network.lod;

public class LogicalNetNode
{
  private final long id;
  private CategorizedUserData userData;

  public LogicalNetNode(long id)
  {
    this.id = id;
  }

  public long getId()
  {
    return id;
  }

  public CategorizedUserData getCategorizedUserData()
  {
    return userData;
  }

  public void setCategorizedUserData(CategorizedUserData data)
  {
    userData = data;
  }
}
