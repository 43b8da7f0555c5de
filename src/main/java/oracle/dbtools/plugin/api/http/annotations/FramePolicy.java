package oracle.dbtools.plugin.api.http.annotations;

/**
 * The value of the HTTP frame options response header of a {@link PathTemplate}.
 */
public enum FramePolicy {
	SAME_ORIGIN
}
