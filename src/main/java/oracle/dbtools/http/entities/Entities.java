/*
 * Copies a servlet request's headers into an EntityHeaders snapshot keyed by lower-cased name. It
 * walks the container's header names and, for each name, its values in the order given; a null
 * enumeration counts as empty.
 */
package oracle.dbtools.http.entities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Captures the entity parts of servlet requests.
 */
public final class Entities {
    private Entities() {
    }

    /**
     * @return a snapshot of every header name and value of the request; null values are not held
     */
    public static EntityHeaders headers(final HttpServletRequest request) {
        final Map<String, EntityHeader> headers = new LinkedHashMap<>();
        final Enumeration<String> names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            final String name = names.nextElement();
            final List<String> values = new ArrayList<>();
            final Enumeration<String> each = request.getHeaders(name);
            while (each != null && each.hasMoreElements()) {
                final String value = each.nextElement();
                if (value != null) {
                    values.add(value);
                }
            }
            if (!values.isEmpty()) {
                // putIfAbsent keeps the first spelling of a name: if the container lists "Accept"
                // and then "accept" as separate names, only the values under "Accept" are held and
                // those of the second spelling are dropped.
                headers.putIfAbsent(EntityHeaders.key(name), new EntityHeader(name, values));
            }
        }
        return new EntityHeaders(headers);
    }
}
