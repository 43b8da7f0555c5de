package oracle.spatial.dep3prt.sdojson;

import java.util.List;

/**
 * Bounded by surfaces, each a Surface or an Axisorientedbox.
 */
public interface Solid extends Geometry {
	List<Surface> surfaces();

	@Override
	default GeometryType getType() {
		return GeometryType.SOLID;
	}
	@Override
	default int topologicalDimension() {
		return 3;
	}
}
