/*
 * Builds a table of connect links for a multimodal network from one subnetwork's split-link table.
 * createConnectLinks first reads the base link and node table names from aggregate metadata. It
 * then recreates two scratch tables and the output table, and fills the positive scratch table
 * with two connect geometries per split node. Next it derives negative rows by reversing those
 * geometries for links that have an opposite-direction twin, copies four oriented variants into
 * the output table, and drops the scratch tables. main parses options, opens the connection and
 * calls createConnectLinks, and every statement commits as soon as it runs.
 */
package oracle.spatial.network.apps.multimodal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * Holds no state: createConnectLinks is the only instance method, and the rest are static helpers
 * it or main uses.
 */
public class ConnectLinksGenerator
{
  /**
   * Set log level for Multimodal LOD Application
   * @param logLevel
   */
  private static void setLogLevel(String logLevel)
  {
    // Names are matched case-insensitively. Null or an unrecognised name falls to the final branch
    // and gets the same level as ERROR.
    if ("FATAL".equalsIgnoreCase(logLevel))
    {
      Logger.setGlobalLevel(9);
    }
    else if ("ERROR".equalsIgnoreCase(logLevel))
    {
      Logger.setGlobalLevel(7);
    }
    else if ("WARN".equalsIgnoreCase(logLevel))
    {
      Logger.setGlobalLevel(5);
    }
    else if ("INFO".equalsIgnoreCase(logLevel))
    {
      Logger.setGlobalLevel(4);
    }
    else if ("DEBUG".equalsIgnoreCase(logLevel))
    {
      Logger.setGlobalLevel(3);
    }
    else if ("FINEST".equalsIgnoreCase(logLevel))
    {
      Logger.setGlobalLevel(0);
    }
    else
    {
      Logger.setGlobalLevel(7);
    }
  }
  /**
   * This method generates connect links for MultiModal Network
   * @param connection
   * @param networkName
   * @param subNetworkName
   * @param connectLinkTableName
   * @throws SQLException
   */
  public void createConnectLinks(Connection connection, 
                String networkName, String subNetworkName,
                String connectLinkTableName) throws SQLException
  {
    try
    {
      String nwName = networkName;
      String snwName = subNetworkName;
      String clName = connectLinkTableName;
  
      // Identifiers cannot be bound as parameters, so every name is passed through
      // Util.checkSQLName or Util.enquoteTableName before it is concatenated into SQL text.
      nwName = Util.checkSQLName(nwName, 128);
      snwName = Util.checkSQLName(snwName, 128);
      clName = Util.enquoteTableName(connection, clName);
  
      // Drops the last three characters of the network name to get the default base name, e.g.
      // "ABCXYZ" gives "ABC", so the defaults are "ABC_NODE$" and "ABC_LINK$". A name shorter than
      // three characters, such as the default "MM", is kept whole.
      String baseNwName = nwName.length() < 3 ? nwName : nwName.substring(0, nwName.length() - 3);
      String baseNodeTableName = baseNwName + "_NODE$";
      String baseLinkTableName = baseNwName + "_LINK$";
  
      // Scratch names come from the network name; for example "MM" gives "MM_POS_CONNECT_LINK$"
      // and "MM_NEG_CONNECT_LINK$".
      String posConnectLinkTableName = nwName + "_POS_CONNECT_LINK$";
      String negConnectLinkTableName = nwName + "_NEG_CONNECT_LINK$";
      String createPosConnectLinkTableName = posConnectLinkTableName;
      String createNegConnectLinkTableName = negConnectLinkTableName;
      String connectLinkTableName_ = nwName + "_MM_LINK$";
      // For example, subnetwork "METRO" reads "METRO_SPLIT_LINK$", the only source of rows for
      // step 1.
      String splitLinkTableName = snwName + "_SPLIT_LINK$";
  
      String sqlStatement = null;
      PreparedStatement pstatement = null;
      ResultSet rset = null;
      // When a metadata row exists, its table names replace the defaults and are enquoted. When
      // none exists, the unquoted defaults built above stay in use. Only the first row is read.
      sqlStatement = "SELECT base_link_table_name, base_node_table_name "
                  + " FROM multimodal_aggr_net_metadata "
                  + " WHERE upper(network_name) = ? ";
  
      pstatement = connection.prepareStatement(sqlStatement);
      pstatement.setString(1,nwName.toUpperCase());
      rset = pstatement.executeQuery();
      if (rset.next())
      {
        baseLinkTableName = rset.getString(1);
        baseLinkTableName = Util.enquoteTableName(connection, 
                                      baseLinkTableName);
        baseNodeTableName = rset.getString(2);
        baseNodeTableName = Util.enquoteTableName(connection, 
                                      baseNodeTableName);
      }
      rset.close();
      pstatement.close();
  
      sqlStatement = "SELECT service_link_table_name "
                   + " FROM multimodal_component_metadata "
                   + " WHERE upper(network_name) = ?"
                   + " AND upper(subnetwork_name) = ?";
  
      pstatement = connection.prepareStatement(sqlStatement);
      pstatement.setString(1,nwName.toUpperCase());
      pstatement.setString(2,snwName.toUpperCase());
      rset = pstatement.executeQuery();
      if (rset.next())
      {
        rset.getString(1);
      }
      rset.close();
      pstatement.close();
      // drop the positive connect link table if it already exists
      if(tableExists(connection, posConnectLinkTableName))
      {
        sqlStatement = "DROP TABLE " + createPosConnectLinkTableName
                       + " PURGE";
  
        PreparedStatement pst = connection.prepareStatement(sqlStatement);
        ResultSet rs = pst.executeQuery();
     
        rs.close();
        pst.close();
      }
      connection.commit();
      // In the fallback path of step 1, geometry_1 runs from the link's start node to the split
      // node and geometry_2 from the split node to the link's end node.
      sqlStatement = "CREATE TABLE " + createPosConnectLinkTableName 
                     + " (node_id number, link_id number,"
                     + " geometry_1 sdo_geometry, geometry_2 sdo_geometry)"
                     + " NOLOGGING ";
  
      PreparedStatement pst = connection.prepareStatement(sqlStatement);
      ResultSet rs = pst.executeQuery();
      rs.close();
      pst.close();
      connection.commit();

      if(tableExists(connection, negConnectLinkTableName))
      {
        sqlStatement = "DROP TABLE " + createNegConnectLinkTableName
                       + " PURGE";
  
        pst = connection.prepareStatement(sqlStatement);
        rs = pst.executeQuery();
        rs.close();
        pst.close();
      }
      connection.commit();
  
      sqlStatement = "CREATE TABLE " + createNegConnectLinkTableName
                     + " (node_id number, link_id number,"
                     + " geometry_1 sdo_geometry, geometry_2 sdo_geometry)"
                     + " NOLOGGING ";
  
      pst = connection.prepareStatement(sqlStatement);
      rs = pst.executeQuery();
      rs.close();
      pst.close();
      connection.commit();

      // The output table is dropped and recreated on every run, so its earlier rows are never
      // kept.
      if(tableExists(connection, clName))
      {
        sqlStatement = "DROP TABLE " + clName
                       + " PURGE";
    
        pst = connection.prepareStatement(sqlStatement);
        rs = pst.executeQuery();
        rs.close();
        pst.close();
      }
      connection.commit();
      // Step 3 fills this table: start_node_type and end_node_type are bound as 1 or 2, cost is
      // the geometry's LRS segment length, and s is copied from the base link.
      sqlStatement = "CREATE TABLE " + clName 
                     + " (node_id number, link_id number, start_node_id number,"
                     + " end_node_id number, start_node_type number, "
                     + " end_node_type number, geometry sdo_geometry, "
                     + " cost number, s number) "
                     + " NOLOGGING ";
  
      pst = connection.prepareStatement(sqlStatement);
      rs = pst.executeQuery();
      rs.close();
      pst.close();
      connection.commit();
      
      // 1. generate positive connect links
      sqlStatement = "INSERT /*+ APPEND */ INTO " 
                     + createPosConnectLinkTableName
                     + " (node_id, link_id ,"
                     + " geometry_1, geometry_2) "
                     + " VALUES (?,?,?,?)";
  
      // Each split-link row supplies a node, the link it lies on, the node's point geometry and
      // two optional line geometries. A null line triggers the straight-segment fallback.
      String select1SQL
          = "SELECT t1.node_id, t1.link_id, t1.node_geometry, "
            + "t1.geometry_1, t1.geometry_2 "
            + " FROM " + splitLinkTableName + " t1 ";

      // geometry of the start node of a link
      String select2SQL1
           = "SELECT t2.geometry "
             + " FROM " + baseLinkTableName + " t1, " + baseNodeTableName 
             + " t2 "
             + " WHERE "
             + " t1.link_id = ? AND "
             + " t1.start_node_id = t2.node_id ";

      // geometry of the end node of a link
      String select2SQL2
           = "SELECT t2.geometry "
             + " FROM " + baseLinkTableName + " t1, " + baseNodeTableName 
             + " t2 "
             + " WHERE "
             + " t1.link_id = ? AND "
             + " t1.end_node_id = t2.node_id ";
  
      pstatement = connection.prepareStatement(select1SQL);
      rset = pstatement.executeQuery();
      while (rset.next())
      {
      	long nodeId = rset.getLong(1);
      	long linkId = rset.getLong(2);
      	Struct stNode = (Struct) rset.getObject(3);
      	Struct stLine1 = (Struct) rset.getObject(4);
      	Struct stLine2 = (Struct) rset.getObject(5);
  
      	// properties of node
      	JGeometry jgeoNode = JGeometry.loadJS(stNode);
      	int nodeDims = jgeoNode.getDimensions();
      	int nodeSRID = jgeoNode.getSRID();
      	double[] nodeOrdinateArr = jgeoNode.getPoint();
      	// The array holds two points of the node's ordinate length; a 2D node [nx, ny] gives four
      	// slots. Both fallback branches share it. If a lookup finds no row, the line is built from
      	// whatever the array holds: zeros for the first branch, or the values the first branch
      	// wrote for the second. The base node's point must be no longer than the split node's
      	// point, or the copy overruns.
      	double[] ordinatesArray = 
                      new double[2 * nodeOrdinateArr.length];
      	JGeometry connectGeometry1 = null;
      	JGeometry connectGeometry2 = null;
  
      	// generate connect geometry for stLine1
      	if (stLine1 == null)
      	{
      		pst = connection.prepareStatement(select2SQL1);
      		pst.setLong(1, linkId);
      		rs = pst.executeQuery();
          if (rs.next())
          {
            Struct obj = (Struct) rs.getObject(1);
            JGeometry jg = JGeometry.loadJS(obj);

            // point of the link's start node
            double[] startNodeOrdinates = jg.getPoint();

            // connect geometry runs from the link's start node to the node
            for (int i = 0; i < startNodeOrdinates.length; i++)
            {
              ordinatesArray[i] = startNodeOrdinates[i];
            }
            for (int j = 0; j < nodeOrdinateArr.length; j++)
            {
              ordinatesArray[j + startNodeOrdinates.length] = nodeOrdinateArr[j];
            }
          }
  
          // The segment takes the split node's dimensions and SRID, not those of the base node.
          connectGeometry1 = JGeometry.createLinearLineString(ordinatesArray, 
                          nodeDims, nodeSRID);
          rs.close();
          pst.close();
      	}
      	else
      	{
      		JGeometry jgeoLine = JGeometry.loadJS(stLine1);
      		connectGeometry1 = JGeometryUtility.connectPointLine(
                                 jgeoNode, jgeoLine, false);
      	}

      	// Mirrors the first line, using the link's end node and flag true, and puts the split node
      	// first: [nx, ny, ex, ey].
      	if (stLine2 == null)
      	{
      		pst = connection.prepareStatement(select2SQL2);
      		pst.setLong(1, linkId);
      		rs = pst.executeQuery();
  
          if (rs.next())
          {
            Struct obj = (Struct) rs.getObject(1);
            JGeometry jg = JGeometry.loadJS(obj);
            // point of the link's end node
            double[] endNodeOrdinates = jg.getPoint();

            // connect geometry runs from the node to the link's end node
            for (int i = 0; i < nodeOrdinateArr.length; i++)
            {
              ordinatesArray[i] = nodeOrdinateArr[i];
            }
            for (int j = 0; j < endNodeOrdinates.length; j++)
            {
              ordinatesArray[j + nodeOrdinateArr.length] = endNodeOrdinates[j];
            }
          }
  
          connectGeometry2 = JGeometry.createLinearLineString(ordinatesArray, 
                                        nodeDims, nodeSRID);
          rs.close();
          pst.close();
      	}
      	else
      	{
          JGeometry jgeoLine = JGeometry.loadJS(stLine2);
          connectGeometry2 = JGeometryUtility.connectPointLine(
                                 jgeoNode, jgeoLine, true);
      	}
      	
        // Geometries are converted back to database structs so they can be bound to the insert.
        Struct stConnectGeometry1 = 
            JGeometry.storeJS(connectGeometry1, connection);
        Struct stConnectGeometry2 = 
            JGeometry.storeJS(connectGeometry2, connection);
      	
      	// Each row is inserted and committed on its own, so a failure midway leaves the rows
      	// already written.
      	pstatement = connection.prepareStatement(sqlStatement);
      	pstatement.setLong(1,nodeId);
      	pstatement.setLong(2,linkId);
      	pstatement.setObject(3,stConnectGeometry1);
      	pstatement.setObject(4,stConnectGeometry2);
  
      	rs = pstatement.executeQuery();
      	connection.commit();
      	rs.close();
      	pstatement.close();
      }
      // pstatement now names the last insert, so the query is closed through its result set.
      rset.getStatement().close();
  
      // 2. generate negative connect links
      sqlStatement = "INSERT /*+ APPEND */ INTO " + createNegConnectLinkTableName
          + " (node_id, link_id ,"
          + " geometry_1, geometry_2) "
          + " VALUES (?,?,?,?)";
  
      // t3 must run opposite to t2 (its start is t2's end and its end is t2's start), so only
      // links with a reverse twin produce negative rows. A link with several twins yields one row
      // per twin, and a link whose start and end node are the same matches itself.
      select1SQL
          = "SELECT t1.node_id, t1.link_id, "
            + " t1.geometry_1, t1.geometry_2 "
            + " FROM " + createPosConnectLinkTableName + " t1, "
            + baseLinkTableName + " t2, " 
            + baseLinkTableName + " t3 "
            + " WHERE "
            + " t1.link_id = t2.link_id AND "
            + " t2.start_node_id = t3.end_node_id AND "
            + " t2.end_node_id = t3.start_node_id ";
  
      pstatement = connection.prepareStatement(select1SQL);
      rset = pstatement.executeQuery();
      while (rset.next())
      {
      	long nodeId = rset.getLong(1);
      	long linkId = rset.getLong(2);
      	Struct stLine1 = (Struct) rset.getObject(3);
      	Struct stLine2 = (Struct) rset.getObject(4);
      	// Both stored geometries are reversed point by point. Dimensions and SRID come from
      	// geometry_1 and are applied to geometry_2 too.
      	JGeometry jgeo = JGeometry.loadJS(stLine1);
  
      	double[] ordArr1 = jgeo.getOrdinatesArray();
      	int dims = jgeo.getDimensions();
      	int srid = jgeo.getSRID();
  
      	double[] ordArr3 = JGeometry.loadJS(stLine2).getOrdinatesArray();
  
      	double[] ordArr2 = reverseOrdinates(ordArr1, dims);
      	double[] ordArr4 = reverseOrdinates(ordArr3, dims);
  
      	JGeometry jgeo1 = JGeometry.createLinearLineString(ordArr2, dims, srid);
      	JGeometry jgeo2 = JGeometry.createLinearLineString(ordArr4, dims, srid);
  
        Struct stJgeo1 = JGeometry.storeJS(jgeo1, connection);
        Struct stJgeo2 = JGeometry.storeJS(jgeo2, connection);
  
      	pstatement = connection.prepareStatement(sqlStatement);
      	pstatement.setLong(1, nodeId);
      	// The link id is stored negated, so link 42 appears as -42 in the negative table and in
      	// the output rows copied from it.
      	pstatement.setLong(2, -linkId);
  
      	pstatement.setObject(3, stJgeo1);
      	pstatement.setObject(4, stJgeo2);
  
      	rs = pstatement.executeQuery();
      	connection.commit();
      	rs.close();
      	pstatement.close();
      }
      // As in step 1, pstatement was reassigned to the last insert, so the outer query's statement
      // is reached through its result set.
      rset.getStatement().close();
  
      // 3. unify
  
      // 3.1 change the pos_cl table to satisfy the format of connect link table
      PreparedStatement pst2 = connection.prepareStatement(
      		"INSERT /*+ APPEND */ INTO " + clName
                          + " (node_id, link_id, start_node_id, end_node_id,"
                          + " start_node_type, end_node_type, geometry, cost, s) "
                          + " SELECT t1.node_id node_id, t1.link_id link_id, "
                          + " t2.start_node_id start_node_id, t1.node_id end_node_id, "
                          + " ? start_node_type, ? end_node_type, t1.geometry_1 geometry, "
                          + " sdo_lrs.geom_segment_length(t1.geometry_1),t2.s "
                          + " FROM " + createPosConnectLinkTableName + " t1, "
                          + baseLinkTableName + " t2 "
                          + " WHERE t1.link_id = t2.link_id ");

      pst2.setInt(1, 1);
      pst2.setInt(2, 2);
      ResultSet rs2 = pst2.executeQuery();
      connection.commit();
      rs2.close();
      pst2.close();
  
      // The positive geometry_2 runs from the split node to the base link's end node, hence types
      // 2 then 1.
      PreparedStatement pst7 = connection.prepareStatement(
      		"INSERT /*+ APPEND */ INTO " + clName
                          + " (node_id, link_id, start_node_id, end_node_id,"
                          + " start_node_type, end_node_type,geometry, cost, s) "
                          + " SELECT t1.node_id node_id, t1.link_id link_id, "
                          + " t1.node_id start_node_id, t2.end_node_id end_node_id, "
                          + " ? start_node_type, ? end_node_type, t1.geometry_2 geometry, "
                          + " sdo_lrs.geom_segment_length(t1.geometry_2),t2.s "
                          + " FROM " + createPosConnectLinkTableName + " t1, "
                          + baseLinkTableName + " t2 "
                          + " WHERE t1.link_id = t2.link_id ");

      pst7.setInt(1, 2);
      pst7.setInt(2, 1);
      rs2 = pst7.executeQuery();
      connection.commit();
      rs2.close();
      pst7.close();
  
      // Negative rows join the base link table on the stored link id, which is the negated value.
      // geometry_1 here runs from the split node to t2's end node.
      pst2 = connection.prepareStatement(
      		"INSERT /*+ APPEND */ INTO " + clName
                          + " (node_id, link_id, start_node_id, end_node_id,"
                          + " start_node_type, end_node_type, geometry, cost, s) "
                          + " SELECT t1.node_id node_id, t1.link_id link_id, "
                          + " t1.node_id start_node_id, t2.end_node_id end_node_id, "
                          + " ? start_node_type, ? end_node_type, t1.geometry_1 geometry, "
                          + " sdo_lrs.geom_segment_length(t1.geometry_1),t2.s "
                          + " FROM " + createNegConnectLinkTableName + " t1, "
                          + baseLinkTableName + " t2 "
                          + " WHERE t1.link_id = t2.link_id ");

      pst2.setInt(1, 2);
      pst2.setInt(2, 1);
      rs2 = pst2.executeQuery();
      connection.commit();
      rs2.close();
      pst2.close();
  
      // The negative geometry_2 runs from t2's start node to the split node, so the types are
      // bound as 1 then 2.
      pst7 = connection.prepareStatement(
      		"INSERT /*+ APPEND */ INTO " + clName
                          + " (node_id, link_id, start_node_id, end_node_id,"
                          + " start_node_type, end_node_type, geometry, cost, s) "
                          + " SELECT t1.node_id node_id, t1.link_id link_id, "
                          + " t2.start_node_id start_node_id, t1.node_id end_node_id, "
                          + " ? start_node_type, ? end_node_type, t1.geometry_2 geometry, "
                          + " sdo_lrs.geom_segment_length(t1.geometry_2), t2.s "
                          + " FROM " + createNegConnectLinkTableName + " t1, "
                          + baseLinkTableName + " t2 "
                          + " WHERE t1.link_id = t2.link_id ");

      pst7.setInt(1, 1);
      pst7.setInt(2, 2);
      rs2 = pst7.executeQuery();
      connection.commit();
      rs2.close();
      pst7.close();
  
      // drop the positive connect link table
      String posCL = posConnectLinkTableName;
  
      // The scratch tables are dropped only when every earlier step succeeds. A failure leaves
      // them for the next run's drop-before-create.
      String dropQuery6 = "DROP TABLE " + posCL + " PURGE";
      if (tableExists(connection, posCL))
      {
        PreparedStatement pst6 = connection.prepareStatement(dropQuery6);
        rs = pst6.executeQuery();
        rs.close();
        pst6.close();
      }
  
      // drop the negative connect link table
      String negCL = negConnectLinkTableName;
      String dropQuery7 = "DROP TABLE " + negCL + " PURGE";
      if (tableExists(connection, negCL))
      {
        PreparedStatement pst7_ = connection.prepareStatement(dropQuery7);
        rs = pst7_.executeQuery();
        rs.close();
        pst7_.close();
      }
    }
    catch (Exception e)
    {
      // Any failure is printed and rethrown. Tables dropped or filled before the failure stay as
      // they are.
      e.printStackTrace();
      // The exception is rethrown unchanged after printing, so callers still see the failure.
      throw e;
    }
  }
  /**
   * This method check if table exists
   * @param oc
   * @param tableName
   * @return boolean
   */
  private static boolean tableExists(Connection oc, String tableName)
  {
    // Any failure during the lookup is printed and reported as false, the same result as a missing
    // table.
    boolean status = false;
    try
    {
      // An unquoted name is upper-cased before the lookup, and a quoted one is looked up as written
      // inside its quotes. The lookup goes through TAB, which lists only objects visible in the
      // current schema.
      if (!tableName.startsWith("\""))
        tableName = tableName.toUpperCase();
      // After the check, the quotes are stripped so the bare name matches TNAME. For example,
      // "\"MyTab\"" becomes MyTab, and mm_x becomes MM_X.
      tableName = Util.checkSQLName(tableName, 128).replace("\"", "");
      String sqlStatement = "SELECT COUNT(*)"
                      + " FROM TAB"
                      + " WHERE TNAME = ? ";
      PreparedStatement pstatement = oc.prepareStatement(sqlStatement);
      pstatement.setString(1,tableName);
      ResultSet rset = pstatement.executeQuery();
      if (rset.next())
      {
        // Any non-zero count counts as existing. With no row, status stays false.
        int tableCount = rset.getInt(1);
        if (tableCount != 0)
        {
          status = true;
        }
      }
      rset.close();
      pstatement.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return status;
  }
  /**
   * This method reverse ordinate arrays
   * @param ordArr 
   * @param dims 
   * @return
   */
  private static double[] reverseOrdinates(double[] ordArr, int dims)
  {
    // Reverses the order of points but keeps each point's ordinates in order. With dims 2,
    // [1,2,3,4,5,6] becomes [5,6,3,4,1,2]: point 0 goes to slots 4 and 5, point 2 to slots 0 and
    // 1.
    double[] inverseOrdinates = new double[ordArr.length];
    // assuming it is an array of valid ordinates
    int numPoints = ordArr.length / dims;
    int i = 0, j = 0, k = 0;
    for (i = 0; i < numPoints; i++)
    {
      int jStart = i * dims;
      int kStart = ordArr.length - ((i+1) * dims);
      for (j = jStart, k = kStart; k< (kStart+dims); j++,k++)
      {
        inverseOrdinates[k] = ordArr[j];
      }
    }
    return inverseOrdinates;
  }
  
  /**
   * The required arguments for connect links creator for
   * multimodal network data model
   * <p> It includes the standard options required for connecting to
   * database and a set of options required for
   * the notion of aggregate logical network in multimodal 
   * network data model.
   */
  public static void main(String[] args) throws Exception
  {
    // Defaults apply to any option not given on the command line. The user and password start
    // empty.
    String logLevel = "ERROR";
    String dbUrl = "jdbc:oracle:thin:@localhost:1521:orcl";
    String dbUser = "";
    String dbPassword = "";
    String networkName = "MM";
    String subNetworkNames = "METRO"; 
    String connectLinkTableName = "TEMP_CONNECT_LINK$";

    OracleConnection connection = null;
    try
    {
      // Each option reads the following argument, but the loop still steps by one, so that value
      // is also tested as an option name. An option given last makes args[i + 1] throw, which the
      // catch below prints.
      for (int i = 0; i < args.length; i++)
      {
      	if (args[i].equalsIgnoreCase("-dbUrl"))
      	{
      	  dbUrl = args[i + 1];
      	}
      	else if (args[i].equalsIgnoreCase("-dbUser"))
      	{
      	  dbUser = args[i + 1];
      	}
      	else if (args[i].equalsIgnoreCase("-dbPassword"))
      	{
      	  dbPassword = args[i + 1];
      	}
      	else if (args[i].equalsIgnoreCase("-networkName") && args[i+1] != null)
      	{
      	  // Network and subnetwork names are upper-cased. The output table name, URL and
      	  // credentials are kept as typed.
      	  networkName = args[i + 1].toUpperCase() ;
      	}
      	else if (args[i].equalsIgnoreCase("-subNetworkName") && args[i+1] != null)
      	{
      	  subNetworkNames = args[i + 1].toUpperCase();
      	}
      	else if (args[i].equalsIgnoreCase("-outputTable"))
      	{
      	  connectLinkTableName = args[i + 1];
      	}
      	else if (args[i].equalsIgnoreCase("-logLevel"))
      	{
          logLevel = args[i + 1];
      	}
      }
  
      setLogLevel(logLevel);
      String nwName = networkName;
      String snwName = subNetworkNames;
      String clName = connectLinkTableName;

      System.out.println("**** START : Generation of connect links ***");
      connection = LODNetworkManager.getConnection(dbUrl, dbUser, dbPassword);
  
      // createConnectLinks repeats these name checks and the enquoting on the values it receives.
      nwName = Util.checkSQLName(nwName, 128);
      snwName = Util.checkSQLName(snwName, 128);
      clName = Util.enquoteTableName(connection, clName);

      ConnectLinksGenerator connectLinksGenerator = new ConnectLinksGenerator();
      connectLinksGenerator.createConnectLinks(connection, nwName, snwName, clName);
      System.out.println("**** END : Generation of connect links ***");
    }
    catch (Exception e)
    {
      // Errors are printed and not rethrown. The finally block still closes the connection when
      // one was opened.
      e.printStackTrace();
    }
    finally
    {
      if (connection != null)
        connection.close();
    }
  }
}
