package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map builders.
 */
public final class Maps {
  private Maps() {
  }

  public static <K, V> Builder<K, V> builder() {
    return new Builder<>();
  }

  /**
   * Collects entries in insertion order.
   */
  public static final class Builder<K, V> {
    private Builder() {
    }

    public Builder<K, V> add(final K key, final V value) {
      entries.put(key, value);
      return this;
    }

    /**
     * @return an unmodifiable map of the entries, in insertion order
     */
    public Map<K, V> build() {
      return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    private final Map<K, V> entries = new LinkedHashMap<>();
  }
}
