// Stand-in: the network API's geometry helpers.
package oracle.spatial.network.lod.util;

import oracle.spatial.geometry.JGeometry;

public class JGeometryUtility
{
  /**
   * A line string in the line's dimensions and SRID joining a point to a line: with pointFirst
   * the point, then the line's vertices; otherwise the line's vertices, then the point.
   */
  public static JGeometry connectPointLine(JGeometry point, JGeometry line, boolean pointFirst)
  {
    int dims = line.getDimensions();
    double[] lineOrdinates = line.getOrdinatesArray();
    double[] ordinates = new double[lineOrdinates.length + dims];
    System.arraycopy(point.getPoint(), 0, ordinates, pointFirst ? 0 : lineOrdinates.length, dims);
    System.arraycopy(lineOrdinates, 0, ordinates, pointFirst ? dims : 0, lineOrdinates.length);
    return JGeometry.createLinearLineString(ordinates, dims, line.getSRID());
  }
}
