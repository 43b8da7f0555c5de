/*
 * Reads each JSON text through Jackson into Geometry, then checks the concrete class and
 * GeometryType and compares the rewritten string with the input. Bad inputs must throw
 * IllegalArgumentException with an exact message. Because the comparison is on strings, every
 * input already uses the writer's key order and double notation, such as 1.0 rather than 1.
 */
package oracle.spatial.dep3prt.sdojson;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

/**
 * J2: every kind reads into its class and writes back to the same JSON; each mistake fails with
 * its message.
 */
class GeometryReadTest {
	private final ObjectMapper m = new ObjectMapper();

	/**
	 * Returns the geometry read so callers can query it further; the JSON text serves as the
	 * failure message of each check.
	 */
	private Geometry roundTrip(String json, Class<?> cls, GeometryType type) throws Exception {
		Geometry g = m.readValue(json, Geometry.class);
		assertEquals(cls, g.getClass(), json);
		assertEquals(type, g.getType(), json);
		assertEquals(json, m.writeValueAsString(g));
		return g;
	}

	@Test
	void everyKindRoundTrips() throws Exception {
		Geometry g = roundTrip("{\"srid\":4326,\"point\":{\"optimized\":true,\"directposition\":[1.0,2.0],\"orientation\":[0.0,1.0]}}", PointImpl.class, GeometryType.POINT);
		assertEquals(2, g.coordinateDimension());
		assertEquals(4326, g.getRsid().srid());
		// A geometrycollection holding a single geometry reads as that geometry, here a
		// MultipointImpl, and still writes back in its collection form.
		roundTrip("{\"geometrycollection\":{\"geometries\":[{\"multipoint\":{\"datapoints\":[[1.0,2.0],[3.0,4.0]]}}]}}", MultipointImpl.class, GeometryType.MULTIPOINT);
		assertEquals(1, roundTrip("{\"line\":{\"datapoints\":[[0.0,0.0],[1.0,1.0],[2.0,0.0]]}}", Line.class, GeometryType.LINE).topologicalDimension());
		// A circular arc reads into Line too, told apart by CIRCULAR interpolation.
		Line arc = (Line) roundTrip("{\"circulararc\":{\"datapoints\":[[0.0,0.0],[1.0,1.0],[2.0,0.0]]}}", Line.class, GeometryType.LINE);
		assertEquals(CurveInterpolation.CIRCULAR, arc.interpolation());
		roundTrip("{\"compoundcurve\":[{\"line\":{\"datapoints\":[[0.0,0.0],[2.0,0.0]]}},{\"circulararc\":{\"datapoints\":[[2.0,0.0],[3.0,1.0],[4.0,0.0]]}}]}", CurveImpl.class, GeometryType.CURVE);
		roundTrip("{\"nurbscurve\":{\"degree\":2,\"controlpoints\":[{\"nurbspoint\":{\"weightedpoint\":[0.0,0.0],\"weight\":1.0}},{\"nurbspoint\":{\"weightedpoint\":[1.0,2.0],\"weight\":0.5}},{\"nurbspoint\":{\"weightedpoint\":[2.0,0.0],\"weight\":1.0}}],\"knots\":[{\"value\":0.0,\"multiplicity\":3},{\"value\":1.0,\"multiplicity\":3}]}}", NurbscurveImpl.class, GeometryType.SPLINECURVE);
		// A circle is typed LINE yet has topological dimension 2. Through (0,0), (1,1) and (2,0)
		// its centre is (1,0) with radius 1.
		Circle circle = (Circle) roundTrip("{\"circle\":{\"datapoints\":[[0.0,0.0],[1.0,1.0],[2.0,0.0]]}}", CircleImpl.class, GeometryType.LINE);
		assertEquals(2, circle.topologicalDimension());
		assertEquals(new Directposition(new double[] {1, 0}), circle.center());
		assertEquals(1.0, circle.radius());
		assertTrue(circle.isClosed());
		// A circle given by centre and radius writes back in that form, not as datapoints.
		roundTrip("{\"circle\":{\"center\":[2.0,2.0],\"radius\":1.0}}", CircleImpl.class, GeometryType.LINE);
		assertTrue(((Curve) roundTrip("{\"rectangle\":{\"datapoints\":[[0.0,0.0],[4.0,3.0]]}}", RectangleImpl.class, GeometryType.LINE)).isClosed());
		// The outer ring plus two inner boundaries, a rectangle and a circle, count as three
		// boundaries.
		Polygon polygon = (Polygon) roundTrip("{\"polygon\":{\"boundary\":[{\"line\":{\"datapoints\":[[0.0,0.0],[4.0,0.0],[4.0,4.0],[0.0,4.0],[0.0,0.0]]}},{\"rectangle\":{\"datapoints\":[[1.0,1.0],[2.0,2.0]]}},{\"circle\":{\"datapoints\":[[3.0,2.0],[3.5,2.5],[3.0,3.0]]}}]}}", PolygonImpl.class, GeometryType.POLYGON);
		assertEquals(3, polygon.boundaryCount());
		roundTrip("{\"srid\":4326,\"polygon\":{\"boundary\":[{\"compoundcurve\":[{\"line\":{\"datapoints\":[[0.0,0.0],[2.0,0.0]]}},{\"circulararc\":{\"datapoints\":[[2.0,0.0],[1.0,1.0],[0.0,0.0]]}}]}]}}", PolygonImpl.class, GeometryType.POLYGON);
		// spatialdimension 3 with three-value points gives coordinate and spatial dimension 3.
		g = roundTrip("{\"spatialdimension\":3,\"surface\":{\"polygons\":[{\"polygon\":{\"boundary\":[{\"line\":{\"datapoints\":[[0.0,0.0,0.0],[1.0,0.0,0.0],[1.0,1.0,0.0],[0.0,0.0,0.0]]}}]}}]}}", SurfaceImpl.class, GeometryType.SURFACE);
		assertEquals(3, g.coordinateDimension());
		assertEquals(3, g.spatialDimension());
		assertEquals(3, roundTrip("{\"spatialdimension\":3,\"solid\":{\"surfaces\":[{\"box\":{\"datapoints\":[[0.0,0.0,0.0],[1.0,1.0,1.0]]}}]}}", SolidImpl.class, GeometryType.SOLID).topologicalDimension());
		// The srid set on the composite solid is expected on member solid 0 as well.
		Multisolid ms = (Multisolid) roundTrip("{\"srid\":262152,\"spatialdimension\":3,\"compositesolid\":{\"solids\":[{\"solid\":{\"surfaces\":[{\"box\":{\"datapoints\":[[0.0,0.0,0.0],[1.0,1.0,1.0]]}}]}},{\"solid\":{\"surfaces\":[{\"box\":{\"datapoints\":[[1.0,0.0,0.0],[2.0,1.0,1.0]]}}]}}]}}", MultisolidImpl.class, GeometryType.MULTISOLID);
		assertEquals(262152, ms.solid(0).getRsid().srid());
		Collection c = (Collection) roundTrip("{\"srid\":4326,\"geometrycollection\":{\"geometries\":[{\"point\":{\"directposition\":[1.0,2.0]}},{\"line\":{\"datapoints\":[[0.0,0.0],[1.0,1.0]]}},{\"geometrycollection\":{\"geometries\":[{\"multipoint\":{\"datapoints\":[[5.0,5.0],[6.0,6.0]]}}]}}]}}", CollectionImpl.class, GeometryType.COLLECTION);
		// The nested collection is the third geometry, read as a MultipointImpl; the collection's
		// dimension 1 matches that of its line member.
		assertEquals(3, c.geometryCount());
		assertEquals(MultipointImpl.class, c.getGeometry(2).getClass());
		assertEquals(1, c.topologicalDimension());
		// A "collection" key with an empty array reads as EmptyGeometry.
		assertTrue(roundTrip("{\"collection\":[]}", EmptyGeometry.class, GeometryType.EMPTY).isEmpty());
	}

	@Test
	void mistakesFailWithTheirMessage() {
		// Each row pairs bad JSON with the exact message expected. The inputs are a number where a
		// position belongs, an empty point list, missing coordinates and an arc without points.
		// Others give a gap between segment ends at (2,0) and (3,0), a compound curve nested as a
		// segment, a circle with two points, or 2D points in a box. The rest are an empty
		// composite solid or collection, a non-empty "collection", a srid with no geometry, an
		// unknown key, and a srid on a nested geometry.
		String[][] rows = {
			{"{\"point\":{\"directposition\":5}}", "Unexpected json data: 5 class=class com.fasterxml.jackson.databind.node.IntNode"},
			{"{\"geometrycollection\":{\"geometries\":[{\"multipoint\":{\"datapoints\":[]}}]}}", "Malformed DirectpositionArray"},
			{"{\"line\":{}}", "Coordinates required"},
			{"{\"circulararc\":{\"datapoints\":[]}}", "CIRCULAR interpolation requires flat array of numbers"},
			{"{\"compoundcurve\":[{\"line\":{\"datapoints\":[[0.0,0.0],[2.0,0.0]]}},{\"circulararc\":{\"datapoints\":[[3.0,0.0],[3.0,1.0],[4.0,0.0]]}}]}", "Curve must consist of end-to-end contiguous segments"},
			{"{\"compoundcurve\":[{\"compoundcurve\":[{\"line\":{\"datapoints\":[[0.0,0.0],[2.0,0.0]]}}]}]}", "Segment expected, not {\"compoundcurve\":[{\"line\":{\"datapoints\":[[0.0,0.0],[2.0,0.0]]}}]}"},
			{"{\"circle\":{\"datapoints\":[[0.0,0.0],[1.0,1.0]]}}", "Constructor expects 3 datapoints through the circumfrence"},
			{"{\"solid\":{\"surfaces\":[{\"box\":{\"datapoints\":[[0.0,0.0],[1.0,1.0]]}}]}}", "AxisorientedRectangle needs two, 3D directpositions of the same coordinate dimension"},
			{"{\"compositesolid\":{\"solids\":[]}}", "Multisolid requires a non-empty set of solids"},
			{"{\"geometrycollection\":{\"geometries\":[]}}", "Collection must be non-empty"},
			{"{\"collection\":[{\"point\":{\"directposition\":[1.0,2.0]}}]}", "collection must be an empty array: [{\"point\":{\"directposition\":[1.0,2.0]}}]"},
			{"{\"srid\":4326}", "No geometry in {\"srid\":4326}"},
			{"{\"pt\":{}}", "Unknown geometry key pt in {\"pt\":{}}"},
			{"{\"geometrycollection\":{\"geometries\":[{\"srid\":4326,\"point\":{\"directposition\":[1.0,2.0]}}]}}", "More than one geometry in {\"srid\":4326,\"point\":{\"directposition\":[1.0,2.0]}}"},
		};
		// The loop variable is effectively final on each pass, so the lambda may capture it;
		// row[0] names the failing input.
		for (String[] row : rows)
			assertEquals(row[1], assertThrows(IllegalArgumentException.class, () -> m.readValue(row[0], Geometry.class), row[0]).getMessage());
	}
}
