/*
 * Declares a box given by two corners, ll and ur, that reports itself as a SOLID of topological
 * dimension 3 and is written to JSON by GeometrySerializer.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonDeserialize
@JsonSerialize(using=GeometrySerializer.class)
public interface Axisorientedbox extends Surface {
	DirectpositionArray extremecorners();
	Directposition ll();
	Directposition ur();

	@Override
	default GeometryType getType() {
		return GeometryType.SOLID;
	}
	
	@Override 
	default int topologicalDimension() {
		return 3;
	}
}
