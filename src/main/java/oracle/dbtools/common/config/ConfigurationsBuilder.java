package oracle.dbtools.common.config;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Makes an in-memory copy of configurations with one configuration set.
 */
public final class ConfigurationsBuilder {
  public static ConfigurationsBuilder builder(final Configurations existing) {
    return new ConfigurationsBuilder(existing);
  }

  private ConfigurationsBuilder(final Configurations existing) {
    for (final String name : existing) {
      confs.put(name, existing.get(name));
    }
  }

  /**
   * @return the copy, with conf added under name or replacing the one there
   */
  public Configurations configuration(final String name, final Configuration conf) {
    confs.put(name, conf);
    return new Configurations() {
      @Override
      public Configuration get(final String key) {
        return confs.get(key);
      }

      @Override
      public Iterator<String> iterator() {
        return confs.keySet().iterator();
      }
    };
  }

  private final Map<String, Configuration> confs = new TreeMap<>();
}
