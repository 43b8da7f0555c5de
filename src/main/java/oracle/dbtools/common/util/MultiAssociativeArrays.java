package oracle.dbtools.common.util;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * Builds ordered arrays that associate each key with one or more values.
 */
public final class MultiAssociativeArrays {

    private MultiAssociativeArrays() {
    }

    /**
     * @return an empty builder
     */
    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    /**
     * Collects keys and values in the order they are added.
     */
    public static final class Builder<K, V> {
        private final ImmutableMultiMap.Builder<K, V> entries = Immutables.multiMaps().builder();

        private Builder() {
        }

        /**
         * Adds a value to the key, after any values it already has.
         */
        public Builder<K, V> add(final K key, final V value) {
            entries.add(key, value);
            return this;
        }

        /**
         * @return the keys and values added so far, in order
         */
        public ImmutableMultiMap<K, V> build() {
            return entries.build();
        }
    }
}
