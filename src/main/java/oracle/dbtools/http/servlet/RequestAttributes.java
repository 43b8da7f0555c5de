/*
 * Snapshots servlet request attributes into an insertion-ordered map and lets callers derive
 * altered copies without touching the source instance. from copies every attribute name and value
 * from the request. modify opens a Builder that records sets and removals in its own ordered map,
 * and build replays them over a copy of the existing entries to make a new map-backed instance.
 * Lookups by an Object key go through toString, and a key counts as present only when its value is
 * non-null.
 */
package oracle.dbtools.http.servlet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Request attributes which can be modified into derivatives.
 *
 */
abstract class RequestAttributes implements KeyedLookup<String, Object> {
    protected RequestAttributes() {
    }

    public boolean containsKey(Object key) {
        // A null key throws NullPointerException from toString before the String overload is
        // reached.
        return containsKey(key.toString());
    }

    public boolean containsKey(final String key) {
        // A name mapped to null reports false here even though keySet still lists it.
        return get(key) != null;
    }

    public abstract Set<Map.Entry<String, Object>> entrySet();

    public Object get(final Object key) {
        return get(key.toString());
    }

    public abstract Object get(String key);

    public boolean isEmpty() {
        // isEmpty and size count keys, so null-valued entries count even though containsKey treats
        // them as missing.
        return NullOrEmpty.nullOrEmpty(keySet());
    }

    public abstract Set<String> keySet();

    public int size() {
        return keySet().size();
    }

    /**
     * @return new builder derived from this attributes.
     */
    public Builder modify() {
        return new Builder(this);
    }

    /**
     * @param request Servlet request.
     * @return New request attributes from actual request.
     */
    static RequestAttributes from(HttpServletRequest request) {
        final Map<String, Object> asMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order in which the request enumerates its attribute names.
        for (final String name : Iterables.iterable(request.getAttributeNames())) {
            final Object value = request.getAttribute(name);
            asMap.put(name, value);
        }
        return new RequestAttributesMap(asMap);
    }

    /**
     * Builds derivative request attributes.
     *
     */
    static class Builder {
        private final RequestAttributes existing;
        private final Map<String, Object> overrides;

        Builder(RequestAttributes existing) {
            this.existing = existing;
            this.overrides = new LinkedHashMap<>();
        }

        /**
         * @return Newly built request attributes overriding the existing.
         */
        RequestAttributes build() {
            // With no recorded changes the same instance is returned rather than a copy.
            if (overrides.isEmpty()) {
                return existing;
            }
            final Map<String, Object> modified = new LinkedHashMap<>(existing.size() + overrides.size());
            // Existing entries go in first so overrides win; e.g. existing {a=1, b=2} with
            // set("b", 3) then remove("a") builds {b=3}.
            for (final Map.Entry<String, Object> entry : existing.entrySet()) {
                final String name = entry.getKey();
                final Object value = entry.getValue();
                modified.put(name, value);
            }
            for (final Map.Entry<String, Object> entry : overrides.entrySet()) {
                final String name = entry.getKey();
                final Object value = entry.getValue();
                // Identity comparison with the sentinel tells removal apart from any real value,
                // including null, which set stores as an entry.
                if (value == REMOVE_MARKER) {
                    modified.remove(name);
                } else {
                    modified.put(name, value);
                }
            }
            return new RequestAttributesMap(modified);
        }

        /**
         * Marks name for removal.
         *
         * @param name Attribute to remove
         * @return This builder.
         */
        Builder remove(final String name) {
            // Overrides are keyed by name, so the last set or remove for a name wins. Removing a
            // name absent from existing changes nothing.
            overrides.put(name, REMOVE_MARKER);
            return this;
        }

        /**
         * Overrides attribute value.
         *
         * @param name  Attribute name
         * @param value New value.
         * @return This builder.
         */
        Builder set(final String name, final Object value) {
            overrides.put(name, value);
            return this;
        }

        /**
         * Indicates attribute should be removed.
         */
        private static final Object REMOVE_MARKER = new Object();
    }

    private static class RequestAttributesMap extends RequestAttributes {
        private final Map<String, Object> attributes;

        private RequestAttributesMap(Map<String, Object> attributes) {
            // The given map is kept as is, not copied, and its views are returned directly.
            this.attributes = attributes;
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            return this.attributes.entrySet();
        }

        @Override
        public Object get(final String name) {
            return this.attributes.get(name);
        }

        @Override
        public Set<String> keySet() {
            return this.attributes.keySet();
        }
    }
}
