/*
 * A point holding its position, an optional orientation and an optional optimized flag; its
 * coordinate dimension is the length of its position.
 */
package oracle.spatial.dep3prt.sdojson;

public class PointImpl extends GeomObject implements Point {
	private Directposition position;
	private Directposition orientation;
	private Boolean optimized;

	public PointImpl(Directposition position, Directposition orientation, Boolean optimized, RsidRef rsidRef) {
		this.position=position;
		this.orientation=orientation;
		this.optimized=optimized;
		setRsidRef(rsidRef);
		// Runs after the fields are set, as it reads position, so position must not be null.
		setCoordinateDimension(actualCoordinateDimension());
	}
	@Override
	public Boolean isOptimized() {
		return optimized;
	}
	@Override
	public Directposition directposition() {
		return position;
	}
	@Override
	public Directposition orientation() {
		return orientation;
	}
	@Override
	int actualCoordinateDimension() {
		return position.ordsLength();
	}
}
