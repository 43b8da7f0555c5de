package oracle.dbtools.plugin.api.http.annotations;

/**
 * Who may see the generated documentation of a {@link PathTemplate}.
 */
public enum DocumentationPolicy {
	DISABLE_COMMENTS, PUBLIC, AUTHORIZED
}
