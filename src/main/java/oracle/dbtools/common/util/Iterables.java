/*
 * Wraps enumerations and arrays as Iterables for use in for-each loops.
 */
package oracle.dbtools.common.util;

import java.util.Arrays;
import java.util.Enumeration;

/**
 * Adapts other forms of sequence to {@link Iterable}.
 */
public final class Iterables {
    private Iterables() {
    }

    public static <T> Iterable<T> iterable(final Enumeration<T> items) {
        // Each iteration shares the one enumeration, so only the first pass sees its items.
        return () -> items.asIterator();
    }

    @SafeVarargs
    public static <T> Iterable<T> iterable(final T... items) {
        return Arrays.asList(items);
    }
}
