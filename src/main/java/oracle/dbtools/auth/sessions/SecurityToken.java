package oracle.dbtools.auth.sessions;

/**
 * An opaque first party token that identifies a signed in session.
 */
public final class SecurityToken {

    private final String value;

    /**
     * @param value the token value
     */
    public SecurityToken(final String value) {
        this.value = value;
    }
}
