package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Named configurations; iterating gives their names.
 */
public interface Configurations extends Iterable<String> {
  /**
   * @return the configuration, or null when there is none of that name
   */
  Configuration get(String name);
}
