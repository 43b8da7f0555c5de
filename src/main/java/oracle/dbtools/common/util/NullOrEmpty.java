/*
 * Emptiness checks for text, collections and maps; a null value counts as empty.
 */
package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Tests for null or empty values.
 */
public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(final CharSequence text) {
        // Checks length only, so whitespace-only text such as " " is not empty.
        return text == null || text.length() == 0;
    }

    public static boolean nullOrEmpty(final Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean nullOrEmpty(final Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
