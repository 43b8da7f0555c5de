/*
 * Geometry holding a list of solids, typed MULTISOLID with topological dimension 3, and written as
 * "compositesolid".
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize
public interface Multisolid extends Geometry {

	List<Solid> solids();
	int numSolids();
	Solid solid(int i);


	public default GeometryType getType() { return GeometryType.MULTISOLID; }
	public default int topologicalDimension() { return 3; }
}
