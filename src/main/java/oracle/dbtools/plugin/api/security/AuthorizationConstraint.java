package oracle.dbtools.plugin.api.security;

/**
 * A constraint a request must satisfy to be authorized. Its enforcement lives with the caller.
 */
public interface AuthorizationConstraint {
}
