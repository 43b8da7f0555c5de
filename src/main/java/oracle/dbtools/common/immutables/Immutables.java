/*
 * Builds read-only collections: a set builder that keeps insertion order and drops duplicates, and
 * a multi-map builder that appends each value to a list per key. Each build call copies the
 * collected state, so later additions to a builder do not reach collections already built, and a
 * builder can be built again.
 */
package oracle.dbtools.common.immutables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builders of immutable collections.
 */
public final class Immutables {
    private Immutables() {
    }

    public static MultiMaps multiMaps() {
        return new MultiMaps();
    }

    public static Sets sets() {
        return new Sets() {
            @Override
            public <T> SetBuilder<T> builder() {
                final Set<T> items = new LinkedHashSet<>();
                return new SetBuilder<T>() {
                    @Override
                    public SetBuilder<T> add(final Iterable<? extends T> more) {
                        // A repeated item keeps its first position; adding [a, b, a] then [c]
                        // yields a, b, c.
                        more.forEach(items::add);
                        return this;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public <S> Set<S> build() {
                        // The cast lets the caller pick the element type; it is unchecked, so a
                        // wrong type only fails when elements are read.
                        return (Set<S>) Collections.unmodifiableSet(new LinkedHashSet<>(items));
                    }
                };
            }
        };
    }

    public static final class MultiMaps {
        private MultiMaps() {
        }

        public <K, V> ImmutableMultiMap.Builder<K, V> builder() {
            return new MultiMapBuilder<>();
        }
    }

    public interface Sets {
        <T> SetBuilder<T> builder();
    }

    public interface SetBuilder<T> {
        SetBuilder<T> add(Iterable<? extends T> items);

        <S> Set<S> build();
    }

    private static final class MultiMapBuilder<K, V> implements ImmutableMultiMap.Builder<K, V> {
        private final Map<K, List<V>> entries = new LinkedHashMap<>();

        @Override
        public ImmutableMultiMap.Builder<K, V> add(final ImmutableMultiMap<K, V> other) {
            // Copies the other map value by value, so its values follow any the same key already
            // has here.
            for (final Map.Entry<K, Collection<V>> entry : other.map().entrySet()) {
                for (final V value : entry.getValue()) {
                    add(entry.getKey(), value);
                }
            }
            return this;
        }

        @Override
        public ImmutableMultiMap.Builder<K, V> add(final K key, final V value) {
            // A key's first value creates its list, so a key exists only once it has a value and
            // no built list is empty.
            entries.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return this;
        }

        @Override
        public ImmutableMultiMap<K, V> build() {
            final Map<K, Collection<V>> copy = new LinkedHashMap<>();
            // Both the per-key lists and the outer map are copied and wrapped unmodifiable.
            entries.forEach((k, v) -> copy.put(k, Collections.unmodifiableList(new ArrayList<>(v))));
            return new MultiMap<>(Collections.unmodifiableMap(copy));
        }
    }

    private static final class MultiMap<K, V> implements ImmutableMultiMap<K, V> {
        private final Map<K, Collection<V>> map;

        MultiMap(final Map<K, Collection<V>> map) {
            this.map = map;
        }

        @Override
        public V get(final K key) {
            final Collection<V> values = map.get(key);
            // Every stored list holds at least one value, so next() does not fail for a present
            // key.
            return values == null ? null : values.iterator().next();
        }

        @Override
        public Map<K, Collection<V>> map() {
            return map;
        }

        @Override
        public Set<K> keySet() {
            return map.keySet();
        }

        @Override
        public Collection<V> values(final K key) {
            return map.get(key);
        }
    }
}
