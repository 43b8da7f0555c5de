package oracle.dbtools.signin;

/**
 * Names the resource bundle of the sign in messages; the bundle has the name of this class.
 */
final class SignInMessages {
    private SignInMessages() {
    }
}
