package oracle.dbtools.jarcl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resources by name, iterated in the order they were added.
 */
class Resources implements Iterable<String> {

	private final Map<String, Resource> resources;

	private Resources(Map<String, Resource> resources) {
		this.resources = resources;
	}

	@Override
	public Iterator<String> iterator() {
		return resources.keySet().iterator();
	}

	Resource resource(String name) {
		return resources.get(name);
	}

	static class Builder {

		private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();

		/**
		 * Removes every resource added so far.
		 */
		public Builder reset() {
			resources.clear();
			return this;
		}

		/**
		 * Reads content to its end at once. The first content given for a name wins; later ones
		 * are read and dropped.
		 */
		Builder resource(String name, InputStream content) throws IOException {
			byte[] bytes = content.readAllBytes();
			resources.putIfAbsent(name, new Resource(name, bytes));
			return this;
		}

		Resources build() {
			return new Resources(new LinkedHashMap<String, Resource>(resources));
		}
	}
}
