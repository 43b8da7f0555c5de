// Stand-in: the network API's search result, here always the whole of its reference path.
package oracle.spatial.network.lod;

public class LogicalSubPath
{
  private final LogicalPath referencePath;

  public LogicalSubPath(LogicalPath referencePath)
  {
    this.referencePath = referencePath;
  }

  public double[] getCosts()
  {
    return referencePath.getCosts();
  }

  public LogicalPath getReferencePath()
  {
    return referencePath;
  }
}
