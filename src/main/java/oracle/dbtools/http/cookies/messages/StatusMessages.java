package oracle.dbtools.http.cookies.messages;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes status messages from resource bundles and clears message cookies.
 */
public class StatusMessages {

    /**
     * Makes a message whose text is read from the bundle named like the given class, in the
     * default locale. A missing key gives the key surrounded by !'s.
     *
     * @param type   the kind of message
     * @param bundle the class named like the bundle
     * @param key    the key of the text in the bundle
     * @return the message
     */
    public StatusMessage message(final StatusMessage.StatusType type, final Class<?> bundle, final String key) {
        final ResourceBundle texts = ResourceBundle.getBundle(bundle.getName(), Locale.getDefault(),
                bundle.getClassLoader());
        String text;
        try {
            text = texts.getString(key);
        } catch (final MissingResourceException e) {
            text = "!" + key + "!";
        }
        return new StatusMessage(type, text);
    }

    /**
     * Expires the message cookie when the request carries it; otherwise does nothing.
     *
     * @param request    the request that may carry the cookie
     * @param response   the response that expires it
     * @param cookieName the name of the message cookie
     */
    public void clear(final HttpServletRequest request, final HttpServletResponse response, final String cookieName) {
        final Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return;
        }
        for (final Cookie cookie : cookies) {
            if (cookieName.equals(cookie.getName())) {
                final Cookie expired = new Cookie(cookieName, "");
                expired.setMaxAge(0);
                response.addCookie(expired);
                return;
            }
        }
    }
}
