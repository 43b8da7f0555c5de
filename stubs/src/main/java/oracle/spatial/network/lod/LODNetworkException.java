// Stand-in: the network API's exception.
package oracle.spatial.network.lod;

/** An error of the network API. */
public class LODNetworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public LODNetworkException(String message) {
		super(message);
	}
}
