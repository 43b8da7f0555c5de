// Stand-in: Oracle Spatial's logger; prints a message as one stderr line when its level reaches the global level.
package oracle.spatial.util;

/** A named logger. Levels: debug 3; messages below the global level (7 until set) are dropped. */
public final class Logger {
	private static final int DEBUG = 3;
	private static volatile int globalLevel = 7;

	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	/** A logger for that name. */
	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	/** Prints {@code msg} at level 3. */
	public void debug(String msg) {
		log(DEBUG, "DEBUG", msg);
	}

	private void log(int level, String label, Object msg) {
		if (level >= globalLevel) {
			System.err.println("[" + label + "] " + name + ": " + msg);
		}
	}
}
