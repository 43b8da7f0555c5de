package oracle.dbtools.auth;

import java.security.Principal;

/**
 * A principal that knows its own roles.
 */
public interface RoleBasedPrincipal extends Principal {
    /**
     * @return true when the user holds the role
     */
    boolean isUserInRole(String role);
}
