package oracle.dbtools.common.util;

/**
 * Parses text into boxed primitive values.
 */
public final class PrimitiveTypes {
    private PrimitiveTypes() {
    }

    /**
     * @return the value of the text as an Integer or Long, never null
     * @throws NumberFormatException when the text is not a number of that type
     */
    public static <T> T valueOf(final String text, final Class<T> type) {
        if (type == Integer.class) {
            return type.cast(Integer.valueOf(text));
        }
        if (type == Long.class) {
            return type.cast(Long.valueOf(text));
        }
        throw new IllegalArgumentException(type.getName());
    }
}
