package oracle.spatial.dep3prt.sdojson;

public interface Point extends Geometry {
	/**
	 * Null when not given; then "optimized" is not written.
	 */
	Boolean isOptimized();
	Directposition directposition();
	/**
	 * Null when the point has no orientation.
	 */
	Directposition orientation();

	@Override
	default GeometryType getType() {
		return GeometryType.POINT;
	}
	@Override
	default int topologicalDimension() {
		return 0;
	}
}
