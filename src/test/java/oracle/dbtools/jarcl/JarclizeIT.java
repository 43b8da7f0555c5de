/*
 * Builds a tiny application archive, runs the packaged jarcl jar on it in a separate JVM, and then
 * starts the rewritten archive itself. A class compiled here is nested as a library jar under
 * WEB-INF/lib of a war. The final run therefore shows the rewritten war can launch a class held in
 * a nested jar.
 */
package oracle.dbtools.jarcl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged jarcl jar on an archive made here, then runs the rewritten archive.
 */
class JarclizeIT {

	@TempDir
	Path dir;

	@Test
	void rewrittenArchiveStartsTheNamedClass() throws Exception {
		String jarcl = jarclJar();
		Path src = Files.writeString(dir.resolve("Hello.java"), "package demo; public class Hello { public static void main(String[] a) {"
				+ " System.out.println(\"Hello \" + String.join(\" \", a)); } }");
		// The system compiler is used, so this needs a JDK; ToolProvider returns null under a
		// plain runtime.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
		Path helloJar = dir.resolve("hello.jar");
		zip(helloJar, "demo/Hello.class", Files.readAllBytes(dir.resolve("demo/Hello.class")));
		Path war = dir.resolve("app.war");
		zip(war, "WEB-INF/lib/hello.jar", Files.readAllBytes(helloJar), "index.html", "x\n".getBytes(UTF_8));
		// Kept to prove that the first run, with no main class, leaves the archive byte for byte
		// unchanged.
		byte[] original = Files.readAllBytes(war);

		// Main class left out: usage and arguments printed, archive untouched.
		assertEquals("Usage: java -jar jarcl.jar apex.war oracle.dbtools.standalone.EntryPoint\n[app.war]\n",
				java("-jar", jarcl, "app.war"));
		assertArrayEquals(original, Files.readAllBytes(war));

		// A missing target is left alone.
		assertEquals("", java("-jar", jarcl, "missing.war", "demo.Hello"));
		assertFalse(Files.exists(dir.resolve("missing.war")));

		// With a main class the rewrite prints nothing and sets Main-Class to the jarcl entry
		// point. It records the chosen class in jarcl.properties and keeps the war's own entries.
		assertEquals("", java("-jar", jarcl, "app.war", "demo.Hello"));
		try (JarFile jar = new JarFile(war.toFile())) {
			assertEquals("oracle.dbtools.jarcl.Entrypoint", jar.getManifest().getMainAttributes().getValue("Main-Class"));
			assertEquals("main.class=demo.Hello", new String(jar.getInputStream(jar.getEntry("jarcl.properties")).readAllBytes(), UTF_8));
			assertNotNull(jar.getEntry("index.html"));
			assertNotNull(jar.getEntry("oracle/dbtools/jarcl/Entrypoint.class"));
		}

		assertEquals("Hello world\n", java("-jar", "app.war", "world"));
	}

	private static String jarclJar() throws Exception {
		// Takes the first jar matching the pattern in target, relative to the working directory,
		// so the package step must have run; with none, next throws NoSuchElementException.
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of("target"), "*-jarcl.jar")) {
			return jars.iterator().next().toAbsolutePath().toString();
		}
	}

	/**
	 * Arguments alternate between an entry name and its byte[] content.
	 */
	private static void zip(Path file, Object... namesAndContents) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
				zip.write((byte[]) namesAndContents[i + 1]);
			}
		}
	}

	private String java(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Closing stdin and draining the merged output before waitFor keep the child from waiting
		// for input or blocking on a full pipe. Line separators are normalised so expected text
		// can use \n.
		process.getOutputStream().close();
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		assertEquals(0, process.waitFor(), output);
		return output.replace(System.lineSeparator(), "\n");
	}
}
