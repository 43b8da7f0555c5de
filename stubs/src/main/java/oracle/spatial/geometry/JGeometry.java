// Stand-in: the geometry API's JGeometry class (only the members the parts call).
package oracle.spatial.geometry;

public class JGeometry {

	/**
	 * Center and radius of the circle through three points.
	 * @return {cx, cy, r}, or null when the points are collinear or repeated (no arc)
	 */
	public static double[] computeArc(double x1, double y1, double x2, double y2, double x3, double y3) {
		double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
		if (d == 0) return null;
		double s1 = x1 * x1 + y1 * y1, s2 = x2 * x2 + y2 * y2, s3 = x3 * x3 + y3 * y3;
		// adding 0.0 turns -0.0 into 0.0
		double cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d + 0.0;
		double cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d + 0.0;
		return new double[] { cx, cy, Math.hypot(x1 - cx, y1 - cy) };
	}
}
