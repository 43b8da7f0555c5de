/*
 * Keeps a name with its bytes in memory; each content call returns a new stream over the same
 * array, read from its start.
 */
package oracle.dbtools.jarcl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A named content held in memory.
 */
class Resource {

	private final String name;

	private final byte[] content;

	Resource(String name, byte[] content) {
		this.name = name;
		this.content = content;
	}

	String name() {
		return name;
	}

	InputStream content() throws IOException {
		return new ByteArrayInputStream(content);
	}
}
