// Stand-in: the network API's search state handed to constraints: the link about to be followed.
package oracle.spatial.network.lod;

public class LODAnalysisInfo
{
  private final LogicalLink nextLink;

  public LODAnalysisInfo(LogicalLink nextLink)
  {
    this.nextLink = nextLink;
  }

  public LogicalLink getNextLink()
  {
    return nextLink;
  }
}
