package oracle.spatial.dep3prt.sdojson;

/**
 * A surface bounded by closed curves, written in index order as "boundary".
 */
public interface Polygon extends Geometry {
	int boundaryCount();
	Curve boundary(int i);

	@Override
	default GeometryType getType() {
		return GeometryType.POLYGON;
	}
	@Override
	default int topologicalDimension() {
		return 2;
	}
}
