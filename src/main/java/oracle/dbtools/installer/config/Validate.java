/*
 * Runs the "validate" command: it gathers install parameters and opens a privileged database
 * connection, either through a named pool configuration ("<name>_pu") or through connection
 * details that are prompted for or read from parameters. CdbPdbSetup then fills in validation
 * parameters from that connection, and if the resulting installer type is "validate" or
 * "cdb.validate", Installer.process performs the check. A parameter file written by SQL Developer
 * (file.creator "sqldev") is deleted at the end.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.Installer;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Validates db and REST config
 */
@Provides
@Command(name = "validate", description = @TranslatableText(type = SetupMessages.class, id = "VALIDATE_DESCR"), options = {
  @Option(name = "database", description = @TranslatableText(type = SetupMessages.class, id = "VALIDATE_DB_OPTION")),
  @Option(name = "parameterFile", description = @TranslatableText(type = SetupMessages.class, id = "PARAMETERFILE")),
  @Option(name = "logDir", description = @TranslatableText(type = SetupMessages.class, id = "INSTALL_LOGDIR")),
  @Option(name = "silent", hasArgument = false, description = @TranslatableText(type = SetupMessages.class, id = "SILENT_OPTION")),
  })

public class Validate implements CommandProvider {
  @Inject
  Validate(final MutableConfigurations confs, @Named("war") final Path war) {
    this.confs = confs;
    this.war = war;
  }

  /**
   * Validate the CDB install settings.
   */
  @Override
  public void execute(final Map<String, Object> values) throws Exception {
    final String confName = (String) values.get("database");
    final String paramFile = (String) values.get("parameterFile");
    Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values);
    boolean silentMode = false;
    boolean isSQLDevCreator = false;
    // A SQL Developer parameter file forces the simple install type and marks the file for
    // deletion after the run.
    if("sqldev".equals(installParams.get("file.creator"))){  	
    	isSQLDevCreator = true;
    	installParams.put("install.type", "install.simple");
    }
	silentMode = InstallParams.isSilentMode(installParams);
	// Silent runs always ask for the ORDS REST services to be added.
	if(silentMode){
       installParams.put("rest.services.ords.add", "true");
	}

    final Console console = Console.instance();
    final Configurations existing = confs;
    
    Configuration conf = null;
    if( confName != null ) {
      // The option is lowercased before "_pu" is appended, so "--database Sales" looks up
      // "sales_pu".
      final String puConfName = confName.toLowerCase() + "_pu";
      conf = existing.get(puConfName);
      if( conf == null ) {
        throw new InstallerException(SetupMessages.format("ERR_INVALID_DBCONFIG", confName, puConfName));
      }
    } else if( !Boolean.valueOf(installParams.get("bequeath.connect"))) {
      SetupDBConn.databaseConf(console, installParams, silentMode);
    }

    if( getValidateParams(console, installParams, conf) ) {
      /*
       * Only run the installer validation for the validate installer types.
       */
      final String installerType = installParams.get("installer");      
      // Other installer types are skipped; a failure inside the validation is only logged as a
      // warning and does not fail the command.
      if("cdb.validate".equals(installerType) || ("validate".equals(installerType))) {
        try {
          Installer.process(war, installParams);
        } catch(Exception e) {
          LOG.warning(e.getMessage());
        }
      }
    }
    // Cleanup is reached only when no exception escaped the earlier steps.
    if (isSQLDevCreator){
      cleanup(paramFile);
    }
  }

  // Returns true only when a connection was made, installer was not already "skip", and after
  // retrieveValidateParams installer is non-empty and not "skip"; other exceptions are wrapped in
  // InstallerException and the connection is closed in every case.
  private boolean getValidateParams(Console console, Map <String,String> installParams, Configuration conf) throws Exception{
    boolean retValue = false;
    Connection conn = null;
    try {
    	// Without a named configuration the DBA user connects through the URL built from
    	// installParams; otherwise the privileged user connects using the pool configuration.
    	conn = conf == null ? SchemaSetup.verifyDBAUserConnection(console, installParams, SchemaSetup.getDbUrl(installParams), true) : 
                              UserConnect.privilegedUserConnect(console, installParams, conf, true);
      if(conn != null && !"skip".equals(installParams.get("installer")) ){
    		CdbPdbSetup.retrieveValidateParams(conn, installParams);
        if(NullOrEmpty.nullOrEmpty(installParams.get("installer")) || 
           (installParams.get("installer").equals("skip"))){
          retValue = false;
        }else{
          retValue = true;
        }
      }else{
        LOG.fine("Could not get connect to user: "+installParams.get("sys.user") + " url: " + SchemaSetup.getDbUrl(installParams));
      }
    }catch (Exception e) {
      LOG.warning(e.getLocalizedMessage());
      if (e instanceof InstallerException) {
        throw e;
      }
      throw new InstallerException(e);
    }
    finally{
      Closeables.close(conn);
    }
    return retValue;
  }
  
  // A file that does not exist is left alone without error.
  private void cleanup(final String filename) throws IOException {
    
    final File sqldevFile = Files.file(filename);     
    if(sqldevFile.exists()) {
      sqldevFile.delete();
    }
  }
  
  private static final Log LOG = Log.get(Validate.class);
  private final MutableConfigurations confs;
  private final Path war;
}
