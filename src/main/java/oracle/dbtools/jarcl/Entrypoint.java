package oracle.dbtools.jarcl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.jarcl.zip.Bytes;
import oracle.dbtools.jarcl.zip.ZipItem;
import oracle.dbtools.jarcl.zip.Zips;

/**
 * Main class of an archive rewritten by {@link Jarclize}: loads the classes of the jars nested in
 * the archive and starts the class named by main.class in jarcl.properties.
 */
public class Entrypoint {

	/**
	 * @return the archive file that holds type
	 */
	static File jar(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = Entrypoint.class.getClassLoader().getResourceAsStream("jarcl.properties")) {
			properties.load(in);
		}
		String mainClass = properties.getProperty("main.class");

		// Items of every nested jar by name; the first one found wins.
		Map<String, ZipItem> items = new HashMap<String, ZipItem>();
		byte[] self = Files.readAllBytes(jar(Entrypoint.class).toPath());
		for (ZipItem item : Zips.parse(Bytes.wrap(self))) {
			if (item.name().endsWith(".jar")) {
				for (ZipItem inner : Zips.parse(Bytes.wrap(item.content()))) {
					items.putIfAbsent(inner.name(), inner);
				}
			}
		}

		ClassLoader loader = new NestedJarClassLoader(items, Entrypoint.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		Method main = Class.forName(mainClass, true, loader).getMethod("main", String[].class);
		main.invoke(null, (Object) args);
	}

	/**
	 * Defines classes from the items of nested jars, after asking its parent.
	 */
	private static class NestedJarClassLoader extends ClassLoader {

		private final Map<String, ZipItem> items;

		NestedJarClassLoader(Map<String, ZipItem> items, ClassLoader parent) {
			super(parent);
			this.items = items;
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			ZipItem item = items.get(name.replace('.', '/') + ".class");
			if (item == null) {
				throw new ClassNotFoundException(name);
			}
			try {
				byte[] bytes = item.content();
				return defineClass(name, bytes, 0, bytes.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}
}
