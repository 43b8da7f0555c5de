package oracle.dbtools.signin;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.sessions.SecurityToken;

/**
 * Starts and ends the signed in HTTP session; the session holds the security token.
 */
class SignInSessionAuthenticator {

    /**
     * Creates the HTTP session of the request, if it has none, and keeps the token in it.
     */
    void sessionCreated(final HttpServletRequest request, final HttpServletResponse response,
            final SecurityToken token) throws IOException {
        request.getSession(true).setAttribute(SecurityToken.class.getName(), token);
    }

    /**
     * Invalidates the HTTP session of the request, if it has one.
     */
    void sessionTerminated(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        final HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}
