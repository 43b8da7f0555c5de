/*
 * Builds circles in code, from a centre and radius or from three points, and checks their derived
 * shape; also checks that an empty multicurve is refused.
 */
package oracle.spatial.dep3prt.sdojson;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * J3: geometries built in code answer their queries.
 */
class GeometryBuildTest {

	@Test
	void circles() {
		CircleImpl c = new CircleImpl(new Directposition(new double[] {2, 2}), 1.0, null);
		assertEquals(5, c.numDatapoints());
		assertEquals(new Directposition(new double[] {1, 2}), c.lastPosition());
		assertTrue(c.isClosed());
		assertEquals(GeometryType.LINE, c.getType());
		assertEquals(2, c.topologicalDimension());

		// Points (1,0), (0,1) and (-1,0) lie on the unit circle, so the centre is the origin and
		// the radius 1.
		c = new CircleImpl(new DirectpositionArray(new double[] {1, 0}, new double[] {0, 1}, new double[] {-1, 0}), null);
		assertEquals(new Directposition(new double[] {0, 0}), c.center());
		assertEquals(1.0, c.radius(), 1e-12);
		// collinear points: no arc, the mean of the points is the centre
		c = new CircleImpl(new DirectpositionArray(new double[] {0, 0}, new double[] {1, 0}, new double[] {2, 0}), null);
		assertEquals(new Directposition(new double[] {1, 0}), c.center());
		// Radius 1.0 is the distance from that mean (1,0) to either end point.
		assertEquals(1.0, c.radius());
	}

	@Test
	void emptyMulticurveIsRejected() {
		assertEquals("Multicurve can not be created empty",
				assertThrows(IllegalArgumentException.class, () -> new MulticurveImpl(new Curve[0], null)).getMessage());
	}
}
