package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Per-request source of authorization.
 */
public interface HasAuthorization {
    /**
     * The constraint that applies to the request, or null for none.
     */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
}
