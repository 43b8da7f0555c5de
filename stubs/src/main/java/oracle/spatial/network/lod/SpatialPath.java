// Stand-in: the network API's path with its line geometry.
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

public class SpatialPath extends LogicalPath
{
  private final JGeometry geometry;

  public SpatialPath(LogicalPath path, JGeometry geometry)
  {
    super(path.getStartNodeId(), path.getEndNodeId(), path.getCosts(), path.getLinkIds());
    this.geometry = geometry;
  }

  /** The path's line string, null when none of its links has a geometry. */
  public JGeometry getGeometry()
  {
    return geometry;
  }
}
