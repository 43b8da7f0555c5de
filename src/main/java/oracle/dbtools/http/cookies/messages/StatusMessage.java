package oracle.dbtools.http.cookies.messages;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A typed status message carried to the browser in a cookie.
 */
public class StatusMessage {

    /**
     * The kind of a status message.
     */
    public enum StatusType {
        ERROR
    }

    private final StatusType type;
    private final String text;

    StatusMessage(final StatusType type, final String text) {
        this.type = type;
        this.text = text;
    }

    /**
     * Adds the message to the response as a cookie whose value is the URL encoded
     * {@code TYPE:text}.
     *
     * @param response   the response to add the cookie to
     * @param cookieName the name of the cookie
     */
    public void add(final HttpServletResponse response, final String cookieName) {
        response.addCookie(new Cookie(cookieName, URLEncoder.encode(type.name() + ":" + text, StandardCharsets.UTF_8)));
    }
}
