package oracle.spatial.dep3prt.sdojson;

/**
 * One piece of a curve, given by its datapoints and how they are joined.
 */
public interface Segment extends Curve {
	CurveInterpolation interpolation();
	DirectpositionArray datapoints();
	int numDatapoints();
	Directposition datapoint(int i);
}
