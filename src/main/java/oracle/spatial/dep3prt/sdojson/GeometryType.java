/*
 * Kinds returned by getType; EMPTY marks the empty collection.
 */
package oracle.spatial.dep3prt.sdojson;

public enum GeometryType {
	POINT, MULTIPOINT, CURVE, LINE, SPLINECURVE, POLYGON, SURFACE, SOLID, MULTISOLID, COLLECTION, EMPTY
}
