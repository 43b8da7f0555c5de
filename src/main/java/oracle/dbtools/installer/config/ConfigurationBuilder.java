package oracle.dbtools.installer.config;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Builds a changed copy of the defaults configuration.
 */
public final class ConfigurationBuilder {
  /**
   * @return a builder over the existing defaults configuration, which may be absent
   */
  public static ConfigurationBuilder defaults(final Configurations existing) {
    return new ConfigurationBuilder(existing.get("defaults"));
  }

  private ConfigurationBuilder(final Configuration seed) {
    this.seed = seed;
  }

  public void add(final String key, final String value) {
    changes.put(key, value);
  }

  public void remove(final String key) {
    changes.put(key, null);
  }

  /**
   * @return the seed with the changes laid over it: the last add or remove of a key wins
   */
  public Configuration build() {
    final Map<String, String> layer = new HashMap<>(changes);
    return new Configuration() {
      @Override
      public String get(final String key) {
        if (layer.containsKey(key)) {
          return layer.get(key);
        }
        return seed == null ? null : seed.get(key);
      }

      @Override
      public String getPassword(final String key) {
        if (layer.containsKey(key)) {
          return layer.get(key);
        }
        return seed == null ? null : seed.getPassword(key);
      }
    };
  }

  private final Configuration seed;
  private final Map<String, String> changes = new HashMap<>();
}
