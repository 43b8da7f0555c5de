// Stand-in: Java functions behind the SQL functions the project expects from its database server (H2 aliases).
package oracle.jdbc.standin;

/** Static methods named by the aliases of session-setup.sql. */
public final class SdoFunctions {
	private SdoFunctions() {
	}

	/** EMPTY_BLOB(): a zero-length, non-null BLOB. */
	public static byte[] emptyBlob() {
		return new byte[0];
	}
}
