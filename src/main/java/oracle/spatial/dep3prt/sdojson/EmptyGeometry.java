/*
 * The geometry read from an empty "collection" array; it has no parts and keeps only the
 * coordinate dimension given to it.
 */
package oracle.spatial.dep3prt.sdojson;

/**
 * The empty geometry, written as "collection": [].
 */
final class EmptyGeometry extends GeomObject {
	private final int coordinateDimension;

	EmptyGeometry(int coordinateDimension, RsidRef rsidRef) {
		this.coordinateDimension=coordinateDimension;
		setRsidRef(rsidRef);
		setCoordinateDimension(actualCoordinateDimension());
	}
	@Override
	public GeometryType getType() {
		return GeometryType.EMPTY;
	}
	@Override
	public int topologicalDimension() {
		// -1, below a point's 0, as this geometry has no parts.
		return -1;
	}
	@Override
	int actualCoordinateDimension() {
		return coordinateDimension;
	}
}
