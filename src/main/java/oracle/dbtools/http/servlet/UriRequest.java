/*
 * Snapshots a servlet request's URI parts and the query parameters decoded from its query string,
 * so they can be read and changed without touching the container's request. uriRequest() prefers a
 * snapshot stored under a request attribute, so a changed URI can replace what the container
 * reports. The Builder copies every field and records changes; build either returns the seed or
 * makes a new snapshot, re-encoding the query string only when parameters changed. Decoding and
 * encoding both use the default text encoding.
 */
package oracle.dbtools.http.servlet;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Text;

/**
 * The URI parts of a request, captured once: scheme, host, port, context path, path info, raw
 * request URI, query string (with its decoded parameters, in order) and the secure flag.
 */
final class UriRequest {
    /**
     * Request attribute holding the UriRequest of a request whose URI was changed.
     */
    static final String URI_REQUEST_ATTRIBUTE = UriRequest.class.getName();

    private final String scheme;
    private final String host;
    private final int port;
    private final String contextPath;
    private final String pathInfo;
    private final String requestURI;
    private final String queryString;
    private final boolean secure;
    private final ImmutableMultiMap<String, String> queryParameters;

    private UriRequest(final String scheme, final String host, final int port, final String contextPath,
            final String pathInfo, final String requestURI, final String queryString, final boolean secure) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.contextPath = contextPath;
        this.pathInfo = pathInfo;
        this.requestURI = requestURI;
        this.queryString = queryString;
        this.secure = secure;
        // Parsing in the constructor keeps queryParameters in step with queryString; a null query
        // string gives an empty map.
        this.queryParameters = FormBody.parse(queryString, encoding());
    }

    /**
     * @return the UriRequest held in the URI_REQUEST_ATTRIBUTE attribute, else one captured from
     *         the request
     */
    static UriRequest uriRequest(final HttpServletRequest r) {
        // Anything else under this name, including null, falls back to capturing the container's
        // request.
        final Object held = r.getAttribute(URI_REQUEST_ATTRIBUTE);
        if (held instanceof UriRequest) {
            return (UriRequest) held;
        }
        return new UriRequest(r.getScheme(), r.getServerName(), r.getServerPort(), r.getContextPath(),
                r.getPathInfo(), r.getRequestURI(), r.getQueryString(), r.isSecure());
    }

    ImmutableMultiMap<String, String> getQueryParameters() {
        return queryParameters;
    }

    String getContextPath() {
        return contextPath;
    }

    String getPathInfo() {
        return pathInfo;
    }

    String getQueryString() {
        return queryString;
    }

    String getRequestURI() {
        return requestURI;
    }

    /**
     * @return scheme://host[:port]URI, the port left out when it is the scheme's default
     */
    StringBuffer getRequestURL() {
        // A new StringBuffer on each call, as HttpServletRequest.getRequestURL returns, so a
        // caller that appends to it changes no held state.
        final StringBuffer url = new StringBuffer();
        url.append(scheme).append("://").append(host);
        if (port > 0 && !("http".equalsIgnoreCase(scheme) && port == 80)
                && !("https".equalsIgnoreCase(scheme) && port == 443)) {
            url.append(':').append(port);
        }
        url.append(requestURI);
        return url;
    }

    String getScheme() {
        return scheme;
    }

    String getServerName() {
        return host;
    }

    int getServerPort() {
        return port;
    }

    boolean isSecure() {
        return secure;
    }

    Builder modify() {
        return new Builder(this);
    }

    private static Charset encoding() {
        return Charset.forName(Text.defaultEncoding());
    }

    /**
     * Copy-on-write builder; build() returns the seed itself when nothing changed. A changed
     * parameter re-encodes the query string.
     */
    static final class Builder {
        private final UriRequest existing;
        private String scheme;
        private String host;
        private int port;
        private String contextPath;
        private String pathInfo;
        private String requestURI;
        private boolean secure;
        private final Map<String, List<String>> parameters = new LinkedHashMap<>();
        private boolean modified;
        private boolean parametersModified;

        private Builder(final UriRequest existing) {
            this.existing = existing;
            this.scheme = existing.scheme;
            this.host = existing.host;
            this.port = existing.port;
            this.contextPath = existing.contextPath;
            this.pathInfo = existing.pathInfo;
            this.requestURI = existing.requestURI;
            this.secure = existing.secure;
            // Each value list is copied from the seed, so edits in the builder never reach
            // existing.queryParameters.
            for (final Map.Entry<String, Collection<String>> entry : existing.queryParameters.map().entrySet()) {
                parameters.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }

        /**
         * Adds a value after any the parameter has.
         */
        Builder addParameter(final String name, final String value) {
            parameters.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            return parametersChanged();
        }

        /**
         * Replaces all values of the parameter by the one given.
         */
        Builder setParameter(final String name, final String value) {
            // An existing name keeps its place; a new one goes to the end. For example, a=1&b=2
            // with setParameter("a", "3") becomes a=3&b=2.
            final List<String> values = parameters.computeIfAbsent(name, n -> new ArrayList<>());
            values.clear();
            values.add(value);
            return parametersChanged();
        }

        Builder removeParameter(final String name) {
            // Removing an absent name changes nothing, so build can still return the seed.
            if (parameters.remove(name) == null) {
                return this;
            }
            return parametersChanged();
        }

        Builder contextPath(final String contextPath) {
            this.contextPath = contextPath;
            return changed();
        }

        Builder host(final String host) {
            this.host = host;
            return changed();
        }

        /**
         * @param rawPath the new request URI, encoded
         */
        Builder path(final String rawPath) {
            this.requestURI = rawPath;
            return changed();
        }

        Builder pathInfo(final String pathInfo) {
            this.pathInfo = pathInfo;
            return changed();
        }

        Builder port(final int port) {
            this.port = port;
            return changed();
        }

        /**
         * Also sets the secure flag: true for https.
         */
        Builder scheme(final String scheme) {
            this.scheme = scheme;
            // The secure flag changes only here; setting host or port keeps the seed's flag.
            this.secure = "https".equalsIgnoreCase(scheme);
            return changed();
        }

        UriRequest build() {
            if (!modified) {
                return existing;
            }
            // When only non-parameter fields changed, the seed's query string is kept exactly as
            // received rather than re-encoded.
            String queryString = existing.queryString;
            if (parametersModified) {
                final StringJoiner query = new StringJoiner("&");
                // URLEncoder turns a space into '+' and '&' into %26, so name "a b" with value
                // "x&y" becomes a+b=x%26y.
                parameters.forEach((name, values) -> values.forEach(value -> query
                        .add(URLEncoder.encode(name, encoding()) + '=' + URLEncoder.encode(value, encoding()))));
                // Removing every parameter gives a null query string, not an empty one. For
                // example, a=1 followed by removeParameter("a") gives null.
                queryString = query.length() == 0 ? null : query.toString();
            }
            // The new snapshot parses the rebuilt query string again, so its parameters match what
            // was encoded.
            return new UriRequest(scheme, host, port, contextPath, pathInfo, requestURI, queryString, secure);
        }

        private Builder changed() {
            modified = true;
            return this;
        }

        /**
         * Parameter changes also set modified, since build checks that flag first.
         */
        private Builder parametersChanged() {
            parametersModified = true;
            return changed();
        }
    }
}
