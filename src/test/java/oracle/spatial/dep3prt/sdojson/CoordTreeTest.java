/*
 * Reads the JSON text into a Jackson tree, hands it to CoordTree.parseCoordinates, and writes the
 * result with CoordTree.CoordinatesSerializer. The serializer is registered through a SimpleModule
 * on the same mapper.
 */
package oracle.spatial.dep3prt.sdojson;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import org.junit.jupiter.api.Test;

/**
 * J6: nested coordinate arrays parse into a tree and write back as doubles.
 */
class CoordTreeTest {
	private final ObjectMapper m = new ObjectMapper();

	@Test
	void treeWritesBack() throws Exception {
		CoordTree tree = CoordTree.parseCoordinates(m.readTree("[[[1,2],[3,4]],[[5,6]]]"));
		// Registered after parsing; only writing needs the serializer.
		m.registerModule(new SimpleModule().addSerializer(CoordTree.class, new CoordTree.CoordinatesSerializer()));
		assertEquals("[[[1.0,2.0],[3.0,4.0]],[[5.0,6.0]]]", m.writeValueAsString(tree));
	}
}
