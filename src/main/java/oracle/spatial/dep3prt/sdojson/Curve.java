/*
 * Declares a curve built from segments, exposing its first and last positions and its segments.
 * isClosed compares the two end positions with Directposition.equals, so the ends must match
 * exactly, and the topological dimension is 1.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(using=GeometryDeserializer.class)
@JsonIgnoreProperties("allSegments")
public interface Curve extends Geometry {
	@JsonIgnore default boolean isClosed() { return firstPosition().equals(lastPosition()); }
	
	@JsonIgnore Directposition firstPosition();
	@JsonIgnore Directposition lastPosition();

	@JsonIgnore int numSegments();
	Segment segment(int index);
	List<Segment> segments(); 

	@Override
	default int topologicalDimension() {
		return 1;
	}


}
