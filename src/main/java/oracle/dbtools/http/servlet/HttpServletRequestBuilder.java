/*
 * Declares the fluent operations for deriving a changed copy of a request: attributes, cookies,
 * headers, parameters, body, URI parts, principal and servlet configuration, finished by build().
 */
package oracle.dbtools.http.servlet;

import java.io.InputStream;

import javax.servlet.ServletConfig;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * Makes a changed copy of a request. Each call returns this builder; build() makes the request.
 */
public interface HttpServletRequestBuilder {
    HttpServletRequestBuilder addAttribute(String name, Object value);

    HttpServletRequestBuilder addCookie(String name, String value);

    /**
     * @param headerValuePairs name, value, name, value, ...
     */
    HttpServletRequestBuilder addHeaders(String... headerValuePairs);

    HttpServletRequestBuilder addParameter(String name, String value);

    HttpServletRequestBuilder body(InputStream body);

    HttpServletRequestBuilder contentType(String type);

    HttpServletRequestBuilder contextPath(String contextPath);

    HttpServletRequestBuilder host(String host);

    HttpServletRequestBuilder method(String method);

    /**
     * rawPath is the new encoded request URI, not a decoded path.
     */
    HttpServletRequestBuilder path(String rawPath);

    HttpServletRequestBuilder pathInfo(String pathInfo);

    HttpServletRequestBuilder port(int port);

    /**
     * Sets the principal as given; the other overload builds one from a user name and roles.
     */
    HttpServletRequestBuilder principal(RoleBasedPrincipal principal);

    HttpServletRequestBuilder principal(String user, String... roles);

    HttpServletRequestBuilder removeAttribute(String name);

    HttpServletRequestBuilder removeBody();

    /**
     * Takes one or more names to drop in a single call, as EntityHeaders.Builder.remove does.
     */
    HttpServletRequestBuilder removeHeaders(CharSequence name, CharSequence... additionalHeaders);

    HttpServletRequestBuilder removeParameter(String name);

    /**
     * Leaves the request without a principal, unlike the principal setters.
     */
    HttpServletRequestBuilder removePrincipal();

    HttpServletRequestBuilder scheme(String scheme);

    HttpServletRequestBuilder servletConfig(ServletConfig servletConfig);

    HttpServletRequestBuilder setParameter(String name, String value);

    /**
     * @return the changed request, or the seed itself when nothing changed
     */
    ImmutableHttpServletRequest build();
}
