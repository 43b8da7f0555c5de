package oracle.dbtools.plugin.api.cmdline;

import java.util.Map;

/**
 * A command started by name from the command line.
 */
public interface CommandProvider {
  /**
   * Runs the command with its option values, keyed by option name.
   */
  void execute(Map<String, Object> values) throws Exception;
}
