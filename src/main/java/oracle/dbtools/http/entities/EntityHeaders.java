package oracle.dbtools.http.entities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * An unchangeable set of headers, looked up by name in any case. Names keep the order and case in
 * which they were first added. Null values are never held.
 */
public final class EntityHeaders {
    /** Keyed by lower-cased name. */
    private final Map<String, EntityHeader> headers;

    EntityHeaders(final Map<String, EntityHeader> headers) {
        this.headers = headers;
    }

    /**
     * @return the named header, or null when absent
     */
    public EntityHeader header(final CharSequence name) {
        return headers.get(key(name));
    }

    public Set<String> headerNames() {
        final Set<String> names = new LinkedHashSet<>();
        for (final EntityHeader header : headers.values()) {
            names.add(header.name());
        }
        return names;
    }

    /**
     * @return a builder seeded with these headers
     */
    public Builder modify() {
        return new Builder(this);
    }

    /**
     * @return one "Name: value" line per value
     */
    @Override
    public String toString() {
        final StringJoiner lines = new StringJoiner("\n");
        for (final EntityHeader header : headers.values()) {
            for (final String value : header.values()) {
                lines.add(header.name() + ": " + value);
            }
        }
        return lines.toString();
    }

    static String key(final CharSequence name) {
        return name.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Copy-on-write builder; build() returns the seed itself when nothing changed.
     */
    public static final class Builder {
        private final EntityHeaders existing;
        private final Map<String, EntityHeader> headers;
        private boolean modified;

        Builder(final EntityHeaders existing) {
            this.existing = existing;
            this.headers = new LinkedHashMap<>(existing.headers);
        }

        /**
         * Adds values after any held for the same name.
         *
         * @param nameValuePairs name, value, name, value, ...
         */
        public Builder addHeaders(final String... nameValuePairs) {
            for (int i = 0; i < nameValuePairs.length; i += 2) {
                final String name = nameValuePairs[i];
                final String value = nameValuePairs[i + 1];
                if (value == null) {
                    continue;
                }
                final EntityHeader held = headers.get(key(name));
                final List<String> values = new ArrayList<>();
                if (held != null) {
                    values.addAll(held.values());
                }
                values.add(value);
                headers.put(key(name), new EntityHeader(held == null ? name : held.name(), values));
                modified = true;
            }
            return this;
        }

        /**
         * Replaces the named header's values by the one given; a null value removes the header.
         */
        public Builder set(final CharSequence name, final String value) {
            if (value == null) {
                return remove(name);
            }
            final List<String> values = new ArrayList<>();
            values.add(value);
            headers.put(key(name), new EntityHeader(name.toString(), values));
            modified = true;
            return this;
        }

        public Builder remove(final CharSequence name, final CharSequence... more) {
            modified |= headers.remove(key(name)) != null;
            for (final CharSequence other : more) {
                modified |= headers.remove(key(other)) != null;
            }
            return this;
        }

        public EntityHeaders build() {
            if (!modified) {
                return existing;
            }
            return new EntityHeaders(new LinkedHashMap<>(headers));
        }
    }
}
