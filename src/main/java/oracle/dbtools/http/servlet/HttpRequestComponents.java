/*
 * Presents a servlet request rebuilt from captured parts (method, URI, headers, attributes,
 * cookies, form body, principal and servlet config) while still wrapping the underlying request
 * for anything those parts do not answer. from() captures each part once, and modify() returns a
 * Builder seeded from an instance. The Builder's build() returns that same instance when nothing
 * changed, or otherwise a new one wrapping the same underlying request. Single-header getters read
 * the captured headers first and fall back to the wrapped request when a header is absent there.
 * Parameters are merged from query and form body once, in the constructor.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.data.common.Iterators;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * Implements all of the functionality required for basic server request processing from its
 * components.
 */
class HttpRequestComponents extends HttpServletRequestWrapper implements ImmutableHttpServletRequest, HasServletConfig, HasFormBody, RequestParameters {
    private final RequestAttributes attributes;
    private final HttpRequestCookies cookies;
    private final FormBody formBody;
    private final EntityHeaders headers;
    private final String method;
    
    /**
     * Merged parameter view fixed at construction. Builder changes never alter it; a changed
     * request gets a new instance with its own merge.
     */
    private transient ImmutableMultiMap<String, String> parameters;

    private final RoleBasedPrincipal principal;
    /**
     * Separates an explicitly removed principal from one that was never set. When principal is
     * null, getUserPrincipal consults the container only while this is false.
     */
    private final boolean principalRemoved;
    private final RoleBasedPrincipals principals;
    private final ServletConfig servletConfig;
    private final UriRequest uri;

    HttpRequestComponents(HttpServletRequest original, String method, RoleBasedPrincipals principals,
            RoleBasedPrincipal principal, boolean principalRemoved, UriRequest uri, RequestAttributes attributes,
            EntityHeaders headers, FormBody formBody, HttpRequestCookies cookies, ServletConfig servletConfig) {
        super(original);
        this.method = method;
        this.principals = principals;
        this.principal = principal;
        this.principalRemoved = principalRemoved;
        this.uri = uri;
        this.attributes = attributes;
        this.headers = headers;
        this.formBody = formBody;
        this.cookies = cookies;
        this.servletConfig = servletConfig;
        // Query values are added before form-body values, so both sources feed one multimap.
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        parameters.add(uri.getQueryParameters());
        parameters.add(formBody.parameters());
        this.parameters = parameters.build();
    }

    @Override
    public FormBody formBody() {
        return formBody;
    }
    
    @Override
    public Object getAttribute(String name) {
        // Attributes are read only from the captured RequestAttributes, with no fallback to the
        // wrapped request.
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Iterators.enumeration(attributes.keySet().iterator());
    }

    /**
     * Only when no Content-Type is captured does the wrapped request answer. Otherwise the charset
     * parameter wins, and without one the result is Text.defaultEncoding() rather than null. For
     * example, text/plain; charset=UTF-16 gives UTF-16, while text/plain alone, or a header with a
     * null value, gives the default encoding.
     */
    @Override
    public String getCharacterEncoding() {
        EntityHeader h;
        if ((h = header(CONTENT_TYPE)) == null) {
            return super.getCharacterEncoding();
        }
        String mediaType = h.value();
        ContentType contentType = null;
        String charset = Text.defaultEncoding();
        if (mediaType != null) {
            contentType = ContentType.contentType(mediaType);
            String charsetParameter = contentType.parameter("charset");
            if (charsetParameter != null) {
                contentType = contentType.removeParameter("charset");
                charset = charsetParameter;
            }
        }
        return charset;
    }

    /**
     * Reads Content-Length through getHeader, so a captured header takes precedence over the
     * container's. A missing header yields -1, and parsing is left to PrimitiveTypes.valueOf.
     */
    @Override
    public int getContentLength() {
        String text;
        if ((text = getHeader(CONTENT_LENGTH)) == null) {
            return -1;
        }
        return PrimitiveTypes.valueOf(text, Integer.class);
    }

    /**
     * Same lookup and -1 rule as getContentLength, parsed as a long so lengths above
     * Integer.MAX_VALUE fit.
     */
    @Override
    public long getContentLengthLong() {
        String text;
        if ((text = getHeader(CONTENT_LENGTH)) == null) {
            return -1;
        }
        return PrimitiveTypes.valueOf(text, Long.class);
    }

    /**
     * Strips the charset parameter before asking for the media type. For example, text/html;
     * charset=UTF-8 is reduced to text/html before mediaType() is read. Without a captured
     * Content-Type the wrapped request answers.
     */
    @Override
    public String getContentType() {
        EntityHeader h;
        if ((h = header(CONTENT_TYPE)) == null) {
            return super.getContentType();
        }
        String mediaType = h.value();
        ContentType contentType = null;
        if (mediaType != null) {
            contentType = ContentType.contentType(mediaType);
            String charsetParameter = contentType.parameter("charset");
            if (charsetParameter != null) {
                contentType = contentType.removeParameter("charset");
            }
        }
        return contentType.mediaType();
    }

    @Override
    public String getContextPath() {
        return uri.getContextPath();
    }

    @Override
    public Cookie[] getCookies() {
        // Cookies come from the captured cookie set, which the Builder can change independently of
        // the Cookie header.
        return cookies.getCookies();
    }

    @Override
    public long getDateHeader(String name) {
        EntityHeader h;
        if ((h = header(name)) == null) {
            // A date header missing from the captured set is looked up on the wrapped request;
            // otherwise EntityHeader parses the date.
            return super.getDateHeader(name);
        }
        return h.dateValue();
    }

    @Override
    public String getHeader(String name) {
        EntityHeader h;
        if ((h = header(name)) == null) {
            // Same pattern as the other single-header getters: the captured header first, then the
            // wrapped request.
            return super.getHeader(name);
        }
        return h.value();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // Lists only captured header names, with no fallback to the wrapped request, unlike the
        // single-header getters.
        return Iterators.enumeration(headers.headerNames().iterator());
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        EntityHeader h;
        if ((h = header(name)) == null) {
            return super.getHeaders(name);
        }
        // Returns every captured value for the header, not just the first.
        return Iterators.enumeration(h.values().iterator());
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // The body always comes from the form body, which Builder.body may have replaced with a
        // new stream.
        return formBody.body();
    }

    @Override
    public int getIntHeader(String name) {
        EntityHeader h;
        if ((h = header(name)) == null) {
            // A captured header is converted by EntityHeader.intValue; only a missing one defers
            // to the wrapped request.
            return super.getIntHeader(name);
        }
        return h.intValue();
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Builds a fresh LinkedHashMap on each call, copying each name's values into a new array.
     * Callers can therefore change the result without affecting this request's parameters.
     */
    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
        Map<String, Collection<String>> asLists = this.parameters.map();
        for (Map.Entry<String, Collection<String>> fields : asLists.entrySet()) {
            Collection<String> elements = fields.getValue();
            String[] items = elements.toArray(new String[elements.size()]);
            parameters.put(fields.getKey(), items);
        }
        return parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Iterators.enumeration(parameters.keySet().iterator());
    }

    @Override
    public String[] getParameterValues(String name) {
        Collection<String> elements = parameters.values(name);
        if (elements == null) {
            // Null marks an absent parameter, as the servlet API expects, rather than an empty
            // array.
            return null;
        }
        return elements.toArray(new String[elements.size()]);
    }

    @Override
    public String getPathInfo() {
        return uri.getPathInfo();
    }

    @Override
    public String getQueryString() {
        return uri.getQueryString();
    }

    @Override
    public BufferedReader getReader() throws IOException {
        InputStream stream = getInputStream();
        // Decodes the body with Text.reader and keeps the raw stream, so closing the returned
        // reader closes the body stream.
        return new RequestBodyReader(Text.reader(stream), stream);
    }

    @Override
    public String getRemoteUser() {
        // Goes through getUserPrincipal, so a principal set or removed through the Builder is
        // honoured.
        Principal principal = getUserPrincipal();
        if (principal == null)
            return null;
        return principal.getName();
    }

    @Override
    public String getRequestURI() {
        return uri.getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL() {
        return uri.getRequestURL();
    }

    @Override
    public String getScheme() {
        return uri.getScheme();
    }

    @Override
    public String getServerName() {
        // Server name, port, scheme and URL all come from the captured UriRequest, which the
        // Builder's host, port and scheme setters change.
        return uri.getServerName();
    }

    @Override
    public int getServerPort() {
        return uri.getServerPort();
    }

    @Override
    public ServletConfig getServletConfig() {
        return servletConfig;
    }

    @Override
    public String getServletPath() {
        // FIXME - we need to know how to calculate the servlet path for real.
        // the best we we can do is to try to understand the path patterns used
        // to configure the
        // servlets in the servlet container.
        // if a servlet is configured to handle requests using the / path prefix then the servlet path
        // is the empty string"". Otherwise the servlet path will be the mapped prefix of the servlet.
        return "";
    }

    @Override
    public Principal getUserPrincipal() {
        // Three cases: a principal set on this instance is returned as is; a null principal with
        // principalRemoved true returns null; a null principal otherwise falls back to the wrapped
        // request's principal.
        if (principal == null && ! principalRemoved) {
            HttpServletRequest containerRequest = (HttpServletRequest) super.getRequest();
            return containerRequest.getUserPrincipal();
        }
        return principal;
    }

    @Override
    public boolean isSecure() {
        return uri.isSecure();
    }

    @Override
    public boolean isUserInRole(String role) {
        Principal principal = getUserPrincipal();
        if (principal == null)
            return false;
        if (principal instanceof RoleBasedPrincipal) {
            RoleBasedPrincipal roleBased = (RoleBasedPrincipal) principal;
            return roleBased.isUserInRole(role);
        }
        return super.isUserInRole(role);
    }

    @Override
    public Builder modify() {
        // Each call starts a new Builder seeded from this instance's current parts.
        return new Builder(this);
    }

    @Override
    public ImmutableMultiMap<String, String> parameters() {
        // Exposes the same merged multimap that the servlet parameter methods read.
        return parameters;
    }

    /**
     * Renders a readable dump: attributes framed by marker lines, then the request line, a Host
     * line, the captured headers, the principal if any, and the body when it is not empty.
     */
    @Override
    public String toString() {
        URI uri = getURI();
        StringBuilder b = new StringBuilder();
        Enumeration<String> attrs = getAttributeNames();
        if (attrs.hasMoreElements()) {
            b.append("--Attributes--\n");
            while (attrs.hasMoreElements()) {
                String key = attrs.nextElement();
                Object value = getAttribute(key);
                b.append(key);
                b.append(" = ");
                // The values of these two attributes are printed as ... instead of being rendered.
                if ("apex.diagnostic.context".equals(key) || "oracle.dbtools.common.di.Services$Builder".equals(key)) {
                    b.append("...");
                } else {
                    b.append(value);
                }
                b.append("\n");
            }
            b.append("--Attributes--\n");
        }
        b.append(method);
        b.append(' ');
        b.append(uri.getRawPath());
        String queryString = uri.getQuery();
        if (queryString != null) {
            b.append('?');
            b.append(queryString);
        }
        b.append(' ');
        b.append(getProtocol());
        b.append('\n');
        b.append("Host: ");
        // The Host line uses the host of the rebuilt URI, not a captured Host header.
        b.append(uri.getHost());
        b.append('\n');
        b.append(headers.toString());
        b.append('\n');
        if (getUserPrincipal() != null) {
            b.append("Principal: ");
            b.append(getUserPrincipal());
            b.append('\n');
        }
        b.append('\n');
        @SuppressWarnings("resource")
        InputStream body = formBody.body();
        if (!StreamCopy.isEmptyStream(body)) {
            b.append(body);
        }
        return b.toString();
    }

    RequestAttributes attributes() {
        return attributes;
    }

    RoleBasedPrincipal principal() {
        return principal;
    }

    RoleBasedPrincipals principals() {
        return principals;
    }

    UriRequest uri() {
        return uri;
    }

    private final URI getURI() {
        StringBuilder b = new StringBuilder();
        b.append(getRequestURL().toString());
        String queryString = getQueryString();
        if (queryString != null) {
            b.append("?");
            b.append(queryString);
        }
        return URIs.create(b.toString());
    }

    private EntityHeader header(CharSequence headerName) {
        return headers.header(headerName);
    }

    private HttpServletRequest original() {
        // Returns the request this wrapper was constructed around, which build() reuses so that
        // wrappers do not nest.
        return (HttpServletRequest) super.getRequest();
    }

    /**
     * An existing HttpRequestComponents is returned unchanged, so repeated calls do not stack
     * wrappers. Otherwise each part is captured from the request once, with no principal removal
     * recorded.
     */
    static HttpRequestComponents from(HttpServletRequest request) {
        if (request instanceof HttpRequestComponents) {
            return ((HttpRequestComponents) request);
        }
        String method = request.getMethod();
        RoleBasedPrincipals principals = HttpServletRequestPrincipal.principals(request);
        RoleBasedPrincipal principal = HttpServletRequestPrincipal.principal(request);
        UriRequest uri = UriRequest.uriRequest(request);
        RequestAttributes attributes = RequestAttributes.from(request);
        EntityHeaders headers = Entities.headers(request);
        FormBody formBody = FormBody.formBody(request);
        HttpRequestCookies cookies = HttpRequestCookies.from(request);
        ServletConfig servletConfig = servletConfig(request);
        boolean principalRemoved = false;
        return new HttpRequestComponents(request, method, principals, principal, principalRemoved, uri, attributes,
                headers, formBody, cookies, servletConfig);
    }
    
    private static ServletConfig servletConfig(HttpServletRequest request) {
        // Only requests implementing HasServletConfig supply a config; a plain container request
        // yields null.
        if (request instanceof HasServletConfig) {
            return ((HasServletConfig) request).getServletConfig();
        }
        return null;
    }
    
    private static final String CONTENT_LENGTH = HttpHeader.CONTENT_LENGTH.text();
    private static final String CONTENT_TYPE = HttpHeader.CONTENT_TYPE.text();

    /**
     * Seeded from an existing instance, it holds sub-builders for attributes, cookies, headers and
     * the URI, and plain fields for the rest. build() compares each result with the existing part
     * by reference.
     */
    static class Builder implements HttpServletRequestBuilder {
        private final RequestAttributes.Builder attributes;
        private final oracle.dbtools.http.servlet.HttpRequestCookies.Builder cookies;
        private final HttpRequestComponents existing;
        private FormBody formBody;
        private final EntityHeaders.Builder headers;
        private String method;
        private RoleBasedPrincipal principal;
        private boolean principalRemoved;
        private ServletConfig servletConfig;
        private final UriRequest.Builder uri;

        public Builder(HttpRequestComponents existing) {
            this.existing = existing;
            // The principals factory is not copied into the Builder; build() and principal(user,
            // roles) always use the existing one.
            this.attributes = existing.attributes().modify();
            this.formBody = existing.formBody;
            this.uri = existing.uri.modify();
            this.cookies = existing.cookies.modify();
            this.headers = existing.headers.modify();
            this.method = existing.method;
            this.principal = existing.principal;
            this.principalRemoved = existing.principalRemoved;
            this.servletConfig = existing.servletConfig;
        }

        @Override
        public HttpRequestComponents.Builder addAttribute(String name, Object value) {
            attributes.set(name, value);
            return this;
        }

        @Override
        public HttpRequestComponents.Builder addCookie(String name, String value) {
            cookies.setCookie(name, value);
            return this;
        }

        @Override
        public Builder addHeaders(String... headerValuePairs) {
            headers.addHeaders(headerValuePairs);
            return this;
        }

        @Override
        public Builder addParameter(String name, String value) {
            // Parameter edits go to the URI builder, so they reach the query side of the merged
            // parameters; the form body is untouched.
            uri.addParameter(name, value);
            return this;
        }

        @Override
        public Builder body(InputStream body) {
            // Content-Length is dropped because no length is computed for the new stream. The form
            // body is then parsed using the method and Content-Type set so far, so method() and
            // contentType() must come before body() to affect parsing.
            removeHeaders(HttpHeader.CONTENT_LENGTH);
            String contentType = null;
            EntityHeader mediaType = headers.build().header(HttpHeader.CONTENT_TYPE);
            if (mediaType != null) {
                contentType = mediaType.value();
            }
            formBody = FormBody.formBody(method, contentType, ServletInStream.servletStream(body));
            return this;
        }
        
        @Override
        public HttpRequestComponents build() {
            // If no part differs from the existing instance, that instance is returned, so
            // modify().build() with no changes creates nothing new. The method String is compared
            // by reference, so a distinct but equal String still counts as a change.
            boolean modified = false;
            UriRequest uri = this.uri.build();
            modified |= uri != this.existing.uri;
            // A changed URI is stored as an attribute before the attributes are built; doing this
            // later would leave the built attributes without the new URI.
            if (modified) {
                this.attributes.set(UriRequest.URI_REQUEST_ATTRIBUTE, uri);
            }
            RequestAttributes attributes = this.attributes.build();
            modified |= attributes != this.existing.attributes;
            FormBody formBody = this.formBody;
            modified |= formBody != this.existing.formBody;
            EntityHeaders headers = this.headers.build();
            modified |= headers != this.existing.headers;
            String method = this.method;
            modified |= method != this.existing.method;
            RoleBasedPrincipal principal = this.principal;
            modified |= principal != this.existing.principal;
            boolean principalRemoved = this.principalRemoved;
            modified |= principalRemoved != this.existing.principalRemoved;
            ServletConfig servletConfig = this.servletConfig;
            modified |= servletConfig != this.existing.servletConfig;
            modified |= uri != this.existing.uri;
            HttpRequestCookies cookies = this.cookies.build();
            modified |= cookies != this.existing.cookies;
            if (modified) {
                // The new instance wraps the same request as the existing one and keeps its
                // principals factory.
                return new HttpRequestComponents(existing.original(), method, existing.principals, principal,
                        principalRemoved, uri, attributes, headers, formBody, cookies, servletConfig);
            }
            return existing;
        }

        @Override
        public Builder contentType(String type) {
            headers.set(HttpHeader.CONTENT_TYPE, type);
            return this;
        }

        @Override
        public Builder contextPath(String contextPath) {
            uri.contextPath(contextPath);
            return this;
        }

        @Override
        public Builder host(String host) {
            uri.host(host);
            return this;
        }

        @Override
        public Builder method(String method) {
            this.method = method;
            return this;
        }

        @Override
        public Builder path(String rawPath) {
            uri.path(rawPath);
            return this;
        }

        @Override
        public Builder pathInfo(String pathInfo) {
            uri.pathInfo(pathInfo);
            return this;
        }

        @Override
        public Builder port(int port) {
            uri.port(port);
            return this;
        }

        @Override
        public Builder principal(RoleBasedPrincipal principal) {
            this.principal = principal;
            return this;
        }

        @Override
        public Builder principal(String user, String... roles) {
            // Builds a principal for the user with the given roles through the existing principals
            // factory, then sets it as the principal.
            return principal(existing.principals.builder(user).add(roles).build());
        }

        @Override
        public Builder removeAttribute(String name) {
            attributes.remove(name);
            return this;
        }

        @Override
        public Builder removeBody() {
            // Delegates to body(), so it also removes Content-Length and re-derives the form body
            // from an empty stream.
            return body(IOStreamsProvider.getInstance().emptyStream());
        }

        @Override
        public Builder removeHeaders(CharSequence name, CharSequence... additionalHeaders) {
            // Removing Cookie, whether as the first name or among the additional ones, also clears
            // the cookie builder, so getCookies matches the headers.
            if (HttpHeader.COOKIE.matches(name)) {
                cookies.clear();
            } else {
                for (CharSequence header : additionalHeaders) {
                    if (HttpHeader.COOKIE.matches(header)) {
                        cookies.clear();
                    }
                }
            }
            headers.remove(name, additionalHeaders);
            return this;
        }

        @Override
        public Builder removeParameter(String name) {
            uri.removeParameter(name);
            return this;
        }

        @Override
        public Builder removePrincipal() {
            // principalRemoved stops getUserPrincipal from falling back to the container principal
            // once this one is cleared.
            this.principal = null;
            this.principalRemoved = true;
            return this;
        }

        @Override
        public Builder scheme(String scheme) {
            uri.scheme(scheme);
            return this;
        }

        @Override
        public Builder servletConfig(ServletConfig servletConfig) {
            this.servletConfig = servletConfig;
            return this;
        }

        @Override
        public Builder setParameter(String name, String value) {
            uri.setParameter(name, value);
            return this;
        }
    }

    /**
     * Its close() closes the raw body stream it was given, so closing the reader from getReader
     * closes the request body.
     */
    private static final class RequestBodyReader extends BufferedReader {
        private final InputStream stream;

        private RequestBodyReader(Reader in, InputStream stream) {
            super(in);
            this.stream = stream;
        }

        @Override
        public void close() throws IOException {
            stream.close();
        }
    }
}
