/*
 * Declares a weighted position with its weight, deserialized by Jackson as ControlpointImpl.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as=ControlpointImpl.class)
public interface Controlpoint {
	Directposition weightedpoint();
	double weight();
}
