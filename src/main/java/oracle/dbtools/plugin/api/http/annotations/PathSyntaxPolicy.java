package oracle.dbtools.plugin.api.http.annotations;

/**
 * How relative paths of a {@link PathTemplate} are validated.
 */
public enum PathSyntaxPolicy {
	CHECK
}
