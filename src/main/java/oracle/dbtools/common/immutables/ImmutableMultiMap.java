package oracle.dbtools.common.immutables;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to one or more values, in insertion order, that cannot be changed.
 */
public interface ImmutableMultiMap<K, V> {
    /**
     * @return the first value of the key, or null when it is absent
     */
    V get(K key);

    Map<K, Collection<V>> map();

    Set<K> keySet();

    /**
     * @return all values of the key, or null when it is absent
     */
    Collection<V> values(K key);

    interface Builder<K, V> {
        Builder<K, V> add(ImmutableMultiMap<K, V> other);

        Builder<K, V> add(K key, V value);

        ImmutableMultiMap<K, V> build();
    }
}
