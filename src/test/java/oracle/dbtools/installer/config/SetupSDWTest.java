/*
 * Checks how SetupSDW.sqlDevWebConf turns the "restEnabledSql.active" and "feature.sdw" parameters
 * into settings of the "defaults" configuration in a folder-backed store. Each test gets a fresh
 * temporary folder whose defaults file already holds feature.sdw=true, so removal of that setting
 * can be seen. The helper assertMessage checks the exact InstallerException text for bad input.
 */
package oracle.dbtools.installer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.FolderConfigurations;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.plugin.api.conf.Configuration;

class SetupSDWTest {
  @TempDir
  Path dir;
  Configurations confs;

  @BeforeEach
  void folder() throws Exception {
    Files.writeString(dir.resolve("defaults.properties"), "feature.sdw=true\n");
    confs = new FolderConfigurations(dir);
  }

  /**
   * Builds a mutable map from key, value pairs; the tests compare it afterwards to show the call
   * left the caller's parameters as given.
   */
  private Map<String, String> params(final String... kv) {
    final Map<String, String> map = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      map.put(kv[i], kv[i + 1]);
    }
    return map;
  }

  @Test
  void writesBothSettingsIntoDefaults() throws Exception {
    final Map<String, String> map = params("restEnabledSql.active", "true", "feature.sdw", "true");
    final Configuration defaults = SetupSDW.sqlDevWebConf(null, confs, "db1", map, true).get("defaults");
    assertEquals("true", defaults.get("restEnabledSql.active"));
    assertEquals("true", defaults.get("feature.sdw"));
    assertEquals(params("restEnabledSql.active", "true", "feature.sdw", "true"), map);
  }

  @Test
  void restEnabledSqlAloneOrOffRemovesSdw() throws Exception {
    // With only restEnabledSql on, the stored feature.sdw=true is removed, and nothing is added to
    // the map.
    Map<String, String> map = params("restEnabledSql.active", "true");
    Configuration defaults = SetupSDW.sqlDevWebConf(null, confs, "db1", map, true).get("defaults");
    assertEquals("true", defaults.get("restEnabledSql.active"));
    assertNull(defaults.get("feature.sdw"));
    assertFalse(map.containsKey("feature.sdw"));

    // Turning it off removes both settings, including restEnabledSql.active itself.
    map = params("restEnabledSql.active", "false");
    defaults = SetupSDW.sqlDevWebConf(null, confs, "db1", map, true).get("defaults");
    assertNull(defaults.get("restEnabledSql.active"));
    assertNull(defaults.get("feature.sdw"));
    assertEquals(params("restEnabledSql.active", "false"), map);

    map = params();
    // With neither parameter given, the same Configurations instance comes back untouched.
    assertSame(confs, SetupSDW.sqlDevWebConf(null, confs, "db1", map, true));
    assertEquals(params(), map);
  }

  @Test
  void rejectsInvalidOrIncompleteValues() {
    // Values are case-sensitive: "yes" and "TRUE" are refused. feature.sdw without
    // restEnabledSql.active counts as missing, and an empty map outside silent mode fails with
    // ERR_NO_CONSOLE.
    assertMessage(SetupMessages.format("ERR_PARAM_INVALID_VALUE", "feature.sdw", "yes"), params("feature.sdw", "yes"), true);
    assertMessage(SetupMessages.format("ERR_MISSING_PARAM", "restEnabledSql.active"), params("feature.sdw", "true"), true);
    assertMessage(SetupMessages.format("ERR_PARAM_INVALID_VALUE", "restEnabledSql.active", "TRUE"),
        params("restEnabledSql.active", "TRUE"), true);
    assertMessage(SetupMessages.getString("ERR_NO_CONSOLE"), params(), false);
  }

  private void assertMessage(final String expected, final Map<String, String> map, final boolean silent) {
    assertEquals(expected, assertThrows(InstallerException.class,
        () -> SetupSDW.sqlDevWebConf(null, confs, "db1", map, silent)).getMessage());
  }
}
