/*
 * Checks that Jackson writes geometries built in code as JSON whose srid, rsid, spatialdimension
 * and coordinatedimension sit only on the root object, while member lines of a collection or
 * polygon write just their own body. A read-then-write round trip keeps both dimensions and keeps
 * srid when rsid and srid are both read. A line with geodesic interpolation fails to write. One
 * ObjectMapper per test instance serves every call.
 */
package oracle.spatial.dep3prt.sdojson;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * J1 and J4: geometries built in code write as JSON, with the reference fields on the root only.
 */
class GeometryWriteTest {
	private final ObjectMapper m = new ObjectMapper();

	/** Two points, the first half of the ordinates and the second. */
	private static DirectpositionArray dpa(double... ords) {
		// Each point takes half the ordinates: for six ordinates this passes 0, 3 and 3, which the
		// expected JSON shows as the points (0,0,0) and (1,1,1).
		return new DirectpositionArray(ords, 0, ords.length / 2, ords.length / 2);
	}

	@Test
	void writesReferenceFieldsOnTheRootOnly() throws Exception {
		assertEquals("{\"srid\":4326,\"line\":{\"datapoints\":[[0.0,0.0],[1.0,1.0]]}}",
				m.writeValueAsString(new Line(dpa(0, 0, 1, 1), new RsidRef(new Rsid(null, 4326)))));
		// With a null reference the root still carries spatialdimension 3, matching the three
		// ordinates per point, and no srid.
		assertEquals("{\"spatialdimension\":3,\"line\":{\"datapoints\":[[0.0,0.0,0.0],[1.0,1.0,1.0]]}}",
				m.writeValueAsString(new Line(dpa(0, 0, 0, 1, 1, 1), null)));
		List<Geometry> lines = List.of(new Line(dpa(0, 0, 0, 1, 1, 1), null), new Line(dpa(1, 1, 1, 2, 2, 2), null));
		// The collection's rsid and dimension go on the root; each member line, built with a null
		// reference, writes only its line body.
		assertEquals("{\"rsid\":\"EPSG:4979\",\"spatialdimension\":3,\"geometrycollection\":{\"geometries\":["
				+ "{\"line\":{\"datapoints\":[[0.0,0.0,0.0],[1.0,1.0,1.0]]}},{\"line\":{\"datapoints\":[[1.0,1.0,1.0],[2.0,2.0,2.0]]}}]}}",
				m.writeValueAsString(new CollectionImpl(lines, new RsidRef(new Rsid("EPSG:4979", null)))));
		// a polygon built in code hands its reference to its rings
		assertEquals("{\"spatialdimension\":3,\"polygon\":{\"boundary\":[{\"line\":{\"datapoints\":[[0.0,0.0,0.0],[1.0,1.0,1.0]]}}]}}",
				m.writeValueAsString(new PolygonImpl(List.of(new Line(dpa(0, 0, 0, 1, 1, 1), null)), null)));
		// Both dimensions survive a read and write even though they differ, 3 and 2.
		String both = "{\"coordinatedimension\":3,\"spatialdimension\":2,\"point\":{\"directposition\":[1.0,2.0,7.0]}}";
		assertEquals(both, m.writeValueAsString(m.readValue(both, Geometry.class)));
		// When the input has both rsid and srid, only srid is written back.
		assertEquals("{\"srid\":4326,\"point\":{\"directposition\":[1.0,2.0]}}",
				m.writeValueAsString(m.readValue("{\"rsid\":\"4326\",\"srid\":4326,\"point\":{\"directposition\":[1.0,2.0]}}", Geometry.class)));
	}

	@Test
	void geodesicLineIsNotWritten() {
		Line geodesic = new Line(CurveInterpolation.GEODESIC, dpa(0, 0, 1, 1), null, null);
		// The failure reaches the caller as a JsonMappingException; only the start of its message
		// is checked.
		JsonMappingException e = assertThrows(JsonMappingException.class, () -> m.writeValueAsString(geodesic));
		assertTrue(e.getMessage().startsWith("Internal error, interpolation GEODESIC unexpected"), e.getMessage());
	}
}
