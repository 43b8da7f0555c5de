/*
 * Tests HttpRequestComponents, a snapshot built from a proxy request that answers from fixed maps:
 * a form POST with query a=1&a=2, ISO-8859-1 body b=3, three headers, one cookie and a principal.
 * The tests check that the snapshot answers servlet calls from those values and can be read more
 * than once. They also check that modify() builds changed copies and leaves the source alone, and
 * that toString dumps the request with one diagnostic attribute masked.
 */
package oracle.dbtools.http.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class HttpRequestComponentsTest {
    /** The container's request: answers from maps; unlisted methods answer null/0/false. */
    private static HttpServletRequest containerRequest(final Map<String, Object> attributes) {
        // Plain getters answer by method name from this map; the principal is a lambda whose
        // getName gives alice.
        final Map<String, Object> props = Map.of("getMethod", "POST", "getScheme", "http", "getServerName", "localhost",
                "getServerPort", 8080, "getContextPath", "/app", "getRequestURI", "/app/x", "getQueryString", "a=1&a=2",
                "getProtocol", "HTTP/1.1", "getUserPrincipal", (Principal) () -> "alice",
                "getCookies", new Cookie[] { new Cookie("c", "1") });
        final Map<String, List<String>> headers = new LinkedHashMap<>();
        headers.put("Content-Type", List.of("application/x-www-form-urlencoded; charset=ISO-8859-1"));
        headers.put("Host", List.of("localhost:8080"));
        headers.put("Cookie", List.of("c=1"));
        final byte[] body = "b=3".getBytes(StandardCharsets.ISO_8859_1);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
                    switch (m.getName()) {
                    case "getHeader":
                    case "getHeaders":
                        // Header lookup ignores case and takes the first matching entry. getHeader
                        // returns its first value or null, and getHeaders enumerates every value.
                        final List<String> values = headers.entrySet().stream()
                                .filter(e -> e.getKey().equalsIgnoreCase((String) args[0])).map(Map.Entry::getValue)
                                .findFirst().orElse(List.of());
                        return m.getName().equals("getHeader") ? values.stream().findFirst().orElse(null)
                                : Collections.enumeration(values);
                    case "getHeaderNames":
                        return Collections.enumeration(headers.keySet());
                    case "getContentType":
                        // The raw Content-Type is returned with its charset parameter; the
                        // snapshot's getContentType and getCharacterEncoding must split it.
                        return headers.get("Content-Type").get(0);
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    case "getInputStream":
                        // Each call wraps a new ByteArrayInputStream, so every read of the proxy's
                        // stream starts at the beginning of the body.
                        return ServletInStream.servletStream(new ByteArrayInputStream(body));
                    default:
                        if (props.containsKey(m.getName())) {
                            return props.get(m.getName());
                        }
                        // Unlisted boolean and int methods return false and 0, because a null
                        // return for a primitive type would throw.
                        return m.getReturnType() == boolean.class ? false
                                : m.getReturnType() == int.class || m.getReturnType() == long.class ? 0 : null;
                    }
                });
    }

    private static HttpRequestComponents snapshot() {
        final Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("k", "v");
        // The test of toString requires this attribute's value to be shown as "..." and never
        // printed.
        attributes.put("apex.diagnostic.context", "secret");
        return HttpRequestComponents.from(containerRequest(attributes));
    }

    private static String body(final HttpServletRequest r) throws IOException {
        return new String(r.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void snapshotAnswersTheServletApi() throws IOException {
        final HttpRequestComponents r = snapshot();
        // Parameter a comes twice from the query and b from the form body, and the map keeps query
        // names first.
        assertArrayEquals(new String[] { "1", "2" }, r.getParameterValues("a"));
        assertEquals("3", r.getParameter("b"));
        assertEquals(List.of("a", "b"), List.copyOf(r.getParameterMap().keySet()));
        // The charset is removed from the content type and returned by getCharacterEncoding
        // instead.
        assertEquals("application/x-www-form-urlencoded", r.getContentType());
        assertEquals("ISO-8859-1", r.getCharacterEncoding());
        assertEquals("localhost:8080", r.getHeader("host"));
        assertEquals("v", r.getAttribute("k"));
        assertEquals("c", r.getCookies()[0].getName());
        assertEquals("alice", r.getRemoteUser());
        assertEquals("", r.getServletPath());
        assertEquals("http://localhost:8080/app/x", r.getRequestURL().toString());
        // -1, the servlet API's value for an unknown length, is expected even though the body has
        // three bytes.
        assertEquals(-1, r.getContentLength());
        assertEquals(-1L, r.getContentLengthLong());
        // A Host value cannot be read as a date, so getDateHeader throws, as the servlet API
        // specifies.
        assertThrows(IllegalArgumentException.class, () -> r.getDateHeader("Host"));
        // The form parameters were already parsed, yet the stream and then the reader still give
        // the whole body; from() returns a snapshot unchanged.
        assertEquals("b=3", body(r));
        assertEquals("b=3", r.getReader().readLine());
        assertSame(r, HttpRequestComponents.from(r));
    }

    @Test
    void modifyMakesAChangedCopy() throws IOException {
        final HttpRequestComponents r = snapshot();
        final HttpRequestComponents r2 = r.modify().addParameter("c", "4").addHeaders("X-A", "1").principal("bob", "admin")
                .build();
        // None of the changes reach the source: it has no c or X-A, is still alice and has no
        // UriRequest attribute, which only built copies get.
        assertNotSame(r, r2);
        assertEquals("4", r2.getParameter("c"));
        assertTrue(r2.getQueryString().contains("c=4"));
        assertEquals("1", r2.getHeader("X-A"));
        assertEquals("bob", r2.getRemoteUser());
        assertTrue(r2.isUserInRole("admin"));
        assertTrue(r2.getAttribute(UriRequest.URI_REQUEST_ATTRIBUTE) instanceof UriRequest);
        assertNull(r.getParameter("c"));
        assertNull(r.getHeader("X-A"));
        assertEquals("alice", r.getRemoteUser());
        assertNull(r.getAttribute(UriRequest.URI_REQUEST_ATTRIBUTE));

        assertNull(r.modify().removePrincipal().build().getUserPrincipal());
        // Removing the Cookie header also removes getCookies, so cookies follow the header; a
        // build with no changes returns the same instance.
        assertNull(r.modify().removeHeaders("Cookie").build().getCookies());
        assertSame(r, r.modify().build());

        final HttpRequestComponents r3 = r.modify().contentType("application/x-www-form-urlencoded")
                .body(new ByteArrayInputStream("d=5".getBytes(StandardCharsets.UTF_8))).build();
        // The new body replaces the old form parameters: d comes from it, b is gone, and without a
        // charset the encoding is UTF-8.
        assertEquals("5", r3.getParameter("d"));
        assertNull(r3.getParameter("b"));
        assertEquals("UTF-8", r3.getCharacterEncoding());
        assertEquals("", body(r.modify().removeBody().build()));
    }

    @Test
    void toStringDumpsTheRequestAndMasksDiagnostics() throws IOException {
        final HttpRequestComponents r = snapshot();
        final String dump = r.toString();
        assertTrue(dump.startsWith("--Attributes--\n"), dump);
        assertTrue(dump.contains("k = v\n"), dump);
        assertTrue(dump.contains("apex.diagnostic.context = ...\n"), dump);
        assertFalse(dump.contains("secret"), dump);
        // The Host line reads localhost even though the header holds localhost:8080.
        assertTrue(dump.contains("POST /app/x?a=1&a=2 HTTP/1.1\nHost: localhost\n"), dump);
        assertTrue(dump.contains("Content-Type: application/x-www-form-urlencoded; charset=ISO-8859-1\n"), dump);
        // Dumping the request does not use up its body.
        assertEquals("b=3", body(r));
    }
}
