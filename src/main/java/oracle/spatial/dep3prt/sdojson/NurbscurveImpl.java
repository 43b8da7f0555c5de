/*
 * A NURBS curve Jackson builds from degree, control points and knots, serving as its own only
 * segment, so curve and segment calls reach the same object. The constructor rejects an empty
 * control point list, since the first control point fixes the coordinate dimension and is read by
 * firstPosition. Data points are derived on each call, never stored.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

/**
 * A NURBS curve, its own single segment. The datapoints are the control points' weighted points.
 */
@JsonDeserialize
public class NurbscurveImpl extends GeomObject implements Nurbscurve {
	private int degree;
	private List<Controlpoint> controlpoints;
	private List<Knot> knots;

	@JsonCreator
	public NurbscurveImpl(
			@JsonProperty("degree") int degree,
			@JsonProperty("controlpoints") List<Controlpoint> controlpoints,
			@JsonProperty("knots") List<Knot> knots) {
		// Jackson creator: an empty rsid reference, which the reader replaces afterwards.
		if(controlpoints==null || controlpoints.size()==0)
			throw new IllegalArgumentException("Nurbscurve requires a non-empty list of controlpoints");
		this.degree=degree;
		this.controlpoints=controlpoints;
		this.knots=knots;
		// A null gives a new reference whose root is this curve, until a reader swaps in a shared
		// one.
		setRsidRef(null);
		// Must follow the empty check: it reads control point 0.
		setCoordinateDimension(actualCoordinateDimension());
	}
	@Override
	public int degree() {
		return degree;
	}
	@Override
	public int numControlpoints() {
		return controlpoints.size();
	}
	@Override
	public Controlpoint controlpoint(int i) {
		return controlpoints.get(i);
	}
	@Override
	public int numKnots() {
		return knots.size();
	}
	@Override
	public Knot knot(int i) {
		return knots.get(i);
	}
	@Override
	public CurveInterpolation interpolation() {
		return CurveInterpolation.NURBS;
	}
	@Override
	public DirectpositionArray datapoints() {
		// A new array on each call, in control point order.
		Directposition[] points=new Directposition[controlpoints.size()];
		for(int i=0;i<points.length;++i) points[i]=controlpoints.get(i).weightedpoint();
		return new DirectpositionArray(points, false);
	}
	@Override
	public int numDatapoints() {
		return controlpoints.size();
	}
	@Override
	public Directposition datapoint(int i) {
		return controlpoints.get(i).weightedpoint();
	}
	@Override
	public Directposition firstPosition() {
		return datapoint(0);
	}
	@Override
	public Directposition lastPosition() {
		// Index size-1 is valid, as the list is never empty after construction.
		return datapoint(controlpoints.size()-1);
	}
	@Override
	public int numSegments() {
		return 1;
	}
	@Override
	public Segment segment(int index) {
		// Only index 0 exists; any other throws IllegalArgumentException.
		if(index!=0) throw new IllegalArgumentException("No such segment");
		// The curve is its own segment.
		return this;
	}
	@Override
	public List<Segment> segments() {
		return Collections.singletonList(this);
	}
	@Override
	public GeometryType getType() {
		return GeometryType.SPLINECURVE;
	}
	@Override
	int actualCoordinateDimension() {
		// Taken from the first control point only; the others are not checked against it.
		return datapoint(0).ordsLength();
	}
}
