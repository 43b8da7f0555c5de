/*
 * Declares a circle as a Segment known by center and radius that reports itself as a LINE of
 * topological dimension 2 with a compact description.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using=GeometrySerializer.class) 
@JsonDeserialize
public interface Circle extends Segment {
	// Circle is a Segment described by its center and radius
	Directposition center();
	double radius();
	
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
	@Override
	public DirectpositionArray datapoints();

}
