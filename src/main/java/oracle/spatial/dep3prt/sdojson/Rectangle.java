package oracle.spatial.dep3prt.sdojson;

/**
 * An axis-aligned rectangle, described by its lower-left and upper-right corners. Like a circle it
 * is typed as a line with topological dimension 2 and a compact description.
 */
public interface Rectangle extends Segment {
	DirectpositionArray extremecorners();

	@Override
	default GeometryType getType() {
		return GeometryType.LINE;
	}
	@Override
	default int topologicalDimension() {
		return 2;
	}
	@Override
	default boolean hasCompactDescription() {
		return true;
	}
}
