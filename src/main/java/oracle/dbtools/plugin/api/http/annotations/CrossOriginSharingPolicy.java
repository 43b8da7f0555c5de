package oracle.dbtools.plugin.api.http.annotations;

/**
 * How a {@link PathTemplate} allows Cross Origin Resource Sharing; INHERIT takes the setting of its owner.
 */
public enum CrossOriginSharingPolicy {
	INHERIT
}
