/*
 * Immutable knot holding a value and a multiplicity. The JsonProperty names match the fields
 * KnotDeserializer requires, so a serialized knot reads back unchanged.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonProperty;

public class KnotImpl implements Knot {

	private double value;
	private int multiplicity;

	public KnotImpl(double value, int multiplicity) {
		this.value = value;
		this.multiplicity = multiplicity;
	}

	@Override
	@JsonProperty("multiplicity")
	public int multiplicity() {
		return multiplicity;
	}

	@Override
	@JsonProperty("value")
	public double value() {
		return this.value;
	}
}
