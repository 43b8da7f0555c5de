// Stand-in: the geometry API's JGeometry class (only the members the parts call).
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;

public class JGeometry {

	/** dims * 1000 + type (1 point, 2 line) */
	private final int gtype;
	/** 0 when none */
	private final int srid;
	/** SDO_POINT, or null */
	private final double[] point;
	private final int[] elemInfo;
	private final double[] ordinates;

	JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
		this.gtype = gtype;
		this.srid = srid;
		this.point = point;
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	/** The geometry held by a stored SDO_GEOMETRY value; null for null. */
	public static JGeometry loadJS(Struct st) throws SQLException {
		if (st == null) return null;
		Object[] a = st.getAttributes();
		return new JGeometry((Integer) a[0], (Integer) a[1], (double[]) a[2], (int[]) a[3], (double[]) a[4]);
	}

	/** The SDO_GEOMETRY value holding the geometry, to be bound with setObject. */
	public static Struct storeJS(JGeometry geom, Connection conn) throws SQLException {
		return new SdoGeometryStruct(geom.gtype, geom.srid, geom.point, geom.elemInfo, geom.ordinates);
	}

	/** A line string over a copy of coords (dim values per vertex). */
	public static JGeometry createLinearLineString(double[] coords, int dim, int srid) {
		return new JGeometry(dim * 1000 + 2, srid, null, new int[] { 1, 2, 1 }, coords.clone());
	}

	public int getDimensions() {
		return gtype / 1000;
	}

	public int getSRID() {
		return srid;
	}

	/** For a point, its first getDimensions() values (from SDO_POINT, else the ordinates); null otherwise. */
	public double[] getPoint() {
		if (gtype % 1000 != 1) return null;
		return Arrays.copyOf(point != null ? point : ordinates, getDimensions());
	}

	/** The ordinates, null when there are none. */
	public double[] getOrdinatesArray() {
		return ordinates;
	}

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
