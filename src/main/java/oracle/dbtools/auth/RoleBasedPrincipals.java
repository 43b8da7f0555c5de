package oracle.dbtools.auth;

/**
 * Makes role-based principals.
 */
public interface RoleBasedPrincipals {
    /**
     * @param user name of the principal
     * @return builder of a principal for the user
     */
    Builder builder(String user);

    interface Builder {
        /**
         * Grants roles to the principal being built.
         */
        Builder add(String... roles);

        RoleBasedPrincipal build();
    }
}
