/*
 * Checks the JSON form of a knot: it is written as value and multiplicity, read back through the
 * Knot type, and refused when the value is an integer literal.
 */
package oracle.spatial.dep3prt.sdojson;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

/**
 * J5: a knot writes as value and multiplicity and reads back; loose number types are refused.
 */
class KnotTest {
	private final ObjectMapper m = new ObjectMapper();

	@Test
	void knotRoundTrips() throws Exception {
		String json = m.writeValueAsString(new KnotImpl(0.5, 2));
		assertEquals("{\"value\":0.5,\"multiplicity\":2}", json);
		Knot k = m.readValue(json, Knot.class);
		assertEquals(0.5, k.value());
		assertEquals(2, k.multiplicity());
	}

	@Test
	void intValueIsRejected() {
		// The literal 1 is read as an integer, not a double, so reading fails with an
		// IllegalArgumentException whose message ends with the input JSON.
		assertEquals("Malformed knot, value should be double, multiplicity should be int {\"value\":1,\"multiplicity\":2}",
				assertThrows(IllegalArgumentException.class, () -> m.readValue("{\"value\":1,\"multiplicity\":2}", Knot.class)).getMessage());
	}
}
