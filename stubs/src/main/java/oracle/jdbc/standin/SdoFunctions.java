// Stand-in: Java functions behind the SQL functions the project expects from its database server (H2 aliases).
package oracle.jdbc.standin;

import java.sql.SQLException;
import java.sql.Struct;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.geometry.SdoGeometryStruct;

/**
 * Static methods named by the aliases of session-setup.sql. Parameters that receive
 * another alias's array are declared Object, as H2 hands such values over deserialized.
 */
public final class SdoFunctions {
	private SdoFunctions() {
	}

	/** EMPTY_BLOB(): a zero-length, non-null BLOB. */
	public static byte[] emptyBlob() {
		return new byte[0];
	}

	/** SDO_LRS.GEOM_SEGMENT_LENGTH(geom): planar length, the sum of the point-to-point distances; NULL for NULL. */
	public static Double geomSegmentLength(Object geometry) throws SQLException {
		if (geometry == null) return null;
		JGeometry geom = JGeometry.loadJS((Struct) geometry);
		int dims = geom.getDimensions();
		double[] ords = geom.getOrdinatesArray();
		double length = 0;
		for (int i = dims; ords != null && i + dims <= ords.length; i += dims) {
			double sum = 0;
			for (int d = 0; d < dims; d++) {
				double delta = ords[i + d] - ords[i - dims + d];
				sum += delta * delta;
			}
			length += Math.sqrt(sum);
		}
		return length;
	}

	/** SDO_GEOMETRY(gtype, srid, point, elemInfo, ordinates); a NULL srid is stored as 0 (none). */
	public static Object sdoGeometry(Integer gtype, Integer srid, Object point, Object elemInfo, Object ordinates) {
		return new SdoGeometryStruct(gtype, srid == null ? 0 : srid, (double[]) point, (int[]) elemInfo,
				(double[]) ordinates);
	}

	/** SDO_POINT_TYPE(x, y, z): {x, y}, or {x, y, z} when z is not NULL. */
	public static Object sdoPointType(Double x, Double y, Double z) {
		return z == null ? new double[] { x, y } : new double[] { x, y, z };
	}

	public static Object sdoElemInfoArray(Integer... values) {
		int[] array = new int[values.length];
		for (int i = 0; i < values.length; i++) array[i] = values[i];
		return array;
	}

	public static Object sdoOrdinateArray(Double... values) {
		double[] array = new double[values.length];
		for (int i = 0; i < values.length; i++) array[i] = values[i];
		return array;
	}

	/** SDO_STRING_ARRAY(text...): stored as a VARCHAR ARRAY. */
	public static String[] sdoStringArray(String... values) {
		return values;
	}
}
