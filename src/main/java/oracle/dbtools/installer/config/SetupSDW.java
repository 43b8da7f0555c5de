/*
 * Decides whether REST-enabled SQL and the SQL Developer Web feature are switched on, either from
 * an interactive menu choice or from the silent-mode parameters "restEnabledSql.active" and
 * "feature.sdw". It checks the input, picks one of three outcomes, writes that outcome into the
 * "defaults" configuration and mirrors it into the install parameter map, then returns a new
 * Configurations built from the existing one.
 */
package oracle.dbtools.installer.config;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;

public class SetupSDW {

  /**
   * Callers go through this static method; it creates a fresh instance because the menu setting
   * PROMPT_FEATURE is an instance field.
   */
  public static Configurations sqlDevWebConf(final Console console, final Configurations existing, final String confName, final Map<String, String> installParams,
    final boolean silentMode) throws InstallerException {
    return (new SetupSDW()).sdwConfig(console, existing, confName, installParams, silentMode);
  }

  private Configurations sdwConfig(final Console console, final Configurations existing, final String confName, final Map<String, String> installParams,
    final boolean silentMode) throws InstallerException {
    // Prompting needs a console; without one, a non-silent run fails below with ERR_NO_CONSOLE,
    // while a silent run falls back to reading the parameters.
    boolean prompt = (!silentMode || SetupUtils.promptForMissingParam(installParams, "restEnabledSql.active")) && (console != null);
    String restEnableSqlActive = null;  //feature.sdw & restEnabledSql.active param values
    String featureSDW = null;
    if( prompt ) { //interactive mode
      final String choice = PROMPT_FEATURE.prompt(console); //prompt user for value    
      // Menu mapping: "1" turns both settings on, "2" turns on only REST-enabled SQL (featureSDW
      // stays null), and any other answer turns both off.
      if( "1".equals(choice) ) {
        restEnableSqlActive = "true";
        featureSDW = "true";
      } else if( "2".equals(choice) ) {
        restEnableSqlActive = "true";
      } else {
        restEnableSqlActive = "false";
      }
    } else {
      if( !silentMode ) { //missing console in interactive mode
        throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));
      }
      restEnableSqlActive = installParams.get("restEnabledSql.active");
      featureSDW = installParams.get("feature.sdw");
      // With restEnabledSql.active absent, existing is returned unchanged, unless feature.sdw is
      // neither "true" nor "false", or is "true", which cannot be honoured without REST-enabled
      // SQL.
      if( NullOrEmpty.nullOrEmpty(restEnableSqlActive) ) { //missing restEnabledSql.active
        if( !NullOrEmpty.nullOrEmpty(featureSDW) ) {
          if( !TRUE_FALSE_VALUES.contains(featureSDW) ) {
            throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE", "feature.sdw", featureSDW));
          } else if( "true".equals(featureSDW) ) {
            throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", "restEnabledSql.active"));
          }
        }
        return existing;
      } else {
        if( !TRUE_FALSE_VALUES.contains(restEnableSqlActive) ) {
          throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE", "restEnabledSql.active", restEnableSqlActive));
        } else if( !NullOrEmpty.nullOrEmpty(featureSDW) && !TRUE_FALSE_VALUES.contains(featureSDW) ) {
          throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE", "feature.sdw", featureSDW));
        }
      }
    }
    final ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
    // Only two "true" values enable SQL Developer Web; silent input active=true, sdw=false instead
    // falls to the last branch and ends with REST-enabled SQL on and feature.sdw removed.
    if( "true".equals(featureSDW) && "true".equals(restEnableSqlActive) ) { //set REPS & SDW
      defaults.add("restEnabledSql.active", "true"); // write setting to configurations
      defaults.add("feature.sdw", "true");
      installParams.put("restEnabledSql.active", "true");
      installParams.put("feature.sdw", "true");
    } else if( (!NullOrEmpty.nullOrEmpty(featureSDW) && !"false".equals(featureSDW)) || !"true".equals(restEnableSqlActive) ) {
      // Since the values were checked above, this branch does its work when restEnableSqlActive is
      // "false": both settings leave the defaults and the map records active=false.
      if( "false".equals(restEnableSqlActive) ) { //set REPS=false, SDW=false
        defaults.remove("restEnabledSql.active");
        defaults.remove("feature.sdw");
        installParams.put("restEnabledSql.active", "false");
        installParams.remove("feature.sdw");
      }
    } else { // set REPS=true, SDW=false
      defaults.add("restEnabledSql.active", "true"); // write setting to configurations
      defaults.remove("feature.sdw");
      installParams.put("restEnabledSql.active", "true");
      installParams.remove("feature.sdw");
    }
    // The rebuilt defaults become the "defaults" entry of the returned Configurations;
    // installParams was already updated in place.
    return ConfigurationsBuilder.builder(existing).configuration("defaults", defaults.build());
  }

  private final Setting PROMPT_FEATURE = Setting.setting("PROMPT_FEATURE", null, "1", false, "1", "2", "3");
  /**
   * Matching is exact and case-sensitive, so "TRUE" or "yes" is reported as an invalid value.
   */
  private static final Set<String> TRUE_FALSE_VALUES = Immutables.sets().builder().add(Iterables.iterable("true", "false")).build();
}
