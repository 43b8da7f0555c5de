/*
 * Tests SignInState by handing it servlet request, response and session objects built with
 * java.lang.reflect.Proxy. The nested Container records every cookie, header, status, session
 * attribute and invalidation for the assertions. Cookie contents are checked by decrypting them
 * with the same random AES key the CryptoCookies instance gets, taking the value as URL-safe
 * Base64 of a 12-byte IV followed by GCM ciphertext. The tests cover the sign-in form cookie, the
 * redirect after failed authentication, the redirect after a session is created, and ending a
 * session.
 */
package oracle.dbtools.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.cookies.messages.StatusMessages;

class SignInStateTest {

    /** Records what the code under test does to the container objects. */
    private static final class Container {
        final List<Cookie> cookies = new ArrayList<>();
        final Map<String, String> headers = new HashMap<>();
        final Map<String, Object> sessionAttributes = new HashMap<>();
        int status;
        HttpSession session;
        boolean invalidated;

        /**
         * With hasSession true a session exists before the call; otherwise one appears only when
         * the code asks getSession to create it.
         */
        HttpServletRequest request(final boolean hasSession, final Cookie... requestCookies) {
            if (hasSession) {
                session();
            }
            return proxy(HttpServletRequest.class, (name, args) -> {
                switch (name) {
                case "getScheme": return "http";
                case "getServerName": return "localhost";
                case "getServerPort": return 8080;
                case "getContextPath": return "/app";
                // Answers null when no cookies were given, as the servlet API does for a request
                // without cookies.
                case "getCookies": return requestCookies.length == 0 ? null : requestCookies;
                // args is null for the no-argument getSession(), which creates a session like
                // getSession(true); getSession(false) with no session returns null.
                case "getSession": return session == null && (args == null || (Boolean) args[0]) ? session() : session;
                default: return null;
                }
            });
        }

        HttpServletResponse response() {
            // Only addCookie, setStatus and setHeader are recorded; every other call gets null or
            // the zero default from proxy.
            return proxy(HttpServletResponse.class, (name, args) -> {
                switch (name) {
                case "addCookie": cookies.add((Cookie) args[0]); return null;
                case "setStatus": status = (Integer) args[0]; return null;
                case "setHeader": return headers.put((String) args[0], (String) args[1]);
                default: return null;
                }
            });
        }

        /**
         * Each call installs a new session proxy in the field, replacing any earlier one.
         */
        private HttpSession session() {
            session = proxy(HttpSession.class, (name, args) -> {
                if (name.equals("setAttribute")) {
                    sessionAttributes.put((String) args[0], args[1]);
                } else if (name.equals("invalidate")) {
                    invalidated = true;
                }
                return null;
            });
            return session;
        }
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * Wraps an Answer in a dynamic proxy. A null answer for a method returning boolean or int is
     * swapped for false or 0, because returning null there makes the proxy throw
     * NullPointerException when unboxing.
     */
    private static <T> T proxy(final Class<T> type, final Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            final Object value = answer.answer(m.getName(), a);
            return value == null && m.getReturnType() == boolean.class ? Boolean.FALSE
                    : value == null && m.getReturnType() == int.class ? Integer.valueOf(0) : value;
        }));
    }

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own random
     * key.
     */
    private final SecretKey key = aesKey();

    private static SecretKey aesKey() {
        try {
            return KeyGenerator.getInstance("AES").generateKey();
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the constructor that also takes a language; the return path "/app/home" and the CSRF
     * token "csrf123" are fixed for every test.
     */
    private SignInState state(final HttpServletRequest request, final String userId, final String language) {
        return new SignInState(new RedirectScope(), new CryptoCookies(key), new StatusMessages(),
                new SignInSessionAuthenticator(), request, userId, "/app/home", "csrf123", null, language);
    }

    /**
     * Reverses the cookie format: URL-safe Base64, the first 12 bytes as GCM IV, and the rest as
     * ciphertext with a 128-bit tag. A wrong key or a changed byte makes doFinal throw.
     */
    private String decrypt(final String value) throws Exception {
        final byte[] bytes = Base64.getUrlDecoder().decode(value);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(bytes, 12)));
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }

    @Test
    void signInFormAddsEncryptedStatusCookie() throws Exception {
        final Container c = new Container();
        new SignInState(new RedirectScope(), new CryptoCookies(key), new StatusMessages(),
                new SignInSessionAuthenticator(), c.request(false), "alice", "/app/home", "csrf123", null)
                .signInForm(c.response());
        assertEquals(1, c.cookies.size());
        final Cookie cookie = c.cookies.get(0);
        assertEquals("__sign_on_status__", cookie.getName());
        assertTrue(cookie.isHttpOnly());
        // The token must not show in the stored value, yet decrypting yields the user, the CSRF
        // token and the URL-encoded return path as a query string.
        assertFalse(cookie.getValue().contains("csrf123"));
        assertEquals("u=alice&c=csrf123&r=%2Fapp%2Fhome", decrypt(cookie.getValue()));

        final Container anonymous = new Container();
        state(anonymous.request(false), null, null).signInForm(anonymous.response());
        // With no user id the u= pair is left out.
        assertEquals("c=csrf123&r=%2Fapp%2Fhome", decrypt(anonymous.cookies.get(0).getValue()));
    }

    @Test
    void authenticationFailedSetsMessageAndRedirectsToForm() throws Exception {
        final Container c = new Container();
        state(c.request(false), "alice", "en-US").authenticationFailed(c.response());
        assertEquals(1, c.cookies.size());
        assertEquals("__sign_on_msg__", c.cookies.get(0).getName());
        assertEquals("ERROR:Invalid credentials.",
                URLDecoder.decode(c.cookies.get(0).getValue(), StandardCharsets.UTF_8));
        assertEquals(302, c.status);
        // The Location is absolute: scheme, host, port and context path plus /sign-in/, carrying
        // the user, the language and the return path.
        assertEquals("http://localhost:8080/app/sign-in/?username=alice&ords_lang=en-US&r=%2Fapp%2Fhome",
                c.headers.get("Location"));

        final Container badLanguage = new Container();
        // The underscore form "en_US" is expected to be dropped from the redirect rather than
        // passed on.
        state(badLanguage.request(false), "alice", "en_US").authenticationFailed(badLanguage.response());
        assertEquals(302, badLanguage.status);
        assertEquals("http://localhost:8080/app/sign-in/?username=alice&r=%2Fapp%2Fhome",
                badLanguage.headers.get("Location"));

        final Container reserved = new Container();
        new SignInState(new RedirectScope(), new CryptoCookies(key), new StatusMessages(),
                new SignInSessionAuthenticator(), reserved.request(false), "a&r=/x#y", "/app/q?a=1&b=2", "csrf123", null)
                .authenticationFailed(reserved.response());
        // Reserved characters in the user id and return path are percent-encoded, so "a&r=/x#y"
        // cannot add a second r parameter or a fragment.
        assertEquals("http://localhost:8080/app/sign-in/?username=a%26r%3D%2Fx%23y&r=%2Fapp%2Fq%3Fa%3D1%26b%3D2",
                reserved.headers.get("Location"));
    }

    @Test
    void sessionCreatedClearsMessageKeepsTokenAndRedirects() throws Exception {
        final Container c = new Container();
        final SecurityToken token = new SecurityToken("t");
        state(c.request(false, new Cookie("__sign_on_msg__", "x")), "alice", null).sessionCreated(c.response(), token);
        assertEquals(1, c.cookies.size());
        assertEquals("__sign_on_msg__", c.cookies.get(0).getName());
        // The old message cookie comes back with max age 0, which tells the browser to delete it.
        assertEquals(0, c.cookies.get(0).getMaxAge());
        assertSame(token, c.sessionAttributes.get(SecurityToken.class.getName()));
        // 303 here, unlike the 302 after a failed sign-in. The request started without a session,
        // so one is created on demand to hold the token.
        assertEquals(303, c.status);
        assertEquals("http://localhost:8080/app/home", c.headers.get("Location"));

        final Container noMessage = new Container();
        state(noMessage.request(false), "alice", null).sessionCreated(noMessage.response(), token);
        assertTrue(noMessage.cookies.isEmpty());
        assertSame(token, noMessage.sessionAttributes.get(SecurityToken.class.getName()));
        assertEquals(303, noMessage.status);
    }

    @Test
    void terminateSessionEndsTheSessionOfTheGivenRequest() throws Exception {
        final Container held = new Container();
        final Container other = new Container();
        final SignInState state = state(held.request(true), "alice", null);
        // The session ended is the one of the request passed in, not the one given at
        // construction.
        state.terminateSession(other.request(true), other.response());
        assertTrue(other.invalidated);
        assertFalse(held.invalidated);

        final Container none = new Container();
        state.terminateSession(none.request(false), none.response());
        // A request without a session gets none created just to be ended.
        assertNull(none.session);
    }
}
