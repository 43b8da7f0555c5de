/*
 * An immutable weighted control point that Jackson builds through the creator and writes back
 * through the two annotated accessors, under the same field names, weightedpoint and weight.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A weighted control point of a NURBS curve: {"weightedpoint":[..],"weight":d}.
 */
public final class Nurbspoint {
	private final Directposition weightedpoint;
	private final double weight;

	@JsonCreator
	public Nurbspoint(@JsonProperty("weightedpoint") Directposition weightedpoint, @JsonProperty("weight") double weight) {
		this.weightedpoint=weightedpoint;
		this.weight=weight;
	}
	@JsonProperty("weightedpoint")
	public Directposition weightedpoint() {
		return weightedpoint;
	}
	@JsonProperty("weight")
	public double weight() {
		return weight;
	}
}
