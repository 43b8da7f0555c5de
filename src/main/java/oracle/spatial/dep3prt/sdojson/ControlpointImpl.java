/*
 * Wraps a Nurbspoint and forwards weightedpoint and weight to it; Jackson builds it from a JSON
 * object's nurbspoint property and writes that property back through getNurbspoint.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ControlpointImpl implements Controlpoint {
	private Nurbspoint nurbspoint;
	@JsonCreator
	public ControlpointImpl(@JsonProperty("nurbspoint") Nurbspoint nurbspoint) {
		this.nurbspoint=nurbspoint;
	}
	@JsonProperty("nurbspoint") 
	public Nurbspoint getNurbspoint() {
		return nurbspoint;
	}
	@Override 
	public Directposition weightedpoint() {
		return nurbspoint.weightedpoint();
	}
	@Override
	public double weight() {
		return nurbspoint.weight();
	}
}
