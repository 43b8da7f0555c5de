/*
 * Works out which schema action to run (install, upgrade, uninstall, validate or CDB migrate) and
 * gets the privileged database login those actions need, keeping every result in one shared string
 * map of install parameters. Keys such as db.hostname, db.port and db.servicename build the JDBC
 * URL, and the installer key holds the chosen action, with skip meaning setup failed or should
 * stop. A detection pass first tries the public user's own login. It falls back to a privileged
 * login, either OS-authenticated bequeath or prompted credentials, when that login is rejected or
 * a mode flag rules it out, and then asks CdbPdbSetup what to do. The static install method later
 * reads the map and runs a command provider only for install, upgrade, migrate or password-reset
 * cases.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;

/**
 * Instances only carry the parameter map through addSchemaParams; every other entry point is
 * static and takes the map as an argument.
 */
public class SchemaSetup
{
  /**
   * Wraps the caller's map in a short-lived instance, so the detection pass writes its findings,
   * such as installer and db.url, into that same map.
   */
  static void schemaParams(Console console, File war, Map<String, String> installParams) throws Exception
  {
    new SchemaSetup(installParams). addSchemaParams (console, war);
  }
  
  /**
   * Runs the injected command provider for install, upgrade or migrate values of installer, or
   * when reset.passwords is true. A null or empty map, or a missing installer, does nothing.
   */
  static void install(Map<String, String> installParams, Class<?> provider, Factory factory)
    throws Exception
  {
    if (NullOrEmpty.nullOrEmpty(installParams))
      return;

    String installer = installParams.get("installer");
    // Boolean.valueOf on a missing key yields false, so password reset happens only when the key
    // is set to true.
    boolean resetPasswords = Boolean.valueOf(installParams.get("reset.passwords")).booleanValue();

    if (NullOrEmpty.nullOrEmpty(installer))
    {
      return;
    }

    // reset.passwords alone is enough to run the provider, even when installer holds another value
    // such as skip, because this test comes before the skip check.
    if ((installer.equals("install")) || (installer.equals("cdb.install")) || (installer.equals("upgrade")) ||
      (installer.equals("cdb.upgrade")) || (installer.equals("cdb.migrate")) || (resetPasswords))
    {
      // The cast is unchecked, so a class that does not implement CommandProvider is not caught at
      // this line.
      final Class<CommandProvider> type = (Class<CommandProvider>) provider;
      CommandProvider installProvider = factory.newInstance(type); 
      // The provider gets the whole parameter map under the single key install.params.
      Map<String, Object> requiredValues = (Map)Maps.builder().add("install.params", installParams).build();
      installProvider.execute(requiredValues);
      return;
    }
    if (installer.equals("skip")) {
      return;
    }
    // Any other installer value only logs the product name and version; no schema work is run.
    LOG.info(SetupMessages.format("SCHEMA_VERSION", 
      installParams.get("product.name"), 
      installParams.get("product.version")));
  }
  
  private SchemaSetup(Map<String, String> installParams)
  {
    this.installParams = installParams;
  }
  
  private void addSchemaParams(Console console, File war)
    throws Exception
  {
    // Clears any decision left from an earlier pass; the detection below may then set it to skip.
    this.installParams.put("installer", null);
    
    // The returned type is only logged here; callers read the outcome from the map.
    String processType = getInstallOrUpgrade(console, war);
    
    LOG.fine("SchemaSetup - Processing type is " + processType);
  }

  /**
   * Decides the process type in two phases. It first tries the public user with its own password,
   * then connects as a privileged user and asks CdbPdbSetup when that login was refused or a mode
   * flag rules it out. Returns null when the run should be skipped.
   */
  private String getInstallOrUpgrade(Console console, File war) throws Exception
  {
    String processType = null;
    boolean failedConn = false;
    boolean connectedAsSys = false;

    Connection conn = null;

    String username = this.installParams.get("user.name.public");
    String password = this.installParams.get("user.public.password");

    String url = getDbUrl(this.installParams);
    // db.url is stored before any connection attempt, so later steps see this URL even if this
    // method returns early.
    this.installParams.put("db.url", url);
    try
    {
      String errConnMsg = null;
      boolean useBequeath = Boolean.parseBoolean(this.installParams.get("bequeath.connect"));
      boolean schemaOnlyOption = Boolean.parseBoolean(this.installParams.get("schema.only"));
      boolean restartOnlyOption = Boolean.parseBoolean(this.installParams.get("restart.only"));
      boolean atp = "atp".equals(installParams.get("service.type"));
 
      // Bequeath, schema-only, restart-only and ATP modes never try the public user, so conn stays
      // null and failedConn stays false until the privileged branch below.
      if (useBequeath || schemaOnlyOption || restartOnlyOption || atp)
      {
        ;
      }
      else
      {
        try
        {
          // A stored password with a leading @ goes through getPassword before it is used.
          String connPassword = getPassword(password);
          conn =  DriverManager.getConnection( url, username, connPassword);
        }
        catch (SQLException se)
        {
          errConnMsg = se.getMessage();
          Closeables.close(conn);
          // look for an invalid username/password error in the exception chain
          int errCode = 0;
          SQLException sqlEx = se;
          while ((sqlEx != null) && (errCode != INVALID_USERNAME_PASSWORD))
          {
            errCode = sqlEx.getErrorCode();
            sqlEx = sqlEx.getNextException();
          }
          // Only a rejected username or password falls through to the privileged login; any other
          // connection error marks the run as skip and ends detection.
          if ((errCode == INVALID_USERNAME_PASSWORD)) {
            failedConn = true;
          } else {
            String msg = SetupMessages.format("ERR_CONN_FAILED", username, url, errConnMsg);
            LOG.warning(msg);
            this.installParams.put("installer", "skip");
            return null;
          }
        }
      }
      // This branch needs a live public-user connection, which exists only when no mode flag is
      // set and the login above succeeded.
      if ((!failedConn) && (!useBequeath && !schemaOnlyOption && !restartOnlyOption && !atp))
      {
        processType = CdbPdbSetup.getInstallOrUpgradeForPubUser(conn, this.installParams);
      }
      else
      {
        conn = verifyDBAUserConnection(console, this.installParams, url, true);

        // verifyDBAUserConnection signals failure either with a null connection or by setting
        // installer to skip, so both are checked.
        if ((conn == null) || ((this.installParams.get("installer") != null) && (this.installParams.get("installer").equals("skip"))))
        {
          return null;
        }
        connectedAsSys = true;

        // restart.only processes the containers without choosing a process type, so this method
        // then returns null.
        if (restartOnlyOption)
          CdbPdbSetup.restartProcessingContainers(conn, this.installParams);
        else
          processType = CdbPdbSetup.getInstallOrUpgrade(conn, this.installParams);
      }
      // Runs on both paths with whichever connection is open; it does nothing unless the ATP
      // conditions hold.
      setAtpValues(conn, this.installParams);
      // Example: the public password is wrong, the SYS login works and CdbPdbSetup answers
      // upgrade. The upgrade goes ahead, but a warning reports the rejected public password
      // together with the driver's message.
      if ((connectedAsSys) && (failedConn) && (!NullOrEmpty.nullOrEmpty(processType)) && ((processType.equals("upgrade")) || 
        (processType.equals("cdb.upgrade"))))
      {
        String msg = SetupMessages.format("ERR_INVALID_PUB_PASSWORD", errConnMsg != null ? errConnMsg : "");
        LOG.warning(msg);
      }
      
    } finally {
      // Closes whichever connection was opened, including the privileged one that was requested
      // with stayConnected true.
      Closeables.close(conn);
    }
    return processType;}

  
  /**
   * Acts only when service.type is atp, cdb.root is true and the map already has a
   * db.serviceNameSuffix key; the key's presence matters, not its value.
   */
  private void setAtpValues(Connection conn, Map<String, String> installParams) throws Exception
  {
    if ("atp".equals(installParams.get("service.type")) && "true".equals(installParams.get("cdb.root")) && installParams.containsKey("db.serviceNameSuffix")) {
      boolean isBeqConn = Boolean.valueOf(installParams.get("bequeath.connect")).booleanValue();
      // Host, port and service name are read back from the database only for bequeath logins,
      // which use the local OCI URL instead of one built from host and port.
      if (isBeqConn)
      {
        String sql = "true".equals(installParams.get("cdb.root")) ? 
          CDB_ROOT_GET_HOST_PORT_SERVICENAME : 
          GET_HOST_PORT_SERVICENAME;
        getDbHostPortSrvcName(conn, installParams, sql);
      }
      // The db_domain value then replaces the suffix, but only when it is non-empty.
      getDbDomainSuffix(conn, installParams);
    }
  }
  
  /**
   * Copies the three columns of the query's first row into db.hostname, db.port and
   * db.servicename; with no rows the map is left unchanged.
   */
  private void getDbHostPortSrvcName(Connection conn, Map<String, String> installParams, String sql)
    throws Exception
  {
    String host = null;
    String port = null;
    String srvcName = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareStatement(sql);
      rs = stmt.executeQuery();
      if (rs.next()) {
        host = rs.getString(1);
        port = rs.getString(2);
        srvcName = rs.getString(3);
        // A row with any blank column raises an error instead of a partial update, so the three
        // endpoint keys are written together or not at all.
        if ((NullOrEmpty.nullOrEmpty(host)) || (NullOrEmpty.nullOrEmpty(port)) || (NullOrEmpty.nullOrEmpty(srvcName)))
        {
          throw new Exception(SetupMessages.format("ERR_HOSTPORTSRVNAME_MISSING", new Object[] {
            host, 
            port, srvcName }));
        }
        installParams.put("db.hostname", host);
        installParams.put("db.port", port);
        installParams.put("db.servicename", srvcName);
      }
    } catch (Exception e) {
      throw e;
    } finally {
      Closeables.close(new Object[] { rs, stmt });
    }
  }
  
  /**
   * Reads the db_domain instance parameter, matching its name in lower case, and stores it as
   * db.serviceNameSuffix.
   */
  private void getDbDomainSuffix(Connection conn, Map<String, String> installParams)
    throws Exception
  {
    String dbDomain = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareStatement("select value from v$parameter where lower(name)='db_domain'");
      rs = stmt.executeQuery();
      if (rs.next()) {
        dbDomain = rs.getString(1);
        if (!NullOrEmpty.nullOrEmpty(dbDomain))
          installParams.put("db.serviceNameSuffix", dbDomain);
      }
    }
    catch (Exception e) {
      throw e;
    } finally {
      Closeables.close(new Object[] { rs, stmt });
    }
  }
  
  protected static String getPassword(String value) {
    String password = value;
    if (password != null)
    { if (password.startsWith("@"))
      {
        password = password.substring(1);
        password = Passwords.comingIn(password);
      }
    }
    return password;
  }

  
  /**
   * Asks at the console for the privileged login.
   *
   * @return the user name (see checkUsername) and its password
   */
  public static String[] promptDBALogin(Console console) throws InstallerException
  {
    LOG.console(SetupMessages.getString("INFO_SYS_LOGIN") + "\n");
    String username = checkUsername(DBA_USER.prompt(console));
    // The password prompt receives the name returned by checkUsername, not the raw input.
    return new String[] { username, PASSWORD.prompt(console, username) };
  }

  /**
   * Any spelling of SYS, ignoring case and surrounding spaces, becomes the SYS constant, so the
   * login carries the SYSDBA role. Other names, null and empty pass through unchanged. Example: "
   * sys " yields SYS AS SYSDBA.
   */
  private static String checkUsername(String user)
  {
    if ((!NullOrEmpty.nullOrEmpty(user)) && ("SYS".equals(user.trim().toUpperCase()))) {
      return SYS;
    }
    
    return user;
  }

  /**
   * Builds a thin-driver URL. A non-empty service name gives the //host:port/service form;
   * otherwise the host:port:sid form is used. Missing values are joined as the text null. Example:
   * host db1, port 1521 and service orcl give jdbc:oracle:thin:@//db1:1521/orcl.
   */
  public static String getDbUrl(Map<String, String> installParams)
  {
    String hostName = installParams.get("db.hostname");
    String port = installParams.get("db.port");
    String sid = installParams.get("db.sid");
    String serviceName = installParams.get("db.servicename");
    String driverType = "thin";
    
    String url;
    if (!NullOrEmpty.nullOrEmpty(serviceName)) {
      url = "jdbc:oracle:thin:@//" + hostName + ":" + port + "/" + serviceName;
    } else {
      url = "jdbc:oracle:thin:@" + hostName + ":" + port + ":" + sid;
    }
    
    return url;
  }
  
  /**
   * The PL/SQL select into raises a no-data error when the session lacks SYSDBA; that error lands
   * in the catch and yields false.
   */
  private static boolean hasSysDBAPrivilege(Connection conn)
    throws SQLException
  {
    OracleCallableStatement callStmt = null;
    try
    {
      callStmt = (OracleCallableStatement)conn.prepareCall(GET_SYSDBA_PRIV_SQL);
      callStmt.registerOutParameter(1, Types.VARCHAR);
      callStmt.execute();
      String sysDbaPriv = callStmt.getString(1);
      
      // True only for the exact text SYSDBA.
      return (NullOrEmpty.nullOrEmpty(sysDbaPriv)) || 
        (!sysDbaPriv.equals("SYSDBA")) ? false : true;
    } catch (SQLException e) {
      LOG.fine(e);
      
      return false;
    } finally {
      Closeables.close(callStmt);
    }
  }
  
  /**
   * Any SQL error is logged at fine level and read as no DBA role, the same as a zero count.
   */
  private static boolean hasDBAPrivilege(Connection conn)
    throws SQLException
  {
    OracleCallableStatement callStmt = null;
    try
    {
      callStmt = (OracleCallableStatement)conn.prepareCall(CHECK_DBA_ROLE_SQL);
      // Any DBA or PDB_DBA grant to the session user gives a count above zero.
      callStmt.registerOutParameter(1, Types.INTEGER);
      callStmt.execute();
      int roleCnt = callStmt.getInt(1);
      return roleCnt > 0;
    } catch (SQLException e) {
      LOG.fine(e);
      return false;
    } finally {
      Closeables.close(callStmt);
    }
  }
  
  /**
   * On version 12 or later, when a service name is set, looks up a container named after the first
   * dot-separated part of that name. From the CDB root it moves the session into that container
   * and records it as use.pdbname. Example: the service pdb1.dom gives the name PDB1.
   */
  private static void verifyBequeathConnection(Connection conn, Map<String, String> installParams)
    throws SQLException
  {
    if (CdbPdbSetup.getDBVersion(conn) >= 12) {
      String serviceName = installParams.get("db.servicename");
      if (NullOrEmpty.nullOrEmpty(serviceName))
      {
        // Without a service name there is no container to switch to, so the session stays where
        // the OS login put it.
        return;
      }
      
      String pdbName = serviceName.toUpperCase();
      if (pdbName.contains(".")) {
        pdbName = pdbName.substring(0, pdbName.indexOf("."));
      }
      OracleCallableStatement callStmt = null;
      Statement stmt = null;
      boolean isRoot = false;
      try { callStmt = (OracleCallableStatement)conn.prepareCall(GET_CDB_PDB_INFO_SQL); callStmt.registerOutParameter(1, Types.VARCHAR);
        callStmt.registerOutParameter(2, Types.VARCHAR);
        callStmt.registerOutParameter(3, Types.VARCHAR);
        // Positions follow the order the binds appear in the block: database name, root flag,
        // found container, this input name, container name and session user.
        callStmt.setString(4, pdbName);
        callStmt.registerOutParameter(5, Types.VARCHAR);
        callStmt.registerOutParameter(6, Types.VARCHAR);
        callStmt.execute();
        String dbName = callStmt.getString(1);
        isRoot = Boolean.parseBoolean(callStmt.getString(2));
        String out_pdbName = callStmt.getString(3);
        // switch the session into the PDB named by the service when connected to the CDB root
        if ((isRoot) && (!pdbName.equalsIgnoreCase(dbName)) && (!NullOrEmpty.nullOrEmpty(out_pdbName)) && 
          (out_pdbName.toUpperCase().equals(pdbName)))
        {
          stmt = ((OracleConnection)conn).createStatement();
          // The container name comes from v$containers after matching the service-derived name,
          // not from the raw service string.
          stmt.executeUpdate("ALTER SESSION SET CONTAINER = " + out_pdbName);
          installParams.put("use.pdbname", out_pdbName);
        }
      }
      catch (SQLException e) {
        throw e;
      } finally {
        Closeables.close(new Object[] { stmt, callStmt });
      }
    }
  }
  
  /**
   * Logs in through the local OCI driver with internal_logon set to sysdba, so no user name or
   * password is sent, and then requires the session to hold SYSDBA. On any failure installer
   * becomes skip and null is returned.
   */
  public static Connection verifyDBAUserOSAuthentication(Console console, Map<String, String> installParams, boolean stayConnected)
  {
    boolean connectedAsSys = false;
    Properties props = new Properties();
    Connection conn = null;
    try {
      props.put("internal_logon", "sysdba");
      conn =  DriverManager.getConnection( "jdbc:oracle:oci8:@", props);

      // The container switch happens before the privilege check, so the switched session is the
      // one that is checked and returned.
      verifyBequeathConnection(conn, installParams);

      if (hasSysDBAPrivilege(conn))
      {
        connectedAsSys = true;
      } else {
        installParams.put("installer", "skip");
        String errMsg = SetupMessages.getString("ERR_INVALID_SYSDBA_USER_OS_AUTH") + "\n";
        LOG.warning(errMsg);
      }
    } catch (SQLException e) {
      LOG.warning(SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", new Object[] { e.getMessage() }));
      installParams.put("installer", "skip");
    }
    finally
    {
      // A connection is handed back only when SYSDBA was confirmed and the caller asked to keep
      // it; in every other case it is closed and null is returned.
      if ((!connectedAsSys) || (!stayConnected)) {
        Closeables.close(conn);
        conn = null;
      }
    }
    if ((connectedAsSys) && (stayConnected)) {
      return conn;
    }

    Closeables.close(conn);
    conn = null;
    return conn;
  }

  /**
   * Returns a privileged connection for the URL, or null. On success it records sys.user and
   * sys.password; on failure it sets installer to skip. With bequeath.connect it defers to OS
   * authentication; otherwise credentials come from the map, the console or both.
   */
  public static Connection verifyDBAUserConnection(Console console, Map<String, String> installParams, String url, boolean stayConnected)
  {
    if (Boolean.valueOf(installParams.get("bequeath.connect")).booleanValue()) {
      return verifyDBAUserOSAuthentication(console, installParams, stayConnected);
    }
    String installType = installParams.get("install.type");
    boolean isSimpleInstall = true;
    // A missing install.type counts as simple; any value other than install.simple counts as
    // advanced.
    if ((!NullOrEmpty.nullOrEmpty(installType)) && (!installType.equals("install.simple"))) {
      isSimpleInstall = false;
    }

    Connection conn = null;
    try
    {
      String username = installParams.get("sys.user");
      String password = installParams.get("sys.password");
      if (console != null)
      {
        // With a console, advanced installs always prompt, and simple installs prompt only when
        // the map lacks a user or a password.
        if ((!isSimpleInstall) || (NullOrEmpty.nullOrEmpty(username)) || (NullOrEmpty.nullOrEmpty(password)))
        {
          String[] login = promptDBALogin(console);
          username = login[0];
          password = login[1];
        } else {
          username = checkUsername(username);
        }
      } else {
        // Without a console there is no way to prompt, so advanced installs stop here and simple
        // installs need both values already in the map.
        if (!isSimpleInstall) {
          throw new Exception(SetupMessages.getString("ERR_NO_CONSOLE_ADVANCED"));
        }
        StringBuilder sb = null;
        if ((NullOrEmpty.nullOrEmpty(username)) && 
          (sb == null)) {
          sb = new StringBuilder("username");
        }
        
        if (NullOrEmpty.nullOrEmpty(password)) {
          if (sb == null) {
            sb = new StringBuilder("sys.password");
          } else {
            sb.append(", ").append("password");
          }
        }
        if (sb != null) {
          throw new Exception(SetupMessages.getString("ERR_MISSING_SYS_CRED"));
        }
        username = checkUsername(username);
      }

      // Password example: the first and second rejections each add one and prompt again. A third
      // rejection fails the count-plus-one test, so it is logged, installer becomes skip and null
      // is returned.
      int totalInvalidPwd = 0;
      int totalInvalidUsr = 0;
      boolean connectedAsSys = false;

      while ((!connectedAsSys) && (totalInvalidPwd <= MAX_INVALID_PW_ALLOWED) && (totalInvalidUsr <= MAX_INVALID_USR_ALLOWED))
      {
        String connUsername = null;
        String errMsg = null;
        try
        {
          connUsername = username;
          String connPassword = getPassword(password);
          LOG.fine("username: " + connUsername + " url: " + url);
          conn = DriverManager.getConnection(url, connUsername, connPassword);
          // A login that connects but is not accepted by isValidLoginUser is closed, and both user
          // and password are prompted for again.
          if (!isValidLoginUser(console, conn)) {
            Closeables.close(conn);
            username = checkUsername(DBA_USER.prompt(console));
            password = PASSWORD.prompt(console, username);
            totalInvalidUsr++;
          } else {
            connectedAsSys = true;
            // The stored name is the one used to connect, so SYS is stored as SYS AS SYSDBA.
            installParams.put("sys.user", connUsername);

            // store the password in its encoded form
            if (!password.startsWith("@")) {
              // The @ prefix makes getPassword run Passwords.comingIn on later reads; a value that
              // already has the prefix is stored unchanged.
              password = "@" + Passwords.goingOut(password);
            }
            installParams.put("sys.password", password);
          }
        }
        catch (SQLException se)
        {
          boolean tryAgain = false;
          if (console != null)
          {
            int errCode = 0;
            SQLException sqlEx = se;
            // Walks the chained exceptions until one of the three handled codes appears; errCode
            // ends as that code or as the last code in the chain.
            while ((sqlEx != null) && (errCode != INVALID_USERNAME_PASSWORD) && 
              (errCode != INSUFFICIENT_PRIVILEGES) && (errCode != NO_DATA_FOUND))
            {
              errCode = sqlEx.getErrorCode();
              sqlEx = sqlEx.getNextException();
            }

            if ((errCode == INVALID_USERNAME_PASSWORD) && (totalInvalidPwd + 1 <= MAX_INVALID_PW_ALLOWED)) {
              errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
              console.printf("%s ", new Object[] { errMsg });
              totalInvalidPwd++;
              tryAgain = true;

              // The current name is offered to the user prompt here, unlike the privilege path
              // below, which prompts without it.
              username = checkUsername(DBA_USER.prompt(console, username));
              password = PASSWORD.prompt(console, username);
            } else if ((errCode == INSUFFICIENT_PRIVILEGES) || ((errCode == NO_DATA_FOUND) && (totalInvalidUsr + 1 <= MAX_INVALID_USR_ALLOWED))) {
              tryAgain = true;
              errMsg = se.getMessage() + SetupMessages.getString("ERR_INVALID_SYSDBA_USER") + "\n";
              console.printf("%s ", new Object[] { errMsg });
              
              username = checkUsername(DBA_USER.prompt(console));
              password = PASSWORD.prompt(console, username);
              totalInvalidUsr++;
            }
          }
          if (tryAgain)
            continue;
          // Without a console, or for any other error, the first failure is final: it is logged,
          // installer becomes skip and null is returned.
          errMsg = SetupMessages.format("ERR_CONN_FAILED", connUsername, url, se.getMessage());
          LOG.warning(errMsg);
          Closeables.close(conn);
          installParams.put("installer", "skip");
          return null;
        }

      }

      // Reached when the loop stopped because a counter passed its limit; an installer value
      // already set elsewhere is left as it is.
      if ((!connectedAsSys) && (NullOrEmpty.nullOrEmpty(installParams.get("installer"))))
      {
        installParams.put("installer", "skip");
        if (totalInvalidPwd > MAX_INVALID_PW_ALLOWED)
          LOG.info(SetupMessages.getString("MAX_RETRY_PASSWD_ALLOWED"));
        else if (totalInvalidUsr > MAX_INVALID_USR_ALLOWED) {
          LOG.info(SetupMessages.getString("MAX_RETRY_USER_ALLOWED"));
        }
        LOG.warning(SetupMessages.getString("CANNOT_CONNECT_VERIFY_ORDS"));
      }
      return conn;
    }
    catch (Exception e)
    {
      // Any other failure, such as missing credentials or a prompt error, marks the run as skip.
      installParams.put("installer", "skip");
      LOG.warning(e.getMessage());
      Closeables.close(conn);
      return conn;
    } finally {
      if (!stayConnected) {
        Closeables.close(conn);
      }
    }
  }
  
  /**
   * Reads the root flag, session user and SYSDBA flag from one PL/SQL block. Outside a CDB root
   * any login that connected is accepted; in the root only SYS holding SYSDBA is. Example: SYSTEM
   * connected to the root prints a notice and returns false.
   */
  private static boolean isValidLoginUser(Console console, Connection conn)
    throws SQLException
  {
    boolean isRoot = false;
    boolean isSysDba = false;
    String sessUser = null;

    OracleCallableStatement callStmt = null;
    try {
      callStmt = (OracleCallableStatement)conn.prepareCall(CDB_ROOT_USER_INFO);

      callStmt.registerOutParameter(1, Types.VARCHAR);
      callStmt.registerOutParameter(2, Types.VARCHAR);
      callStmt.registerOutParameter(3, Types.VARCHAR);
 


      callStmt.execute();
    
      // parseBoolean ignores case, so the block's TRUE strings read as true.
      isRoot = Boolean.parseBoolean(callStmt.getString(1));
      sessUser = callStmt.getString(2);
      isSysDba = Boolean.parseBoolean(callStmt.getString(3));
    } catch (SQLException e) {
      throw e;
    } finally {
      Closeables.close(callStmt);
    }
    // in a CDB root only SYS with SYSDBA may log in
    if (isRoot) {
      if (("SYS".equalsIgnoreCase(sessUser)) && (isSysDba))
        return true;
      String msg = SetupMessages.getString("INFO_CDB_SYS_LOGIN") + "\n";
      console.printf("%s ", new Object[] { msg });
      return false;
    }
    return true;
  }
  
  /**
   * Gets a privileged connection, lets CdbPdbSetup fill in the containers to uninstall, and
   * reports true only when neither step set installer to skip. db.url is stored only on success,
   * and errors are logged, not thrown.
   */
  public static boolean getUninstallParams(Console console, Map<String, String> installParams, String dbURL)
    throws Exception
  {
    boolean retValue = false;

    Connection conn = null;
    try {
      conn = verifyDBAUserConnection(console, installParams, dbURL, true);
      if ((NullOrEmpty.nullOrEmpty(installParams.get("installer"))) || 
        (!installParams.get("installer").equals("skip")))
      {
        if (conn != null) {
          CdbPdbSetup.retrieveContainersToUninstall(conn, installParams);
          // Success needs installer to hold a non-empty value other than skip after the lookup, so
          // a still-unset installer returns false.
          if ((!NullOrEmpty.nullOrEmpty(installParams.get("installer"))) && 

            (!installParams.get("installer").equals("skip")))
          {
            retValue = true;
          }
        }
      } else
        LOG.fine("Could not get SYS username/password.");

    }
    catch (Exception e)
    {
      LOG.warning(e.getLocalizedMessage());
    } finally {
      Closeables.close(conn);
    }

    if (retValue) {
      installParams.put("db.url", dbURL);
    }

    return retValue;
  }


  /**
   * Same sequence as getUninstallParams, but CdbPdbSetup fills in the validation parameters; the
   * connection is opened before the try, whose finally still closes it.
   */
  public static boolean getValidateParams(Console console, Map<String, String> installParams, String dbURL)
    throws Exception
  {
    boolean retValue = false;

    Connection conn = verifyDBAUserConnection(console, installParams, dbURL, true);

    try
    {
      if ((NullOrEmpty.nullOrEmpty(installParams.get("installer"))) || 
        (!installParams.get("installer").equals("skip")))
      {
        if (conn != null) {
          CdbPdbSetup.retrieveValidateParams(conn, installParams);
          if ((!NullOrEmpty.nullOrEmpty(installParams.get("installer"))) && 
            (!installParams.get("installer").equals("skip")))
          {
            retValue = true;
          }
        }
      } else
        LOG.fine("Could not get SYS username/password.");

    }
    catch (Exception e)
    {
      LOG.warning(e.getLocalizedMessage());
    } finally {
      Closeables.close(conn);
    }

    if (retValue) {
      installParams.put("db.url", dbURL);
    }

    return retValue;
  }


  /**
   * Same sequence again for CDB migration, with CdbPdbSetup.retrieveMigrateCDBParams filling the
   * map.
   */
  public static boolean getMigrateCDBParams(Console console, Map<String, String> installParams, String dbURL)
    throws Exception
  {
    boolean retValue = false;

    Connection conn = null;
    try {
      conn = verifyDBAUserConnection(console, installParams, dbURL, true);
      if ((NullOrEmpty.nullOrEmpty(installParams.get("installer"))) || 
        (!installParams.get("installer").equals("skip")))
      {
        if (conn != null) {
          CdbPdbSetup.retrieveMigrateCDBParams(conn, installParams);
          if ((!NullOrEmpty.nullOrEmpty(installParams.get("installer"))) && 
            (!installParams.get("installer").equals("skip")))
          {
            retValue = true;
          }
        }
      } else
        LOG.fine("Could not get SYS username/password.");

    }
    catch (Exception e)
    {
      LOG.warning(e.getLocalizedMessage());
    } finally {
      Closeables.close(conn);
    }

    if (retValue) {
      installParams.put("db.url", dbURL);
    }

    return retValue;
  }
  
  /**
   * Error codes compared with SQLException.getErrorCode() when deciding whether a failed login
   * ends detection or may be retried.
   */
  protected static final int NO_DATA_FOUND = 1403;
  
  protected static final int INSUFFICIENT_PRIVILEGES = 1031;
  
  protected static final int INVALID_USERNAME_PASSWORD = 1017;
  

  private static final Log LOG = Log.get(SchemaSetup.class);
  

  /**
   * PL/SQL block with six positional binds. Only when the session sits in CDB$ROOT of a container
   * database does it look up a container by the given name, ignoring a missing match so the out
   * value stays null.
   */
  private static final String GET_CDB_PDB_INFO_SQL = "declare\nl_is_cdb  VARCHAR2(10) := 'NO';\nis_root   VARCHAR2(10) := 'false';\ndb_name   VARCHAR2(30) := '';\ncon_name  VARCHAR2(30) := '';\nuser_name VARCHAR2(30) := '';\npdbname   VARCHAR2(30) := '';\nbegin\n    select cdb, name into l_is_cdb, :db_name from v$database;\n    if (l_is_cdb = 'YES') and (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then\n      :is_root := 'true';\n      begin\n        select name into :pdbname from v$containers where name = :in_pdbname ;\n      exception\n      when NO_DATA_FOUND then\n         null;\n      end;\n    end if;\n    :con_name := sys_context('USERENV','CON_NAME');\n    :user_name := sys_context('USERENV','SESSION_USER');\nend;\n";
  
  private static final String GET_SYSDBA_PRIV_SQL = "declare\nsysdba_priv varchar2(25);\nbegin\n  select privilege into :sysdba_priv from sys.session_privs where privilege = 'SYSDBA';end;\n";
  
  private static final String CHECK_DBA_ROLE_SQL = "declare\nrole_count pls_integer;\nbegin\n  select count(*) into :role_count from user_role_privs where granted_role in ('DBA','PDB_DBA');end;\n";
  
  /**
   * Pulls host and port out of the TCP local-listener entry with regular expressions and adds the
   * service_name parameter; the CDB-root variant below also limits rows to con_id 1.
   */
  private static final String GET_HOST_PORT_SERVICENAME = "SELECT   regexp_replace(value,'^.*?\\(HOST=([^)]+)\\).*?$','\\1') host,   regexp_replace(value,'^.*?\\(PORT=([0-9]+?)\\).*?$','\\1') port,   (select value from v$parameter where name like '%service_name%') service_name  FROM    v$listener_network  WHERE type = 'LOCAL LISTENER' AND value LIKE '%TCP)%'";
  
  /**
   * Three out binds, in order: the root flag, the session user and the SYSDBA flag, as TRUE or
   * FALSE text.
   */
  private static final String CDB_ROOT_USER_INFO = "declare \nl_is_root  VARCHAR2(30)  := 'FALSE';\nl_isSysDba VARCHAR2(30)  := 'FALSE';\nl_user     VARCHAR2(255) := '';\nl_count    PLS_INTEGER   := 0;\nbegin \n  if (SYS.DBMS_DB_VERSION.VERSION >= 12) and (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then \n    :l_is_root := 'TRUE'; \n  end if; \n  :l_user     := SYS_CONTEXT('USERENV', 'SESSION_USER');\n  select count(*) into l_count from sys.session_privs where privilege = 'SYSDBA';\n  if (l_count > 0) then \n     :l_isSysDba := 'TRUE';\n  end if;\nend; \n";
  
  private static final String CDB_ROOT_GET_HOST_PORT_SERVICENAME = "SELECT   regexp_replace(value,'^.*?\\(HOST=([^)]+)\\).*?$','\\1') host,   regexp_replace(value,'^.*?\\(PORT=([0-9]+?)\\).*?$','\\1') port,   (select value from v$parameter where name like '%service_name%') service_name  FROM    v$listener_network  WHERE type = 'LOCAL LISTENER' AND value LIKE '%TCP)%' AND con_id = 1";
  
  /**
   * Login name that checkUsername puts in place of any SYS entry.
   */
  private static final String SYS = "SYS AS SYSDBA";
  

  private static final Setting DBA_USER = Setting.setting("PROMPT_DBA_USER", null, null);
  private static final Setting PASSWORD = Setting.setting("DB_PWD", null, null, true);
  
  /**
   * Retry limits for the privileged login loop; each counter is compared with its limit in the
   * loop condition and in the retry tests.
   */
  private static final int MAX_INVALID_PW_ALLOWED = 2;
  

  private static final int MAX_INVALID_USR_ALLOWED = 4;
  

  /**
   * The caller's own map, which the detection pass updates directly.
   */
  private final Map<String, String> installParams;
}
