package oracle.dbtools.data.common;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Adapts iterators to other forms of sequence.
 */
public final class Iterators {
    private Iterators() {
    }

    public static <T> Enumeration<T> enumeration(final Iterator<T> items) {
        return com.google.common.collect.Iterators.asEnumeration(items);
    }
}
