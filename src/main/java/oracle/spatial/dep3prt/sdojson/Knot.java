/*
 * A NURBS knot value with its multiplicity, read from JSON by KnotDeserializer.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = KnotDeserializer.class)
public interface Knot {
	double value();
	int multiplicity();
}
