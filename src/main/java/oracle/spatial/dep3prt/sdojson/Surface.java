/*
 * A SURFACE geometry of topological dimension 2, made of polygons that are read as a list, by
 * index or by count.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.List;

public interface Surface extends Geometry {
	List<Polygon> polygons();
	Polygon polygon(int index);
	int polygonCount();

	@Override
	default GeometryType getType() {
		return GeometryType.SURFACE;
	}
	@Override
	default int topologicalDimension() {
		return 2;
	}
}
