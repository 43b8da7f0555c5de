/*
 * Rewrites an existing jar or war in place so that its manifest names
 * oracle.dbtools.jarcl.Entrypoint as Main-Class and a jarcl.properties entry records the class
 * given on the command line. main checks the arguments and calls modify. modify runs this tool's
 * own jar through a JarProcessor holding the two new resources, then MutatedZip merges them into
 * the target archive. The result is drained back over the original file.
 */
package oracle.dbtools.jarcl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import oracle.dbtools.jarcl.zip.EZipBuilder;

public class Jarclize {

	private static final String MANIFEST = "Manifest-Version: 1.0\r\n" + "Main-Class: oracle.dbtools.jarcl.Entrypoint\r\n";
	private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

	public static void main(String[] args) throws Exception {
		// Anything but exactly two arguments (archive path, main class) only prints usage, and a
		// path that does not exist is skipped without a message.
		if (args.length == 2) {
			File toModify = new File(args[0]);
			String mainClass = args[1];
			
			File self = Entrypoint.jar(Jarclize.class);
			
			if (toModify.exists()) {
				
				InputStream modified = null;
				OutputStream out = null;
				
				try {
					// The new archive is built fully in memory before the FileOutputStream below
					// opens, because opening it truncates the very file being read.
					modified = modify(toModify, self, mainClass);					
					out = new FileOutputStream(toModify);
					
					EZipBuilder.drain(modified, out);
				} finally {
					EZipBuilder.close(modified, out);
				}
			}
		} else {
			CONSOLE.println("Usage: java -jar jarcl.jar apex.war oracle.dbtools.standalone.EntryPoint");
			CONSOLE.println(Arrays.toString(args));
		}
	}	
	
	private static InputStream modify(File jar, File self, String mainClass) throws IOException {
		
		InputStream zip = null;
		InputStream modified = null;
		
		try {
			// new contents for jar file.
			zip = new BufferedInputStream(new FileInputStream(self), 8192);
			Resources.Builder resources = new Resources.Builder() {
				
				@Override
				public Resources.Builder reset() {
					return this;
				}
			};			
			resources.resource(MANIFEST_PATH, manifest());
			resources.resource("jarcl.properties", props(mainClass));
			
			JarProcessor<Resources> processor = new JarProcessor<Resources>(resources);
			try {
				processor.apply(zip);
			} finally {
				EZipBuilder.close(zip);
			}		

			// merge jars.
			zip = new BufferedInputStream(new FileInputStream(jar), 8192);			
			// MutatedZip reads this stream to its end inside its constructor, so closing it in the
			// finally block still leaves the returned stream usable.
			modified = new MutatedZip(zip, resources.build());
			
		} finally {
			EZipBuilder.close(zip);			
		}
		
		return modified;
	}
	
	private static InputStream manifest() {
		return stream(MANIFEST);
	}	
	
	private static InputStream props(String mainClass) {
		return stream("main.class=" + mainClass);
	}
	
	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8")));
	}
	
	private static final PrintStream CONSOLE = System.out;
}
