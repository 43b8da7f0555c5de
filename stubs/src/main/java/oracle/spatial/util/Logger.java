// Stand-in: the spatial library's logger; prints a message as one stderr line when its level reaches the global level.
package oracle.spatial.util;

/** A named logger. Levels: debug 3, info 4, error 7; messages below the global level (7 until set) are dropped. */
public final class Logger {
	private static final int DEBUG = 3;
	private static final int INFO = 4;
	private static final int ERROR = 7;
	private static volatile int globalLevel = 7;

	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	/** A logger for that name. */
	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	/** Sets the one global level (FATAL 9, ERROR 7, WARN 5, INFO 4, DEBUG 3, FINEST 0). */
	public static void setGlobalLevel(int level) {
		globalLevel = level;
	}

	/** Prints {@code msg} at level 3. */
	public void debug(String msg) {
		log(DEBUG, "DEBUG", msg);
	}

	/** Prints {@code msg} at level 4. */
	public void info(String msg) {
		log(INFO, "INFO", msg);
	}

	/** Prints {@code String.valueOf(msg)} at level 7. */
	public void error(Object msg) {
		log(ERROR, "ERROR", msg);
	}

	private void log(int level, String label, Object msg) {
		if (level >= globalLevel) {
			System.err.println("[" + label + "] " + name + ": " + msg);
		}
	}
}
