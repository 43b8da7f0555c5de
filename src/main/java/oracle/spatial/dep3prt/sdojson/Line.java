/*
 * Represents one segment whose datapoints are joined either by straight lines or by circular arcs,
 * and it also answers the curve accessors as a single segment. Each constructor ends by setting
 * the rsid reference and then the coordinate dimension. The dimension is taken from the ordinate
 * count of the first datapoint, so datapoints must be non-empty. Serialization goes through
 * GeometrySerializer, which writes "line" or "circulararc" according to the interpolation.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collections;
import java.util.List;

/**
 * A single segment of a curve, also known as a LineString in GeoJSON.
 * It can also handle circular arcs.
 * See {@link Nurbscurve} for higher order curves
 */
@JsonSerialize(using=GeometrySerializer.class)
@JsonDeserialize
public class Line extends GeomObject implements Segment {

	private CurveInterpolation interpolation;
	private DirectpositionArray datapoints;
	private Boolean optimized;// FIXME optimized needs to inserted into format and here

	@JsonCreator
	public Line(
			@JsonProperty("interpolation") CurveInterpolation interpolation,
			@JsonProperty("datapoints") DirectpositionArray datapoints,
			@JsonProperty("optimized") Boolean optimized) {
		// Jackson builds lines through this constructor with no rsid reference; the delegate turns
		// a missing interpolation into LINE.
		this(interpolation, datapoints, null, optimized);
	}

	public Line(DirectpositionArray datapoints, RsidRef rsid) {
		this.interpolation = CurveInterpolation.LINE;
		this.datapoints = datapoints;
		this.optimized = null;
		setRsidRef(rsid);
		setCoordinateDimension(actualCoordinateDimension());
	}

	/**
	 * Accepts only LINE or CIRCULAR interpolation, non-null coordinates and at least one ordinate,
	 * and throws IllegalArgumentException otherwise.
	 */
	public Line(CurveInterpolation interpolation, CoordTree coordinates, RsidRef rsid, Boolean optimized) {
		this.interpolation = interpolation;
		this.optimized = optimized;
		if ((interpolation != CurveInterpolation.LINE) && (interpolation != CurveInterpolation.CIRCULAR))
			throw new IllegalArgumentException(interpolation + " interpolation can not be constructed with this class");
		if (coordinates == null)
			throw new IllegalArgumentException("Coordinates required");
		if (coordinates.numOrdinates() > 0) {
			this.datapoints = new DirectpositionArray(coordinates, false);
			setRsidRef(rsid);
			setCoordinateDimension(actualCoordinateDimension());
		} else {
			throw new IllegalArgumentException(interpolation + " interpolation requires flat array of numbers");
		}
	}

	/**
	 * A null interpolation defaults to LINE; no other argument is checked here.
	 */
	public Line(CurveInterpolation interpolation, DirectpositionArray datapoints, RsidRef rsid, Boolean optimized) {
		this.interpolation = interpolation;
		this.datapoints = datapoints;
		this.optimized = optimized;
		if (this.interpolation == null)
			this.interpolation = CurveInterpolation.LINE;
		setRsidRef(rsid);
		setCoordinateDimension(actualCoordinateDimension());
	}

	public void setInterpolation(CurveInterpolation interpolation) {
		this.interpolation = interpolation;
	}

	public CurveInterpolation getInterpolation() {
		return this.interpolation;
	}

	public DirectpositionArray getDatapoints() {
		return this.datapoints;
	}

	@Override
	public Directposition firstPosition() {
		return this.datapoints.get(0);
	}

	@Override
	public Directposition lastPosition() {
		// Throws for an empty datapoints array, since the index becomes -1.
		return this.datapoints.get(this.datapoints.size()-1);
	}

	@Override
	public int numSegments() {
		return 1;
	}

	@Override
	public Segment segment(int i) {
		// A line is its own only segment, so index 0 returns this and any other index is rejected.
		if (i != 0) throw new IllegalArgumentException("No such segement");
		return this;
	}

	@Override
	public List<Segment> segments() {
		return Collections.singletonList(this);
	}

	@Override
	public GeometryType getType() {
		return GeometryType.LINE;
	}

	@Override
	public CurveInterpolation interpolation() {
		return this.interpolation;
	}

	@Override
	public DirectpositionArray datapoints() {
		return this.datapoints;
	}

	@Override
	public int numDatapoints() {
		return this.datapoints.size();
	}

	@Override
	public Directposition datapoint(int i) {
		return this.datapoints.get(i);
	}

	/**
	 * The ordinate count of the first datapoint, for example 3 for positions with x, y and z.
	 */
	@Override
	int actualCoordinateDimension() {
		return this.datapoints.get(0).ordsLength();
	}
}
