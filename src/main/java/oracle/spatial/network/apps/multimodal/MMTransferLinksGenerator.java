/*
 * Builds two kinds of derived data for a multimodal network from its database tables. On the path
 * main uses, writePreTransferLinkUserDataForAllPartition copies the network's links into a
 * temporary table tagged with the partition of each end node. It then writes one BLOB row per
 * partition holding the partition id, a link count and, per link, its id, type and cost. On the
 * other path, createTransferLinks resolves component table names from metadata tables and loads an
 * LOD configuration. For each service node of one subnetwork, it asks the network analyst for
 * paths within a cost radius that reach a node of each route of another subnetwork, and stores the
 * first path found as a transfer link row. The two nested classes tell the analyst which links may
 * be followed and which nodes count as goals; the static analyst and networkIO are assigned inside
 * createTransferLinks.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODGoalNode;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class MMTransferLinksGenerator
{               
  private static final Logger logger =
           Logger.getLogger(MMTransferLinksGenerator.class.getName());
  private static final NumberFormat formatter = new DecimalFormat("#.######");
  private static int NUMRECORDLIMIT = 100;
  /**
   * User data category index handed to both nested classes; the constraint reads a link's type
   * from element 4 of this category's user data.
   */
  private static int MM_PRETLINK_USERDATA_CATEGORY = 1;
  /**
   * Returned by getUserDataCategories of both nested classes, so the analyst is told about
   * category 0 and the pre-transfer-link category.
   */
  private static final int[] userDataCategories = {
       0,MM_PRETLINK_USERDATA_CATEGORY  };

        /**
         * Static, so every instance shares them; createTransferLinks is the only method that
         * assigns or reads them.
         */
        private static NetworkAnalyst analyst = null;
	private  static NetworkIO networkIO= null;

  public MMTransferLinksGenerator()
  {

  }

  /**
  * Sets log level for the logging utility
  * @param loglevel log level
  */
  private static void setLogLevel( final String loglevel )
  {
    // numeric global levels of the logging utility
    if ( "FATAL".equalsIgnoreCase( loglevel ))
        Logger.setGlobalLevel( 9 );
    else if ( "ERROR".equalsIgnoreCase( loglevel ))
        Logger.setGlobalLevel( 7 );
    else if ( "WARN".equalsIgnoreCase( loglevel ))
        Logger.setGlobalLevel( 5 );
    else if ( "INFO".equalsIgnoreCase( loglevel ))
        Logger.setGlobalLevel( 4 );
    else if ( "DEBUG".equalsIgnoreCase( loglevel ))
        Logger.setGlobalLevel( 3 );
    else if ( "FINEST".equalsIgnoreCase( loglevel ))
        Logger.setGlobalLevel( 0 );
    else Logger.setGlobalLevel( 7 );
  }

  /**
   * Returns the links whose start and end node partition ids both equal partitionId, one
   * MultimodalLink per row. Any exception is printed and the Vector is returned as filled so far,
   * which can be empty.
   */
  private static Vector getInternalLinksInPartition(
                                                        final Connection conn,
                                                        final String linkTableName,
                                                        final int partitionId
                                                   )
  {
    Vector internalLinks = new Vector();
     try
     {
        // The table name is quoted and concatenated because a table name can't be a bind variable;
        // only the partition id is bound.
        String enquotedLinkTableName = Util.enquoteTableName(conn,linkTableName);

        PreparedStatement pstmt = conn.prepareStatement(
            "SELECT l.link_id,l.link_type, l.cost " +
            " FROM " + enquotedLinkTableName + " l " +
            " WHERE " +
            " l.snode_pid = l.enode_pid AND " +
            " l.snode_pid = ?"
            );
        pstmt.setInt(1,partitionId);
        ResultSet rs = pstmt.executeQuery();

        while(rs.next())
        {
          long linkId = rs.getLong(1);
          int linkType = rs.getInt(2);
          double cost = rs.getDouble(3);
           // The query has no ORDER BY, so the database decides the order in which these links
           // later appear in the BLOB.
           internalLinks.add( new MultimodalLink(linkId,linkType,cost,0) );
        }
        pstmt.close();
        rs.close();
     }
     catch(Exception e)
     {
         e.printStackTrace();
     }
     return internalLinks;

  }

  /**
   * Returns the links that start in partitionId and end in a different partition; errors are
   * printed and give the rows read so far.
   */
  private static Vector getBoundaryOutLinksForPartition(final Connection conn,
                                                    final String linkTableName,
                                                    final int partitionId
                                                   )
                  {
    Vector boundaryOutLinks = new Vector();
    try
    {
        String enquotedLinkTableName = Util.enquoteTableName(conn,linkTableName);
        PreparedStatement pstmt = conn.prepareStatement(
          "SELECT l.link_id,l.link_type, l.cost  " +
          " FROM " + enquotedLinkTableName + " l " +
          " WHERE " +
          " l.snode_pid <> l.enode_pid AND " +
          " l.snode_pid = ? "
        );
        pstmt.setInt(1,partitionId);
        ResultSet rs = pstmt.executeQuery();
        while(rs.next())
        {
            long linkId = rs.getLong(1);
            int linkType = rs.getInt(2);
            double cost = rs.getDouble(3);
            // Because of the <> test, no link appears both here and in the internal list of the
            // same partition.
            boundaryOutLinks.add( new MultimodalLink(linkId,linkType,cost,0) );
        }
        pstmt.close();
        rs.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return boundaryOutLinks;
    }

  /**
   * Returns the links that end in partitionId and start in a different partition. A link with
   * differing partition ids is outgoing for its start partition and incoming for its end
   * partition.
   */
  private static Vector getBoundaryInLinksForPartition(final Connection conn,
                                                        final String linkTableName,
                                                        final int partitionId
                                                      )
  {
    Vector boundaryInLinks = new Vector();
    try
    {
             String enquotedLinkTableName = Util.enquoteTableName(conn,linkTableName);
             PreparedStatement pstmt = conn.prepareStatement(
                "SELECT l.link_id,l.link_type, l.cost " +
                " FROM " + enquotedLinkTableName + " l " +
                " WHERE " +
                " l.snode_pid <> l.enode_pid AND " +
                " l.enode_pid = ? "
              );
           pstmt.setInt(1,partitionId);
           ResultSet rs = pstmt.executeQuery();

           while(rs.next())
           {
      long linkId = rs.getLong(1);
                        int linkType = rs.getInt(2);
                        double cost = rs.getDouble(3);
                        boundaryInLinks.add( new MultimodalLink(linkId,linkType,cost,0) );
                  }
         rs.close();
           pstmt.close();
          } catch(Exception e)
            {
                e.printStackTrace();
            }
            return boundaryInLinks;
      }

  /**
   * Writes one BLOB row for partitionId in big-endian DataOutputStream form: int partition id, int
   * link count, then per link a long id, int type and double cost (20 bytes). The records come in
   * three groups: internal links, then outgoing, then incoming. Example: partition 7 with 3
   * internal, 2 outgoing and 1 incoming link gives 4 + 4 + 6*20 = 128 bytes. Any failure rolls
   * back this partition's row and returns normally.
   */
  public void writePreTransferLinkUserData(final Connection conn,
                                                  final String networkName,
                                                  final String preTLinkUserDataTable,
                                                  final String tLinkTmpTable,
                                                  final int partitionId
                                                 )
  {
    // Counts records written; at the end it equals numLinksInPartition.
    int cnt = 0;
      Blob b = null;

      try {
    // Only validates networkName; every table used below comes from the other two arguments.
    Util.checkSQLName(networkName, 128);
    String enquotedPreTLinkUserDataTable =
    Util.enquoteTableName(conn,preTLinkUserDataTable);
    String enquotedLinkTempTable =
    Util.enquoteTableName(conn,tLinkTmpTable);
    // All three lists come from the temporary link table, whose snode_pid and enode_pid columns
    // were filled by writePreTransferLinkUserDataForAllPartition.
    Vector internalLinksInPartion = MMTransferLinksGenerator.getInternalLinksInPartition(conn,
                                                                      enquotedLinkTempTable,
                                                                       partitionId);
    Vector boundaryOutLinksForPartition = MMTransferLinksGenerator.getBoundaryOutLinksForPartition(conn,
                                                                                enquotedLinkTempTable,
                                                                                 partitionId);
    Vector inBoundaryLinksForPartition = MMTransferLinksGenerator.getBoundaryInLinksForPartition(conn,
                                                                                enquotedLinkTempTable,
                                                                                 partitionId);
    // With auto-commit off, the inserted row and the bytes written into its LOB are committed or
    // rolled back together. The setting stays on the connection after return.
    conn.setAutoCommit(false);
    // EMPTY_BLOB() gives the new row a LOB locator that can be written into; a plain NULL would
    // leave nothing to stream into.
    PreparedStatement pstmtInsert =
                   conn.prepareStatement("INSERT INTO " + enquotedPreTLinkUserDataTable + " (partition_id, blob) "
                                    + " VALUES " + " (?, EMPTY_BLOB())");
    pstmtInsert.setInt(1,partitionId);
     int result = pstmtInsert.executeUpdate();
            System.out.println(result + " row(s) updated");
           pstmtInsert.close();
    // FOR UPDATE locks the row just inserted and returns its locator so the LOB can be written in
    // this transaction.
    PreparedStatement pstOtherside = conn.prepareStatement("SELECT blob FROM "
                                                    + enquotedPreTLinkUserDataTable
                                                    + " WHERE partition_id = ? "
                                                    + " FOR UPDATE");
    pstOtherside.setInt(1, partitionId);
    ResultSet rsOtherside = pstOtherside.executeQuery();
    rsOtherside.next();
    b = rsOtherside.getBlob(1);
    pstOtherside.close();
    // Writing starts at byte position 1, the first byte of the LOB.
    OutputStream os = b.setBinaryStream(1L);
    DataOutputStream output = new DataOutputStream(os);
    // The partition id comes first so a reader can check which partition a BLOB belongs to.
    output.writeInt(partitionId);
                    // A partition without internal links ends here. The exception is caught below,
                    // where the row of that partition is rolled back instead of committed.
                    if ( internalLinksInPartion == null || internalLinksInPartion.size() == 0)
                    {
                        output.close();
                        throw new Exception("No internal links in partition " + partitionId);
                    }
                     // The total is written ahead of the records so a reader knows how many
                     // 20-byte records follow; for the example above it is 6.
                     int numLinksInPartition = internalLinksInPartion.size() +
                                              boundaryOutLinksForPartition.size() +
                                              inBoundaryLinksForPartition.size();
                     System.out.println("Partition ID : " + partitionId
                                        + "; "+ "Internal links :: "
                                        + internalLinksInPartion.size()
                                        + "; " + "In-boundary Links :: "
                                         + inBoundaryLinksForPartition.size()
                                         + "; " +"Out-boundary links :: "
                                         + boundaryOutLinksForPartition.size()
                                         + "; Total :: " + numLinksInPartition);
                     output.writeInt(numLinksInPartition);
                     System.out.println("***Generating user data information for Links for partition " + partitionId + "***");

                     // The group order (internal, outgoing, incoming) is part of the layout; a
                     // reader that splits the records by group depends on it.
                     if (internalLinksInPartion.size() > 0)
                     {
                  for (int j = 0; j < internalLinksInPartion.size(); j++)
                  {
                         MultimodalLink  link = (MultimodalLink) internalLinksInPartion.elementAt(j);
                      output.writeLong(link.getLinkId());
                      output.writeInt(link.getLinkType());
                      output.writeDouble(link.getCost());

                         cnt++;
                  }
            }

            if (boundaryOutLinksForPartition.size() > 0)
            {
                  for (int j = 0; j < boundaryOutLinksForPartition.size(); j++)
                  {
                      MultimodalLink  link = (MultimodalLink) boundaryOutLinksForPartition.elementAt(j);
                      output.writeLong(link.getLinkId());
                      output.writeInt(link.getLinkType());
                      output.writeDouble(link.getCost());

                         cnt++;
                  }
            }

            if (inBoundaryLinksForPartition.size() > 0)
            {
                  for (int j = 0; j < inBoundaryLinksForPartition.size(); j++)
                  {
                      MultimodalLink  link = (MultimodalLink) inBoundaryLinksForPartition.elementAt(j);
                      output.writeLong(link.getLinkId());
                      output.writeInt(link.getLinkType());
                      output.writeDouble(link.getCost());
                         cnt++;
                  }
            }

            // The streams are closed before the commit so the written bytes are in the LOB when
            // the transaction ends.
            output.close();
            os.close();
            rsOtherside.close();
            conn.commit();
      }
      catch (Exception e)
      {
            // Reached for SQL and I/O errors and for the empty-partition exception alike; the
            // rollback removes the inserted row, so a failed partition leaves no row and the
            // caller moves on to the next one.
            e.printStackTrace();
            try
            {
                conn.rollback();
            }
            catch (SQLException re)
            {
                re.printStackTrace();
            }
      }
    
  }
  /**
   * Rebuilds the per-partition user data table from scratch. It drops and recreates that table and
   * the temporary link table, fills the temporary table from the network's link and partition
   * tables, then calls writePreTransferLinkUserData for each distinct partition id in ascending
   * order. Exceptions are printed and rethrown.
   */
  @SuppressWarnings("UseOfSystemOutOrSystemErr")

  public void writePreTransferLinkUserDataForAllPartition(final Connection conn,
                                             final String networkName,
                                             final String preTLinkUserDataTable)
        throws SQLException
  {
    String ndName = Util.checkSQLName(networkName, 128);
    String enquotedPreTLinkUserDataTable = Util.enquoteTableName(conn,preTLinkUserDataTable);
    // Default names follow the network name; for network MM they are MM_LINK$ and MM_PART$, and
    // the temporary table below is MM_TEMP_LINK$.
    String linkTableName = ndName + "_" + "LINK$";
    String partitionTableName = ndName + "_" + "PART$";
    String tmpLinkTable = "";
      try {
         PreparedStatement ps = null;
         //Create table for partition user data
         if(tableExists(conn,enquotedPreTLinkUserDataTable))
          { System.out.println("User Data blob Table does exists.");
            System.out.println("Dropping user data table");
             // PURGE drops the table without keeping it in the recycle bin, so the name is free
             // for the CREATE below.
             ps = conn.prepareStatement("drop table " + enquotedPreTLinkUserDataTable + " purge");
             ResultSet rs = ps.executeQuery();
             conn.commit();
              rs.close();
              ps.close();
         }
         // One row per partition: its id and the BLOB that writePreTransferLinkUserData fills.
         ps = conn.prepareStatement("CREATE TABLE " +  enquotedPreTLinkUserDataTable +
                                   " (partition_id number, blob BLOB)") ;
         ResultSet rs = ps.executeQuery();
         conn.commit();
         rs.close();
         ps.close();
         tmpLinkTable = ndName + "_" + "TEMP_LINK$";
         if(tableExists(conn,tmpLinkTable))
         {
            //drop temp link table
            PreparedStatement pstmt;
            pstmt = conn.prepareStatement("DROP TABLE " + tmpLinkTable +" PURGE" );
            ResultSet rs1= pstmt.executeQuery();
             conn.commit();
             rs1.close();
             pstmt.close();
         }

         PreparedStatement pstmt;
         // The columns match the INSERT ... SELECT below; NOLOGGING applies to this scratch copy
         // of the link data.
         pstmt = conn.prepareStatement("CREATE TABLE " + tmpLinkTable +
                             " (link_id number, link_type number, start_node_id number," +
                             " end_node_id number, cost number, " +
                             " snode_pid number, enode_pid number) " +
                             " NOLOGGING");
         ResultSet rs1= pstmt.executeQuery();
         conn.commit();
         rs1.close();
         pstmt.close();
         // The partition table is joined twice: t2 gives the start node's partition and t3 the end
         // node's. Example: link 10 from node 1 in partition 2 to node 5 in partition 3 gets
         // snode_pid 2 and enode_pid 3. It is then outgoing for partition 2 and incoming for
         // partition 3. Links with an end node missing from the partition table are left out by
         // the inner joins.
         pstmt = conn.prepareStatement("INSERT INTO " + tmpLinkTable +
                                      " (link_id, link_type, start_node_id, " +
                                          " end_node_id, cost, snode_pid, enode_pid) " +
                                      " SELECT t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id, " +
                                      " t1.cost, t2.partition_id, t3.partition_id " +
                                      " FROM " + linkTableName + " t1, "
                                      + partitionTableName +" t2, " + partitionTableName + " t3 "
                                      + " WHERE t1.start_node_id = t2.node_id AND t1.end_node_id = t3.node_id"
                                     );
         rs = pstmt.executeQuery();
         conn.commit();
         rs.close();
         pstmt.close();

        //Get all partitions Ids in the network
         pstmt =  conn.prepareStatement("SELECT distinct partition_id " +
                                      " FROM " + partitionTableName +
                                      " ORDER BY partition_id");
         ResultSet rset = pstmt.executeQuery();
         while(rset.next())
         {
            // Each call commits or rolls back its own partition, so one failing partition doesn't
            // undo the ones before it.
            writePreTransferLinkUserData(conn, ndName,enquotedPreTLinkUserDataTable,
                                            tmpLinkTable, rset.getInt(1));
         }
         rset.close();
         pstmt.close();

      }
   catch (Exception e)
   {
      e.printStackTrace();
      // The exception is rethrown after printing, so the caller sees failures from table setup or
      // the partition query.
      throw e;
   }

  }

   /**
    * Returns the distinct route ids of subnetwork dNetName in ascending order, as Integer values.
    * The route table defaults to <dNetName>_ROUTE$ and is replaced by the metadata row's
    * route_table_name when one exists. Errors are printed and give the ids read so far.
    */
   public static Vector findAllRoutes(final Connection conn, final String networkName, final String dNetName)
  {
      Vector routeIds = new Vector();

    try
    {
      String ndName = Util.checkSQLName(networkName, 128);
      String ndDName = Util.checkSQLName(dNetName, 128);
      String routeTableName = ndDName + "_ROUTE$";
      PreparedStatement ps = conn.prepareStatement("SELECT route_table_name " +
                                                " FROM multimodal_component_metadata " +
                                                " WHERE upper(network_name) = ? AND "
                                            + "upper(subnetwork_name) = ?"
                                               );
      ps.setString(1,ndName.toUpperCase());
      ps.setString(2,ndDName.toUpperCase());
      ResultSet rs = ps.executeQuery();
      if (rs.next())
      {
        routeTableName = rs.getString(1);
      }
      rs.close();
      ps.close();
      // A name read from the metadata table is checked before it is concatenated into SQL, like
      // the names built from arguments.
      routeTableName = Util.checkSQLName(routeTableName, 128);

      PreparedStatement pstmt =  conn.prepareStatement("SELECT distinct route_id" +
                                     " FROM " + routeTableName +
                                     " ORDER BY route_id");
       rs = pstmt.executeQuery();
      while(rs.next())
      {
          // Autoboxed to Integer; createTransferLinks casts the elements back to Integer.
          routeIds.addElement(rs.getInt(1));

      }
      rs.close();
      pstmt.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return routeIds;
  }

  /**
   * Returns, as multimodal node ids, the nodes of dNetName's node table that the mapping table
   * lists for routeId. Errors are printed and give the ids read so far.
   */
  public static Vector findAllNodesInRoute(final Connection conn, final String networkName, final String dNetName,final int dNetId, final int routeId)
  {
      Vector tNodeIds = new Vector();

    try
    {
      // Only validates networkName; it plays no part in the query.
      Util.checkSQLName(networkName, 128);
      String ndDName = Util.checkSQLName(dNetName, 128);
      String nodeTableName = ndDName + "_NODE$";

      PreparedStatement pstmt =  conn.prepareStatement("SELECT t1.node_id" +
                                     " FROM " + nodeTableName + " t1, " +
                                     " METRO_BUS_STOP_NODE_ID_MAP t2 " + 
                                     " WHERE t1.node_id = t2.node_id AND t2.route_id = ? ");
       pstmt.setInt(1,routeId);

      ResultSet rs = pstmt.executeQuery();
      while(rs.next())
      {
          // node ids in the multimodal network are offset by subnetwork id * 10^12
          long nid = dNetId * (long)Math.pow(10,12) + rs.getLong(1) + 1;
          // Stored as Long, which GoalNodeFilter.isGoal compares with node ids.
          // (long)Math.pow(10,12) is exactly 1000000000000, so the product is computed in long.
          // Example: dNetId 3 and node 42 give 3000000000000 + 42 + 1 = 3000000000043.
          tNodeIds.addElement(nid);

      }
      rs.close();
      pstmt.close();
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return tNodeIds;
  }


  /**
   * Rebuilds transferLinkTable with one row for each pair of start service node and route where a
   * path within transferRadius exists. It stores the path cost as length, walkingSpeed as s, and
   * cost/walkingSpeed as cost. The connection is closed at the end, both on success and on
   * failure, where the error is rethrown wrapped in SQLException.
   */
  public void createTransferLinks(final Connection conn,
                                         final String networkName,
                                         final String publicLinksNetName,
                                         final String walkLinksNetName,
                                         final String transferLinkTable,
                                         final int transferRadius,
                                         final double walkingSpeed
                                        )
    throws SQLException
  {
    // Loaded through the system class loader; if the resource is missing, the stream is null and
    // the close call below throws, which ends in the catch.
    String configXmlFile =
            "oracle/spatial/network/apps/multimodal/LODConfigs.xml";
    String loglevel = "ERROR";
    String ndName = Util.checkSQLName(networkName, 128);
    String ndName1 = Util.checkSQLName(publicLinksNetName, 128);
    String ndName2 = Util.checkSQLName(walkLinksNetName, 128);
    String enquotedTransferLinkTable=Util.enquoteTableName(conn,transferLinkTable);
      // Defaults derived from the names, each replaced by the metadata value when a row is found;
      // looked-up names are checked with checkSQLName.
      String nodeTableName1 = ndName1 + "_SERVICE_NODE$";
      String nodeTableName2 = ndName2 + "_SERVICE_NODE$";
      String linkTableName = ndName + "_" + "LINK$";
      String partitionTableName = ndName + "_" + "PART$";
      InputStream configXmlStream = null;
      long startNodeId;
      long endNodeId;
      double cost;
      Vector startNdObjects = null;

    try {
        setLogLevel( loglevel );
        configXmlStream = ClassLoader.getSystemResourceAsStream(configXmlFile);
        LODNetworkManager.getConfigManager().loadConfig(configXmlStream);
        configXmlStream.close();
        System.out.println("Create transfer links : " + ndName + "  " + configXmlFile);
        PreparedStatement pssCon = conn.prepareStatement("SELECT service_node_table_name "
                                                      + " FROM multimodal_component_metadata "
                                                      + " WHERE upper(network_name) = ? AND "
                                                      + "upper(subnetwork_name) =?"
                                               );
        pssCon.setString(1, ndName.toUpperCase());
        pssCon.setString(2, ndName1.toUpperCase());
        ResultSet rsCon = pssCon.executeQuery();

        if (rsCon.next())
          nodeTableName1 = rsCon.getString(1);

        rsCon.close();
        pssCon.close();
        nodeTableName1 = Util.checkSQLName(nodeTableName1, 128);
        System.out.println("1. Service node table: " + nodeTableName1);

        PreparedStatement pssCon1 = conn.prepareStatement("SELECT service_node_table_name "
                                                      + " FROM multimodal_component_metadata "
                                                      + " WHERE upper(network_name) = ? AND "
                                                      + "upper(subnetwork_name) =?");

        pssCon1.setString(1, ndName.toUpperCase());
        pssCon1.setString(2, ndName2.toUpperCase());
        ResultSet rsCon1 = pssCon1.executeQuery();

        if (rsCon1.next())
          nodeTableName2 = rsCon1.getString(1);

        rsCon1.close();
        pssCon1.close();
        System.out.println("2. Service node table: " + nodeTableName2);
        nodeTableName2 = Util.checkSQLName(nodeTableName2, 128);
        // Defaults to 1 when no metadata row exists; it offsets the start service node ids, while
        // dnId2 offsets the route node ids.
        int dnId1 = 1;
        PreparedStatement pssCon2 = conn.prepareStatement("SELECT subnetwork_id "
                                                      + " FROM ndm_component_network_metadata "
                                                      + " WHERE upper(network_name) = ? AND "
                                                      + "upper(subnetwork_name) =?");

        pssCon2.setString(1, ndName.toUpperCase());
        pssCon2.setString(2, ndName1.toUpperCase());
        ResultSet rsCon2 = pssCon2.executeQuery();
        if (rsCon2.next())
          dnId1 = rsCon2.getInt(1);

        rsCon2.close();
        pssCon2.close();

        System.out.println("3. Subnetwork ID: " + dnId1);

        int dnId2 = 1;
        PreparedStatement pssCon3 = conn.prepareStatement("SELECT subnetwork_id "
                                                      + " FROM ndm_component_network_metadata "
                                                      + " WHERE upper(network_name) = ? AND "
                                                      + "upper(subnetwork_name) =?");
        pssCon3.setString(1, ndName.toUpperCase());
        pssCon3.setString(2, ndName2.toUpperCase());
        ResultSet rsCon3 = pssCon3.executeQuery();
        if (rsCon3.next())
          dnId2 = rsCon3.getInt(1);

        rsCon3.close();
        pssCon3.close();
        System.out.println("4. Subnetwork ID: " + dnId2);
        PreparedStatement pssCon4 = conn.prepareStatement("SELECT link_table_name "
                                                      + " FROM ndm_aggr_network_metadata "
                                                      + " WHERE upper(network_name) = ? ");
        pssCon4.setString(1, ndName.toUpperCase());
        ResultSet rsCon4 = pssCon4.executeQuery();
        if (rsCon4.next())
          linkTableName = rsCon4.getString(1);

        rsCon4.close();
        pssCon4.close();
        linkTableName = Util.checkSQLName(linkTableName, 128);
        System.out.println("5. Link table: " + linkTableName);
        PreparedStatement pssCon5 = conn.prepareStatement("SELECT partition_table_name "
                                                      + " FROM user_sdo_network_metadata "
                                                      + " WHERE upper(network) = ? ");
        pssCon5.setString(1, ndName.toUpperCase());
        ResultSet rsCon5 = pssCon5.executeQuery();
        if (rsCon5.next())
          partitionTableName = rsCon5.getString(1);

        rsCon5.close();
        pssCon5.close();
        partitionTableName = Util.checkSQLName(partitionTableName, 128);
        System.out.println("6. Partition table: " + partitionTableName);
        // The analyst works on the network named networkName as a whole, which is why node ids
        // carry the subnetwork offset.
        networkIO =  LODNetworkManager.getCachedNetworkIO(conn, ndName, ndName,
                                                null);

        analyst = LODNetworkManager.getNetworkAnalyst(networkIO);

        // drop the transfer link table if it already exists
        if(tableExists(conn,enquotedTransferLinkTable))
        {
            PreparedStatement dropTablePs =
                    conn.prepareStatement("DROP TABLE " + enquotedTransferLinkTable +" PURGE" );
            ResultSet rs= dropTablePs.executeQuery();
            logger.info("Existing transfer links table dropped.");
            rs.close();
            dropTablePs.close();
        }
        logger.info("***Creating transfer links table***");
        // The INSERT below fills every column except geometry.
        PreparedStatement pst = conn.prepareStatement(
                                "CREATE TABLE " + enquotedTransferLinkTable + "(" +
                                "link_id number, start_node_id number,"  +
                                "end_node_id number,"  +
                                "start_network_id number, end_network_id number, " +
                                "cost number," +
                                "length number, link_level number, link_type number, "  +
                                "geometry mdsys.sdo_geometry, " +
                                "s number) " +
                                " NOLOGGING");

        ResultSet rst1 = pst.executeQuery();
        rst1.close();
        pst.close();
        System.out.println("*****BEGIN: Finding transfer links*****");
        int unableCount = 0;
        // Batches are committed explicitly from here on; the connection is closed afterwards
        // anyway.
        conn.setAutoCommit(false);
        // The link count at the last mid-loop flush, used to flush again after more than 500 new
        // rows.
        long linkIdStart = 0;
        Vector validLinkTypes = new Vector();
        validLinkTypes.add(new Integer(1));
        validLinkTypes.add(new Integer(3));
        // Lets the search follow only links whose type in the pre-transfer-link user data is 1 or
        // 3; links without that user data are followed as well.
        RestrictLinksToSpecifiedLinksConstraint preTLinkConstraint =
                     new RestrictLinksToSpecifiedLinksConstraint(validLinkTypes,MM_PRETLINK_USERDATA_CATEGORY);
        analyst.resetCostCalculators();
        // Start nodes are the service nodes of publicLinksNetName, read in ascending id order.
        PreparedStatement pst1 =
                      conn.prepareStatement("SELECT t1.node_id" +
                        " FROM " + nodeTableName1 + " t1 " +
                        " ORDER BY t1.node_id "
                        );
        ResultSet rsetStartNodes = pst1.executeQuery();
        startNdObjects = new Vector();
        while(rsetStartNodes.next())
              {
            rsetStartNodes.getInt(1);
            // node ids in the multimodal network are offset by subnetwork id * 10^12
            long nid = dnId1 * (long)Math.pow(10,12) + rsetStartNodes.getLong(1) + 1;
            // Same offset as findAllNodesInRoute, using dnId1; autoboxed to Long, and the loop
            // below casts back to Long.
            startNdObjects.addElement(nid);
                    }
        rsetStartNodes.close();
        pst1.close();
        System.currentTimeMillis();
        long linkId = 0;

        System.out.println("START : withincost");

        System.currentTimeMillis();

            // Routes come from walkLinksNetName, passed as the subnetwork name.
            Vector uniqueRouteIds = findAllRoutes(conn, ndName, ndName2);
            PreparedStatement pstmt =
                           conn.prepareStatement("INSERT /*+ APPEND */ INTO " + enquotedTransferLinkTable +
                                                 " (link_id, start_node_id, end_node_id," +
                                                 "length, s, cost, start_network_id, " +
                                                 " end_network_id, link_level, link_type)" +
                                                 " VALUES " +
                                                 " (?,?,?,?,?,?,?,?,?,?) ");

            // Route nodes are re-read inside the inner loop, so findAllNodesInRoute runs once for
            // every pair of start node and route.
            for ( int i = 0; i < startNdObjects.size(); i++)

                       {
                          for (int rtCtl = 0; rtCtl < uniqueRouteIds.size(); rtCtl++)
                          {
                              int endRouteId = ((Integer)uniqueRouteIds.elementAt(rtCtl)).intValue();
                                //Get all nodes in route
                                Vector goalNodeIdsForRoute = findAllNodesInRoute(conn, ndName,ndName2,dnId2, endRouteId);
                                System.out.println("Start Node number: " + (i + 1) + " End route = " + endRouteId + " Number of nodes in route = " + goalNodeIdsForRoute.size());
                                GoalNodeFilter goalNodeFilter =
                                                  new GoalNodeFilter(goalNodeIdsForRoute,MM_PRETLINK_USERDATA_CATEGORY);
                            startNodeId = ((Long)startNdObjects.elementAt(i)).longValue();
                            LogicalSubPath[] lsp;
                               // Searches outward from the start node up to a cost of
                               // transferRadius, following links the constraint allows. The goal
                               // filter marks the route's nodes as goals. A null or empty result
                               // skips the pair and uses no link id.
                               lsp = analyst.withinCost(new PointOnNet(startNodeId), transferRadius, preTLinkConstraint, goalNodeFilter );

                            if(lsp == null || lsp.length == 0)
                            continue;
                            System.out.println("Start Node "+ startNodeId +" To route " + endRouteId +"  " + lsp.length +" paths");
                            // Incremented only for pairs with a result, so ids run 1, 2, 3 with no
                            // gaps and the final value is the row count.
                            linkId++;
                            // Only the first subpath is used, so each pair of start node and route
                            // gives at most one transfer link.
                            LogicalPath lp = lsp[0].getReferencePath();
                            startNodeId = lp.getStartNodeId();
                            endNodeId = lp.getEndNodeId();
                            cost = lp.getCosts()[0];
                            pstmt.setLong(1,linkId);
                            pstmt.setLong(2,startNodeId);
                            pstmt.setLong(3,endNodeId);
                            // Example: path cost 200 and walking speed 1.33 store length 200, s
                            // 1.33 and cost about 150.38. The network ids 2 and 3, link level 1
                            // and link type 5 are constants.
                            pstmt.setDouble(4,cost);
                            pstmt.setDouble(5,walkingSpeed);
                            pstmt.setObject(6, cost/walkingSpeed);
                            pstmt.setInt(7,2);
                            pstmt.setInt(8,3);
                            pstmt.setInt(9,1);
                            pstmt.setInt(10,5);
                            pstmt.addBatch();
                              // With linkIdStart 0, the first flush happens when linkId reaches
                              // 501.
                              if (linkId - linkIdStart > 500)
                              {
                                  pstmt.executeBatch();
                                  linkIdStart = linkId;
                                  System.out.println("Link Count = " + linkId + "   Prev Link Count = " + linkIdStart);
                                  conn.commit();
                              }
                          }
                          //enQ batch and commit
                          pstmt.executeBatch();
                          conn.commit();

                }
        pstmt.executeBatch();
        System.currentTimeMillis();
        rsetStartNodes.close();
        pst1.close();
        pst.close();
        pstmt.close();
        System.out.println();
        conn.commit();
        logger.info("Number of transfer links : " + linkId);
        logger.info("*****END: Finding Transfer Links*****");
    }
    catch (Exception e)
    {
        // Rows committed before the failure stay in the table; the connection is closed before the
        // exception is wrapped and rethrown.
        e.printStackTrace();
        try { conn.close(); } catch (Exception re) {}
        throw new SQLException(e);
    }

    // The success path also closes the caller's connection, so callers must not reuse it after
    // this method.
    if (conn != null)
    {
        try {
        conn.close();
      }
      catch (Exception re) {}
    }
  }
  /**
   * Looks up the name in TAB for the current schema. The result is false when no row is found and
   * also when any error occurs.
   */
  private static boolean tableExists(final Connection conn,final String tableNameArg)
  {
     boolean exists = false;
     try
     {
         // A quoted name is compared as written between its quotes, as the catalog holds it;
         // any other name is compared upper-cased.
         String tableName = Util.checkSQLName(tableNameArg, 128);
         tableName = tableName.startsWith("\"") ? tableName.replace("\"", "") : tableName.toUpperCase();
         // COUNT(*) returns one row whenever the query runs, so exists depends only on the count
         // being non-zero.
         PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM TAB "
                                                        + "WHERE TNAME = ? ");
         pstmt.setString(1,tableName);
         ResultSet rs  = pstmt.executeQuery();
         if (rs.next())
            if (rs.getInt(1) != 0)
        {
            exists = true;
        }
         rs.close();
         pstmt.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return exists;
  }


    /**
     * Link filter for the analyst's search. isSatisfied accepts a missing next link and links
     * without pre-transfer-link user data. For other links, it reads element 4 of that user data
     * as an Integer and accepts it when it is one of the required types. Example: with types {1,
     * 3}, a link of type 5 is rejected. The other methods report no partial expansion and no user
     * objects.
     */
    private static class RestrictLinksToSpecifiedLinksConstraint implements LODNetworkConstraint
      {
    private int mmPretLinkUserDataCategory = -1;
    Vector requiredLinkTypes;
    public RestrictLinksToSpecifiedLinksConstraint( final Vector pRequiredLinkTypes, final int pMmPretLinkUserDataCategory) 
    {
      this.mmPretLinkUserDataCategory = pMmPretLinkUserDataCategory;
      // The types are copied into a Vector of its own, so later changes to the caller's Vector
      // don't affect the filter.
      this.requiredLinkTypes = new Vector(); 
      this.requiredLinkTypes.addAll(pRequiredLinkTypes);
    }
    public boolean isSatisfied(LODAnalysisInfo info)
    {
          int linkType = 0;
          LogicalLink link = info.getNextLink();
          if (link == null)
            return true;
          if (link.getCategorizedUserData().getUserData(this.mmPretLinkUserDataCategory) != null) {
            linkType = ((Integer) link.getCategorizedUserData().getUserData(this.mmPretLinkUserDataCategory).get(4)).intValue();
            // contains compares with equals, so the required types must be Integer values, as
            // createTransferLinks supplies.
            return this.requiredLinkTypes.contains(new Integer(linkType));
          }

        return true;
    }
        public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info)
        {
            return false;
        }
        public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info)
        {
            return false;
        }
    public int getNumberOfUserObjects()
    {
      return 0;
    }
    public void setNetworkAnalyst(NetworkAnalyst analyst)
      {
        }
        public void reset()
        {
        }
        public int[] getUserDataCategories()
      {
         return userDataCategories;
         }
      }

      /**
       * Goal test for the analyst's search. isGoal returns true for a null node and for a node
       * whose id is in the goal set. The set is copied on construction; Vector.contains scans it
       * linearly and matches by equals, so the ids must be Long values, as findAllNodesInRoute
       * returns.
       */
      public static class GoalNodeFilter implements LODGoalNode
  {
        private int mmPretLinkUserDataCategory = -1;
        Vector goalNodes = null;
        public GoalNodeFilter(Vector pGoalNodes, int pMmPretLinkUserDataCategory)
        {
            this.mmPretLinkUserDataCategory = pMmPretLinkUserDataCategory;
            goalNodes = new Vector();
            goalNodes.addAll(pGoalNodes);
        }
        public boolean isGoal(LogicalNetNode node)
        {
            boolean isGoal = false;
            if (node == null)
                return true;
            if (goalNodes.contains(new Long(node.getId())))
                isGoal = true;

            return isGoal;
        }
        public void setNetworkAnalyst(NetworkAnalyst analyst)
        {
        }
        public int[] getUserDataCategories()
          {
             return userDataCategories;
          }
    }
    /**
     * Command-line entry point that reads connection and network settings and runs only
     * writePreTransferLinkUserDataForAllPartition, into table PRE_TLINK_USER_DATA. Any exception
     * is printed rather than rethrown.
     */
    public static void main(String args[])
        throws Exception
    {
        String configXmlFile =
            "oracle/spatial/network/apps/multimodal/LODConfigs.xml";
        OracleConnection conn = null;
        String loglevel = "ERROR";
        String dbURL= "jdbc:oracle:thin:@localhost:1521:orcl";
        String dbUser = "navteq_dc";
        String dbPassword = "<db_password>";
        int defaultLinkLevel = 1;
        String mmNetworkName = "NAVTEQ_DC_MM";
        String outputTransferLinkTable = "TEMP_TRANSFER_LINK$";
        int tRadius = 250;
        double walkingSpeed = 1.33;
        
        try
        {
             
            
               // Flags take the following argument as their value; a flag in last position makes
               // args[i + 1] throw, which the catch below prints.
               for (int i = 0; i < args.length; i++) {
                 if (args[i].equalsIgnoreCase("-dbUrl")){
                     dbURL = args[i + 1];
                 }

                 else if (args[i].equalsIgnoreCase("-dbUser")) {
                     dbUser = args[i + 1];
                 }
                 else if (args[i].equalsIgnoreCase("-dbPassword")) {
                      dbPassword = args[i + 1];
                 }
                  else if ((args[i].equalsIgnoreCase("-networkName")) &&
                          (args[i + 1] != null)) {
                      // Network names are upper-cased here before they are used in lookups.
                      mmNetworkName = args[i + 1].toUpperCase();
                 }
                 else if (args[i].equalsIgnoreCase("-linkLevel")) {
                      defaultLinkLevel = Integer.parseInt(args[i + 1]);
                 }
                 else if (args[i].equalsIgnoreCase("-outputTable")) {
                      outputTransferLinkTable = args[i + 1];
                 }
                  else if (args[i].equalsIgnoreCase("-transferRadius")) {
                       tRadius = Integer.parseInt(args[i + 1]);
                 }
                 else if (args[i].equalsIgnoreCase("-walkingSpeed")) {
                      walkingSpeed = Double.parseDouble(args[i + 1]);
                 }
                 else if (args[i].equalsIgnoreCase("-configXmlFile")){
                      configXmlFile = args[i + 1];
                }
                 else if (args[i].equalsIgnoreCase("-logLevel")) {
                      loglevel = args[i + 1];
                 }
             } 
            // The configuration is loaded before the connection is opened.
            InputStream configXmlStream =  ClassLoader.getSystemResourceAsStream(configXmlFile);
            LODNetworkManager.getConfigManager().loadConfig(configXmlStream);
            LODNetworkManager.getConfigManager().getConfig(mmNetworkName);
            conn = LODNetworkManager.getConnection(dbURL, dbUser,dbPassword);
            logger.info("Network : " + mmNetworkName);
            // The requested level is applied after the connection is opened, so the network name
            // message above is logged under the previous level.
            setLogLevel(loglevel);
            MMTransferLinksGenerator prettLinkUserDataGen = new MMTransferLinksGenerator();

            long startTime  =  System.currentTimeMillis();
            prettLinkUserDataGen.writePreTransferLinkUserDataForAllPartition(conn,Util.checkSQLName(mmNetworkName, 128),"PRE_TLINK_USER_DATA");
            long endTime = System.currentTimeMillis();
            // Integer division truncates, so a 150000 ms run reports 2 minutes.
            logger.info("Total Run Time = " + (endTime - startTime)/(1000*60) + " minutes.");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
