/*
 * Runs the undocumented "verify-schema" command. For each configuration whose name ends in "_pu",
 * it loads that pool's database URL and credentials into one shared install parameter map and runs
 * the schema installer against that database. setInstallParamValues fills the public user and
 * standalone static-resource parameters for a single configuration name.
 */
package oracle.dbtools.installer.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.installer.Installer;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(name = "verify-schema", description = @TranslatableText(type = SetupMessages.class, id = ""), documented = false)
public class VerifySchema implements CommandProvider {
  @Inject
  VerifySchema(MutableConfigurations confs, @Named("war") Path war, @Named("conf-folder") Path confPath, Factory factory) {
    this.confs = confs;
    this.factory = factory;
    this.war = war;
    this.confPath = confPath;
  }

  @Override
  public void execute(final Map<String, Object> values) throws Exception {

    final Configurations existing = confs;

    final Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values, "installtype"); // Map determines which parameters were passed in
    final List<String> dbConfigNames = getDBConfigNames(existing);
    LOG.console(SetupMessages.format("INFO_CONFIG_EXIST", confPath.toFile().getAbsolutePath()));

    // The same installParams map is updated on every pass, so a key set for one database stays for
    // the next unless it is overwritten.
    for( String confName : dbConfigNames) {
      setInstallParamValues(existing, confName, installParams);
      final String puConfName = confName + "_pu";
      Configuration config = existing.get(puConfName);
      final String dbUrl = UserConnect.getDBUrl(config);
      // A pool configuration without a resolvable URL stops the whole loop with ERR_CONF_URL, and
      // databases after it are not checked.
      if( dbUrl == null ) {
        throw new InstallerException(SetupMessages.format("ERR_CONF_URL", puConfName));
      }
      LOG.console("\n" + SetupMessages.format("INFO_VERIFY_CONFIG2", confName, dbUrl));
      final Console console = Console.instance();
      UserConnect.setDBParams(installParams, config);
      // Order matters: the pool's database parameters go into the map before schemaParams and
      // install are called with it.
      SchemaSetup.schemaParams(console, war.toFile(), installParams);
      SchemaSetup.install(installParams, Installer.class, factory);
      
    }
  }

  /**
   * Strips the three-character "_pu" suffix, so "apex_pu" gives "apex"; names without the suffix
   * are skipped.
   */
  private List<String> getDBConfigNames(final Configurations existing) {
    final List<String> nameList = new ArrayList<>();
    for( String name : existing ) {
      if( name.endsWith("_pu") ) {
        nameList.add(name.substring(0, name.length() - 3));
      }
    }
    return nameList;
  }

  //set install parameters table
  public static void setInstallParamValues(final Configurations existing, final String confName, final Map<String, String> installParams) {
    final Configuration gatewayConf = existing.get(confName);                  //gateway or orig configuration
    final Configuration puConf = existing.get(confName + "_pu");  //public user configuration
    //public user password
    if( puConf != null ) {
      // The public user name is fixed whatever the pool configuration says; only its password
      // comes from the pool's db.password.
      installParams.put("user.name.public", "ORDS_PUBLIC_USER");
      installParams.put("user.public.password", puConf.getPassword("db.password"));
    }
    //gateway user
    final boolean isStandaloneMode = Boolean.valueOf(installParams.get("standalone.mode"));
    if( gatewayConf != null ) {
      if( isStandaloneMode ) {
        final String gatewayUser = gatewayConf.get("db.username");
        // Static resources are served only when the gateway configuration connects as
        // APEX_PUBLIC_USER; any other user, or no gateway configuration at all, sets the skip flag
        // to "true".
        if( "APEX_PUBLIC_USER".equals(gatewayUser) ) {
          installParams.put("standalone.skip.static.resources", "false"); //set skip.static.res=false in standalone mode
        } else {
          installParams.put("standalone.skip.static.resources", "true");
        }
      }
    } else if( isStandaloneMode ) {
      installParams.put("standalone.skip.static.resources", "true");
    }
  }

  private static final Log LOG = Log.get(VerifySchema.class);
  private final MutableConfigurations confs;
  private final Path war;
  private final Path confPath;
  private final Factory factory;
}
