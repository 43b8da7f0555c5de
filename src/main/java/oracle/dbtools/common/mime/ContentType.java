package oracle.dbtools.common.mime;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A media type with its parameters, as written in a Content-Type header. Parameter values keep
 * their case; only the surrounding quotes are removed.
 */
public final class ContentType {
    private final String mediaType;
    /** Keyed by lower-cased name; the values are the parameters as written. */
    private final Map<String, String> parameters;

    private ContentType(final String mediaType, final Map<String, String> parameters) {
        this.mediaType = mediaType;
        this.parameters = parameters;
    }

    /**
     * Parses "type/subtype; name=value; name=\"value\"".
     */
    public static ContentType contentType(final String text) {
        final String[] parts = text.split(";");
        final Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            final String part = parts[i];
            final int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            parameters.put(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), value);
        }
        return new ContentType(parts[0].trim(), parameters);
    }

    /**
     * @return type/subtype, without parameters
     */
    public String mediaType() {
        return mediaType;
    }

    /**
     * @param name parameter name, in any case
     * @return the value as written, or null when absent
     */
    public String parameter(final String name) {
        return parameters.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * @return a content type without the named parameter
     */
    public ContentType removeParameter(final String name) {
        final Map<String, String> rest = new LinkedHashMap<>(parameters);
        rest.remove(name.toLowerCase(Locale.ROOT));
        return new ContentType(mediaType, rest);
    }
}
