package oracle.dbtools.conf.remote;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.http.remote.validate.RemoteValidationProvider;
import oracle.dbtools.web.client.WebRequest;

/**
 * Settings of the remote validate service: the link requests are validated against. A null link
 * means no remote validation.
 */
public class RemoteConfiguration {

    private final Hyperlink validateLink;

    public RemoteConfiguration(Hyperlink validateLink) {
        this.validateLink = validateLink;
    }

    public Hyperlink validateLink() {
        return validateLink;
    }

    /**
     * A GET on the validate link, with the key's entries as URL-encoded query parameters.
     */
    public WebRequest validate(Map<String, String> key) {
        URI href = validateLink.href();
        if (key == null || key.isEmpty()) {
            return WebRequest.get(href);
        }
        StringJoiner query = new StringJoiner("&", href.getRawQuery() == null ? "?" : "&", "");
        for (Map.Entry<String, String> entry : key.entrySet()) {
            query.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
        }
        return WebRequest.get(URI.create(href + query.toString()));
    }

    /**
     * The identifier made from the validation parameters the request carries in its
     * {@link RemoteValidationProvider#VALIDATION_PARAMETERS} attribute (null when absent).
     */
    @SuppressWarnings("unchecked")
    public RemoteValidationIdentifierImpl getRemoteValidationIndentifier(HttpServletRequest request) {
        return new RemoteValidationIdentifierImpl(
                (Map<String, String>) request.getAttribute(RemoteValidationProvider.VALIDATION_PARAMETERS));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
