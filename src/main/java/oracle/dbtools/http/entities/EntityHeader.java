package oracle.dbtools.http.entities;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One header: its name and its values, in the order received.
 */
public final class EntityHeader {
    private final String name;
    private final List<String> values;

    EntityHeader(final String name, final List<String> values) {
        this.name = name;
        this.values = Collections.unmodifiableList(values);
    }

    String name() {
        return name;
    }

    /**
     * @return the first value
     */
    public String value() {
        return values.get(0);
    }

    public Collection<String> values() {
        return values;
    }

    /**
     * @return the first value, an RFC 1123 date, in milliseconds since the epoch
     * @throws IllegalArgumentException when the value is not such a date
     */
    public long dateValue() {
        try {
            return ZonedDateTime.parse(value(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (final DateTimeParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return the first value as an int
     * @throws NumberFormatException when the value is not an int
     */
    public int intValue() {
        return Integer.parseInt(value());
    }
}
