/*
 * Reads @PathTemplate by reflection from a nested class that sets only value and methods, and
 * checks the default of every other member. getAnnotation finds it only because the annotation is
 * kept at runtime.
 */
package oracle.dbtools.plugin.api.http.annotations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

class PathTemplateTest {

	@PathTemplate(value = "stuff", methods = "GET")
	static class Stuff {
	}

	@Test
	void readByReflectionWithItsDefaults() {
		PathTemplate p = Stuff.class.getAnnotation(PathTemplate.class);
		assertEquals("stuff", p.value());
		assertArrayEquals(new String[] { "GET" }, p.methods());
		assertEquals(-1, p.pageSize());
		assertEquals(CrossOriginSharingPolicy.INHERIT, p.cors());
		assertEquals(DocumentationPolicy.AUTHORIZED, p.documentation());
		assertEquals(TransportPolicy.ANY, p.transport());
		assertEquals(PaginationStrategy.NONE, p.pagination());
	}
}
