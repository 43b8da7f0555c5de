/*
 * Supplies request principals. principal() passes the container's user principal through only when
 * it already carries roles. principals() returns one shared factory whose builders collect roles
 * into an insertion-ordered set and yield a UserRoles value.
 */
package oracle.dbtools.http.servlet;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;

/**
 * Finds the principal of a request and the factory for new ones.
 */
final class HttpServletRequestPrincipal {
    /**
     * Each call of this lambda makes a new anonymous builder with its own role set, so builders
     * for different users share no state.
     */
    private static final RoleBasedPrincipals PRINCIPALS = user -> new RoleBasedPrincipals.Builder() {
        private final Set<String> roles = new LinkedHashSet<>();

        @Override
        public RoleBasedPrincipals.Builder add(final String... more) {
            roles.addAll(Arrays.asList(more));
            return this;
        }

        @Override
        public RoleBasedPrincipal build() {
            // build copies the roles into an unmodifiable set, so roles added to the builder
            // afterwards do not reach a principal already built; duplicate roles collapse to one.
            return new UserRoles(user, Collections.unmodifiableSet(new LinkedHashSet<>(roles)));
        }
    };

    private HttpServletRequestPrincipal() {
    }

    /**
     * @return the factory for principals of the request
     */
    static RoleBasedPrincipals principals(final HttpServletRequest r) {
        // The request is not consulted: every request gets the same factory.
        return PRINCIPALS;
    }

    /**
     * @return the container's principal when it is role based, else null
     */
    static RoleBasedPrincipal principal(final HttpServletRequest r) {
        final Principal principal = r.getUserPrincipal();
        if (principal instanceof RoleBasedPrincipal) {
            return (RoleBasedPrincipal) principal;
        }
        return null;
    }

    /**
     * A user name and its roles.
     */
    private static final class UserRoles implements RoleBasedPrincipal {
        private final String name;
        private final Set<String> roles;

        private UserRoles(final String name, final Set<String> roles) {
            this.name = name;
            this.roles = roles;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isUserInRole(final String role) {
            // Roles match exactly through Set.contains, so "Admin" does not match a held "admin".
            return roles.contains(role);
        }

        @Override
        public String toString() {
            // Prints, for example, "user1 [admin, viewer]", with the roles in the order they were
            // added.
            return name + " " + roles;
        }
    }
}
