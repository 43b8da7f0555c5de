/*
 * How a curve runs between its points; LINE and CIRCULAR are set by the reader.
 */
package oracle.spatial.dep3prt.sdojson;

public enum CurveInterpolation {
	LINE, CIRCULAR, GEODESIC, NURBS
}
