/*
 * Holds the state of one interactive sign-in request and turns it into HTTP responses. signInForm
 * saves the user id, CSRF token and redirect target in a cookie through CryptoCookies.
 * authenticationFailed sets an error message cookie and sends the browser back to the sign-in
 * page. sessionCreated clears that message, hands the token to the session authenticator and
 * redirects to the target. Every redirect goes through RedirectScope with the request captured at
 * construction.
 */
package oracle.dbtools.signin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.cookies.messages.StatusMessage;
import oracle.dbtools.http.cookies.messages.StatusMessages;

/**
 * The interactive form of the state during sign in process.
 *
 */
class SignInState {
    
    private final transient CryptoCookies cookies;
    private final String csrf;
    private final StatusMessage message;
    private final transient StatusMessages messages;
    private final String redirect;
    private final String language;
    private final RedirectScope redirectScope;
    private final HttpServletRequest request;
    private final transient SignInSessionAuthenticator sessions;
    private final String userId;

    SignInState(final RedirectScope redirectScope, final CryptoCookies cookies,
            final StatusMessages messages, final SignInSessionAuthenticator sessions,
            final HttpServletRequest request, final String userId, final String redirect,
            final String csrf, final StatusMessage message, final String language) {
        super();
        this.redirectScope = redirectScope;
        this.request = request;
        this.cookies = cookies;
        this.messages = messages;
        this.sessions = sessions;
        this.userId = userId;
        this.redirect = redirect;
        this.csrf = csrf;
        this.message = message;
        this.language = language;
    }

    /**
     * Passes a null language, so authenticationFailed leaves out the ords_lang parameter for
     * states built this way.
     */
    SignInState(final RedirectScope redirectScope, final CryptoCookies cookies,
            final StatusMessages messages, final SignInSessionAuthenticator sessions, final HttpServletRequest request,
            final String userId, final String redirect, final String csrf, final StatusMessage message) {
        this(redirectScope, cookies, messages, sessions, request, userId, redirect, csrf, message, null);
    }

    
    /**
     * Stores the form state under "__sign_on_status__". "u" is added only when a user id is known,
     * while "c" and "r" are always added.
     */
    public void signInForm(final HttpServletResponse response) {
        MultiAssociativeArrays.Builder<String, String> state = MultiAssociativeArrays.builder();
        if (userId != null) {
            state.add("u", userId);
        }
        state.add("c", csrf);
        state.add("r", redirect);
        cookies.add(response, "__sign_on_status__", state.build());
    }
    
    /**
     * Validates the format of an external locale string.
     *
     * @param language the language string
     * @return true if the string is a valid external locale string
     */
    boolean isValidLanguageString(String language) {
        boolean result = false;
        if (!NullOrEmpty.nullOrEmpty(language)) {
            @SuppressWarnings("squid:S3416")
            final Pattern p = Pattern.compile("^[\\p{Alpha}-]+");
            final Matcher m = p.matcher(language);
            result = m.matches();
        }
        return result;
    }
    
    void authenticationFailed(final HttpServletResponse response) throws IOException {
    	
        final StatusMessage msg = messages.message(StatusMessage.StatusType.ERROR,SignInMessages.class, "INVALID_CREDENTIALS");
        msg.add(response, "__sign_on_msg__");
        final StringBuilder uri = new StringBuilder();
        uri.append("sign-in/?");
        uri.append("username=");
        // String.valueOf turns a null userId into the text "null" before it is URL-encoded.
        uri.append(URLEncoder.encode(String.valueOf(userId), StandardCharsets.UTF_8));
        // The language is appended without encoding because the check above allows only letters
        // and hyphens.
        if (isValidLanguageString(language)) {
            uri.append("&ords_lang=");
            uri.append(language);
        }
        uri.append("&r=");
        uri.append(URLEncoder.encode(redirect, StandardCharsets.UTF_8));
        // Sends 302 Found back to the relative sign-in page, carrying the username, the optional
        // language and the encoded redirect.
        redirect(response, HttpServletResponse.SC_FOUND, uri.toString());
    }

    String csrf() {
        return csrf;
    }

    StatusMessage message() {
        return message;
    }

    String redirect() {
        return redirect;
    }

    /**
     * The stale error message is cleared before the session is recorded. Then a 303 redirect sends
     * the browser to the stored redirect target.
     */
    void sessionCreated(final HttpServletResponse response, final SecurityToken firstPartyToken) throws IOException {
        messages.clear(request, response, "__sign_on_msg__");
        sessions.sessionCreated(request, response, firstPartyToken);
        redirect(response, HttpServletResponse.SC_SEE_OTHER, redirect);
    }
    
    /**
     * Uses the request passed in here rather than the stored request field.
     */
    void terminateSession(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        sessions.sessionTerminated(request, response);
    }

    
    String userId() {
        return userId;
    }

    /**
     * Routes every redirect through the RedirectScope, using the request held by this state.
     */
    private void redirect(final HttpServletResponse response, final int statusCode, final String path)
            throws IOException {
        redirectScope.redirect(request, response, statusCode, path);
    }
}
