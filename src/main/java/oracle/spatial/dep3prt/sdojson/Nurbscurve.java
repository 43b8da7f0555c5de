/*
 * A segment defined by a degree, indexed control points and knots; Jackson deserializes it as
 * NurbscurveImpl.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as=NurbscurveImpl.class)
public interface Nurbscurve extends Segment {

	public int degree();
	public int numControlpoints();
	public Controlpoint controlpoint(int i);
	public int numKnots();
	public Knot knot(int i);

}
