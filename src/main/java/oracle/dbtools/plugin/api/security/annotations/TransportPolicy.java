package oracle.dbtools.plugin.api.security.annotations;

/**
 * Which transports a mapping serves; ANY serves all.
 */
public enum TransportPolicy {
	ANY
}
