package oracle.dbtools.jarcl;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Adds every entry of a jar to a resources builder.
 */
class JarProcessor<T extends Resources> {

	private final Resources.Builder builder;

	JarProcessor(Resources.Builder builder) {
		this.builder = builder;
	}

	/**
	 * Resets the builder, then adds each entry of jar under its name. jar is not closed.
	 */
	void apply(InputStream jar) throws IOException {
		builder.reset();
		ZipInputStream zip = new ZipInputStream(jar);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			builder.resource(entry.getName(), zip);
		}
	}
}
