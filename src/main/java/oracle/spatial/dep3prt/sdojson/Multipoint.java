/*
 * Geometry made of a list of point positions, typed MULTIPOINT with topological dimension 0;
 * GeometrySerializer wraps it in a geometry collection.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize
public interface Multipoint extends Geometry {

	public default GeometryType getType() {
		return GeometryType.MULTIPOINT;
	}

	public default int topologicalDimension() { return 0; }
	public DirectpositionArray datapoints();
	public int numDatapoints();
	public Directposition datapoint(int i);
}
