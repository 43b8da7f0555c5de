/*
 * Builds one binary blob row per network partition holding that partition's node schedules and its
 * links, for networks described in the spatial network metadata. Each of the two driver methods
 * resolves table names from metadata, empties or creates the blob table, and builds scratch
 * tables: links tagged with the partition ids of both end nodes, and node schedules tagged with
 * partition ids. It then calls writeMultimodalUserData once per distinct partition id, and that
 * method reads only those scratch tables. The scratch tables must therefore be filled before the
 * per-partition loop starts. The connection and the time format field are the only shared state,
 * and main runs the subnetwork driver.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.util.Util;

/**
 * Creates the multimodal user data blob table for a network created by the
 * network data manager (NDM). The network metadata has to exist in the
 * database. For every partition one blob row is written that holds the
 * node schedules and the links of that partition.
 */ 

public class MultimodalUserDataGeneratorVersion1 {

  /**
   * Parses the stored schedule strings and formats them back. Its pattern length, 8 for
   * "HH:mm:ss", is written into every node record and also sets the length of the terminator run.
   */
  SimpleDateFormat dFormat = new SimpleDateFormat("HH:mm:ss");  

  public MultimodalUserDataGeneratorVersion1()
  { }

  /**
   * Writes one blob row for partitionID. Layout: int partition id, int schedule count, int node
   * count, the node records, int link count, then the link records. Exceptions are printed, the
   * partition's work is rolled back and nothing is rethrown, so a calling loop goes on with the
   * next partition.
   */
  public void writeMultimodalUserData(Connection conn, 
                                      String networkName,
                                      int numOfSchedules,
                                      String userDataBlobTable,
                                      String nodeScheduleTable,
                                      String linkPidsTable,
                                      int partitionID )
  {
    // These hold counts of links crossing the partition edge, in one direction each; their filters
    // are in the queries that fill them.
    int totOutboundLinks = 0;
    int totInboundLinks = 0;

    try {

      networkName = Util.checkSQLName( networkName,128);

      // The table names are spliced into SQL text, so they are passed through enquoteTableName;
      // only the partition id is bound as a parameter.
      linkPidsTable = Util.enquoteTableName(conn, linkPidsTable);

      userDataBlobTable =
      Util.enquoteTableName(conn, userDataBlobTable);

      nodeScheduleTable =
      Util.enquoteTableName(conn, nodeScheduleTable);

      // Turns auto-commit off so the empty-blob insert, the locking select and the stream writes
      // form one transaction, ended by the commit at the end or the rollback in the catch. The
      // setting stays on the connection after this method returns.
      conn.setAutoCommit(false);  

      // The node count is written before the node records, so it uses the same table and partition
      // filter as the schedule query that later emits those records.
      PreparedStatement psNode = conn.prepareStatement("SELECT count(node_id)"+
                                                       " FROM "+ nodeScheduleTable+
                                                       " WHERE partition_id = ?");
      psNode.setInt(1,partitionID);   
      ResultSet rsNode = psNode.executeQuery();
     
      rsNode.next();
      int numOfNodes = rsNode.getInt(1);
      psNode.close();
      rsNode.close();

      // Internal links are those whose start and end partition are both this partition.
      PreparedStatement psSnode = conn.prepareStatement("SELECT count(link_id)"+
                                                        " FROM "+ linkPidsTable+
                                                        " WHERE snode_pid = enode_pid AND snode_pid "+ 
                                                        " = ?");
      psSnode.setInt(1,partitionID);              
      ResultSet rsSnode = psSnode.executeQuery();     
      rsSnode.next();
      int totLinks = rsSnode.getInt(1);
      psSnode.close();
      rsSnode.close();
     
      // Counts links that start in this partition and end in another one.
      PreparedStatement psInLink = conn.prepareStatement("SELECT count(link_id)"+
                                                         " FROM "+ linkPidsTable+
                                                         " WHERE snode_pid <> enode_pid AND snode_pid "+ 
                                                         " = ?");
      psInLink.setInt(1,partitionID);
      ResultSet rsInLink = psInLink.executeQuery();
      rsInLink.next();
      totInboundLinks = rsInLink.getInt(1);
      psInLink.close();
      rsInLink.close();

      // Counts links that end in this partition and start in another one.
      PreparedStatement psOutLink = conn.prepareStatement("SELECT count(link_id)"+
                                                          " FROM "+ linkPidsTable+
                                                          " WHERE snode_pid <> enode_pid AND enode_pid "+ 
                                                          " = ?");
      psOutLink.setInt(1,partitionID);
      ResultSet rsOutLink = psOutLink.executeQuery();
      rsOutLink.next();
      totOutboundLinks = rsOutLink.getInt(1);
      psOutLink.close();
      rsOutLink.close();

      int totSch = numOfSchedules;      

      // EMPTY_BLOB() stores an empty locator. The blob is filled only through the locator fetched
      // by the following SELECT ... FOR UPDATE, which also locks the row until commit or rollback.
      PreparedStatement ps = conn.prepareStatement("INSERT INTO "+userDataBlobTable+
                                                   " (partition_id, blob) "+
                                                   " VALUES "+
                                                   " (?, EMPTY_BLOB())");
      ps.setInt(1,partitionID);
      int nRows = ps.executeUpdate();
      System.out.println(nRows + " row(s) updated");
      ps.close();

      PreparedStatement psSel = conn.prepareStatement("SELECT blob FROM "+userDataBlobTable+
                                                      " WHERE partition_id = ? "+
                                                      " FOR UPDATE");    
     
      psSel.setInt(1,partitionID);
   
      ResultSet rsSel = psSel.executeQuery();
      // The drivers empty the blob table first, so only one row should match here; if more match,
      // the first one returned is used.
      rsSel.next();

      Blob b = rsSel.getBlob(1);

      psSel.close();
      rsSel.close();

      // Position 1 is the first byte, so writing starts at the beginning of the empty blob.
      OutputStream out = b.setBinaryStream (1);
      DataOutputStream oos = null;
      String query;

      // The header is three ints, 12 bytes in all: the partition id, the schedule count and the
      // node count.
      oos = new DataOutputStream(out);
      oos.writeInt(partitionID);
      oos.writeInt(totSch);

      // An empty partition is only logged; its header still gets node count 0 and no node records
      // follow.
      if(numOfNodes == 0){
        System.out.println("No service nodes in partition "+partitionID);
      }

      System.out.println("Partition ID : "+partitionID+"; Nodes :: "+numOfNodes);
      oos.writeInt(numOfNodes);
      String sch_cols = "";

      // For numOfSchedules 3 this gives "n1.schedule_1, n1.schedule_2, n1.schedule_3  ". For 0 the
      // list is empty and the query ends in "n1.node_id, ", which fails and sends this partition
      // to the rollback.
      for(int i = 1; i <= numOfSchedules; i++){
        sch_cols = sch_cols+"n1.schedule_"+i;
        if(i < numOfSchedules)
          sch_cols = sch_cols+", ";
      }
      sch_cols = sch_cols+"  ";

      String ns_query = "SELECT n1.node_id, "+ sch_cols+
                        " FROM " +nodeScheduleTable+" n1 "+
                        " WHERE n1.partition_id = ?";

      PreparedStatement ps1 = conn.prepareStatement(ns_query);
      ps1.setInt(1,partitionID);
    
      ResultSet rs1 = ps1.executeQuery();

      // Each node record is a long node id and an int pattern length (8), then one block per
      // schedule: a short schedule number, an int 1 or 0 for present or absent, the times if
      // present, and the terminator.
      while(rs1.next()){
        oos.writeLong(rs1.getLong(1));
        oos.writeInt(dFormat.toPattern().length());
        // Column 1 holds the node id, so schedule k is in column k+1 and is written with number k.
        // For example, column 2 is written as schedule 1.
        for(short i = 2; i <= numOfSchedules+1; i++){
          oos.writeShort((short)(i-1));
          // The schedule columns are sdo_string_array, so JDBC returns a java.sql.Array. A NULL
          // column returns null and gets flag 0 and no times.
          Array varray =(Array)rs1.getObject(i);

          if(varray != null){
            oos.writeInt(1);
            // The number of times is not written, so a reader can only find the end of the list at
            // the run of 'T' characters.
            String [] schdle1 = (String [])varray.getArray();
            Date [] schdle = new Date[schdle1.length];
            for(int e = 0; e < schdle1.length; e++){
              // Parsing and re-formatting puts every time into the pattern's 8-character form. A
              // string that does not parse throws ParseException and rolls back the whole
              // partition.
              schdle[e] = dFormat.parse(schdle1[e]);
            }
            // All the times are parsed with the same pattern and share one base date, so sorting
            // the Dates orders them by time of day. For example, "08:15:00" and "07:30:00" are
            // written as 07:30:00, then 08:15:00. Duplicate times are kept.
            Arrays.sort(schdle);
            for(int e = 0; e < schdle.length; e++){
              // writeChars writes each char as two bytes, so every time takes 16 bytes and the
              // terminator that follows also takes 16.
              oos.writeChars(dFormat.format(schdle[e]).toString());
            }
          }else{
            oos.writeInt(0);
          }
          // terminator of the schedule, one 'T' per character of the time pattern
          String tstr = "";
          for(int j = 0; j < dFormat.toPattern().length(); j++){
            tstr += "T";
          }
          oos.writeChars(tstr);

        }
 
      }  
      oos.flush(); 
      ps1.close();
      rs1.close();

      long totLinksAllInbound;
      totLinksAllInbound = 0l;

      if(totLinks == 0)
        System.out.println("No internal links in partition "+partitionID);

      // A link that crosses partitions is counted in both of its partitions. For example, a link
      // from partition 3 to partition 5 is in totInboundLinks for 3 and in totOutboundLinks for 5,
      // so it is written into both blobs.
      int totalLinks = totLinks + totInboundLinks + totOutboundLinks;

      System.out.println("Partition ID : "+partitionID+"; Internal links :: "+totLinks
                         +"; In-boundary Links :: "+totInboundLinks
                         +"; Out-boundary links :: "+totOutboundLinks
                         +"; Total :: "+totalLinks);
      // The three link queries below use the same filters, in the same order, as the three counts.
      // That keeps the written total equal to the number of records that follow.
      oos.writeInt(totalLinks);

      query = "SELECT l.link_id, l.link_type, l.cost, l.route_id  FROM "+linkPidsTable+
              " l "+
              " WHERE l.snode_pid = l.enode_pid AND l.snode_pid = ?";

      PreparedStatement ps2 = conn.prepareStatement(query);
      ps2.setInt(1,partitionID);

      ResultSet rs2 = ps2.executeQuery();
      while(rs2.next()){
        
        long linkId = rs2.getLong(1);
        int linkType = rs2.getInt(2);
        double linkCost = rs2.getDouble(3);       
        // A NULL route_id or cost comes back from JDBC as 0, so every record has the same fixed
        // size.
        int routeID = rs2.getInt(4); 
       
        // Each link record is 24 bytes: a long id, an int type, a double cost and an int route id.
        // For example, 10 links add 240 bytes after the count.
        oos.writeLong(linkId);
        oos.writeInt(linkType); 
        oos.writeDouble(linkCost);
        oos.writeInt(routeID);
       
      }
      oos.flush();
      ps2.close();
      rs2.close();

      query = "SELECT l.link_id, l.link_type, l.cost, l.route_id  FROM "+linkPidsTable+
              " l "+
              " WHERE l.snode_pid <> l.enode_pid AND l.snode_pid = ?";

      ps2 = conn.prepareStatement(query);
      ps2.setInt(1,partitionID);

      rs2 = ps2.executeQuery();
      while(rs2.next()){

        long linkId = rs2.getLong(1);
        int linkType = rs2.getInt(2);
        double linkCost = rs2.getDouble(3);
        int routeID = rs2.getInt(4);

        oos.writeLong(linkId);
        oos.writeInt(linkType);
        oos.writeDouble(linkCost);
        oos.writeInt(routeID);

      }
      oos.flush();
      ps2.close();
      rs2.close();


      query = "SELECT l.link_id, l.link_type, l.cost, l.route_id  FROM "+linkPidsTable+
              " l "+
              " WHERE l.snode_pid <> l.enode_pid AND l.enode_pid = ?";

      ps2 = conn.prepareStatement(query);
      ps2.setInt(1,partitionID);

      rs2 = ps2.executeQuery();
      while(rs2.next()){
         long linkId = rs2.getLong(1);
         int linkType = rs2.getInt(2);
         double linkCost = rs2.getDouble(3);
         int routeID = rs2.getInt(4);

         oos.writeLong(linkId);
         oos.writeInt(linkType);
         oos.writeDouble(linkCost);
         oos.writeInt(routeID);

      }
    
      oos.flush();
      ps2.close();
      rs2.close();

      // Closing the data stream also closes the blob stream under it. This has to happen before
      // the commit, which makes the row visible and releases the FOR UPDATE lock.
      oos.close();
      out.close();

      rs2.close();
    
      conn.commit();
    }catch(Exception e){
      // Any failure, such as a short count, a bad time string or SQL text that fails, ends only
      // this partition's work; the caller gets no error back.
      e.printStackTrace();
      // The partition's blob row is undone, so the next partition's commit cannot keep it.
      try { conn.rollback(); } catch(SQLException se){ se.printStackTrace(); }
    }
  }

  /**
   * Looks the name up in the TAB dictionary view, which lists the current schema's tables and
   * views. The name is upper-cased so that it matches the stored form of unquoted identifiers. Any
   * exception is printed and reported as false.
   */
  private static boolean tableExists(Connection conn, String name){
    boolean b = false;

    try {
      name = Util.checkSQLName(name.toUpperCase(),128);
      PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");
      ps.setString(1, name);

      ResultSet rs = ps.executeQuery();
      // COUNT(*) returns exactly one row, so this loop runs once.
      while (rs.next())
        if (rs.getInt(1) != 0) {
          b = true;
          break;
        }

      rs.close();
      ps.close();
 
    } catch (Exception e) {
      e.printStackTrace();
    }

    return b;
  }

  /**
   * Builds the scratch tables for one subnetwork and writes one blob row per partition of its
   * partition table. It first tries the default names (subnetwork name plus a suffix), then
   * metadata rows replace them when found. Failures are printed and rethrown.
   */
  public void writeMultimodalUserDataForSubNetwork(Connection conn,
                                                   String networkName,
                                                   String subNetworkName,
                                                   int numOfSchedules,
                                                   String userDataBlobTableName)
                                                   throws SQLException{
   
    networkName = Util.checkSQLName( networkName,128);

    subNetworkName = Util.checkSQLName( subNetworkName,128);

    userDataBlobTableName =
    Util.checkSQLName( userDataBlobTableName,128);


    String linkTable = subNetworkName+"_LINK$";
    String linkTypeTable = subNetworkName+"_LINK_TYPE$";
    String nodeScheduleTable = subNetworkName+"_NODE_SCH$";

    try{

      PreparedStatement psMetadata;

      String partitionTableName = subNetworkName+"_PART$";

      //for the table created by NDM
      psMetadata = conn.prepareStatement("SELECT link_table_name, partition_table_name"+
                                         "  FROM user_sdo_network_metadata"+
                                          "  WHERE upper(network) = ? ");
      psMetadata.setString(1, subNetworkName.toUpperCase());
      ResultSet rsMetadata = psMetadata.executeQuery();
      // When no metadata row matches, the suffix-based default names stay in effect.
      if (rsMetadata.next())
      {
        linkTable = rsMetadata.getString(1);
        partitionTableName = rsMetadata.getString(2);
      }
      rsMetadata.close();
      psMetadata.close();

      linkTable = Util.checkSQLName( linkTable,128); 

      partitionTableName =
      Util.checkSQLName( partitionTableName,128); 

      // Reads the node schedule and link type table names, but only from a row that matches both
      // the subnetwork and the network name.
      psMetadata = conn.prepareStatement("SELECT node_schedule_table_name, link_type_table_name"+    
                                         "  FROM multimodal_component_metadata"+
                                          "  WHERE upper(subnetwork_name) = ? AND upper(network_name) = ?");

      psMetadata.setString(1, subNetworkName.toUpperCase());
      psMetadata.setString(2, networkName.toUpperCase());
      rsMetadata = psMetadata.executeQuery();
      if (rsMetadata.next())
      {
        nodeScheduleTable = rsMetadata.getString(1);
        linkTypeTable = rsMetadata.getString(2);
      }

      rsMetadata.close();
      psMetadata.close();

      nodeScheduleTable = Util.checkSQLName( nodeScheduleTable,128);

      linkTypeTable = Util.checkSQLName( linkTypeTable,128);

      PreparedStatement psCr;
      ResultSet rsCr; 

      // Either branch leaves the blob table empty before the loop, so each partition id ends up
      // with a single row.
      if(!tableExists(conn, userDataBlobTableName)){
        System.out.println("User Data blob Table does not exist!!");
        //Creating of table for userdata;
        psCr = conn.prepareStatement("CREATE TABLE "+ userDataBlobTableName+ 
        " (partition_id number, blob BLOB)");
        rsCr = psCr.executeQuery();
        conn.commit();
      }else{
        //if the table exists then delete the rows
        psCr = conn.prepareStatement("TRUNCATE TABLE "+ userDataBlobTableName);
        rsCr = psCr.executeQuery();
        conn.commit();
      }     

      rsCr.close();
      psCr.close();

      // The temporary link table is dropped and created again, so a rerun starts from an empty
      // table.
      String tempLinkTable = subNetworkName+"_TEMP_LINK$";

      //drop the temporary link table if it exists
      if(tableExists(conn, tempLinkTable)){
        psCr = conn.prepareStatement("DROP TABLE "+tempLinkTable+" PURGE");
        rsCr = psCr.executeQuery();
        conn.commit();
        rsCr.close();
        psCr.close();
      }
     
      //Creating temp table to store link and node info
     
      psCr = conn.prepareStatement("CREATE TABLE "+ tempLinkTable+
      " (link_id number, link_type number, start_node_id number,"+
      " end_node_id number, cost number, route_id number) ");
      rsCr = psCr.executeQuery();
      conn.commit();
      
      rsCr.close();
      psCr.close();

      // Copies every link of the link table, keeping its own link type and route id.
      String q1 = "INSERT INTO "+tempLinkTable+
                  " (link_id, link_type, start_node_id, end_node_id, cost, route_id) "+
                  " SELECT t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id,t1.cost,"+
                  " t1.route_id "+
                  " FROM "+linkTable+" t1 ";

      System.out.println("Query; "+q1);
      PreparedStatement psq1 = conn.prepareStatement(q1);    
      ResultSet rsq1 = psq1.executeQuery();
      conn.commit();
      rsq1.close();
      psq1.close();
      
      //filling up the link table
      String linkPidsTable;
      String q2;

      linkPidsTable = subNetworkName+"_LINK_PIDS";

      if(tableExists(conn,linkPidsTable))
      {
        PreparedStatement psCrLp = 
        conn.prepareStatement("DROP TABLE "+ linkPidsTable+" PURGE"); 
        ResultSet rsCrLp = psCrLp.executeQuery();
        conn.commit();    
        rsCrLp.close();
        psCrLp.close();
      }

      psCr = conn.prepareStatement("CREATE TABLE "+linkPidsTable+
     " (link_id number, link_type number, start_node_id number,"+
     " end_node_id number, cost number, route_id number,"+
     " snode_pid number, enode_pid number) ");

      rsCr = psCr.executeQuery();
      conn.commit();
      rsCr.close();
      psCr.close();


      // Joins the partition table twice to tag each link with the partition of its start node and
      // of its end node. A link whose end node is missing from the partition table is dropped by
      // the inner join.
      q2 = "INSERT INTO "+linkPidsTable+
           " (link_id, link_type,start_node_id,end_node_id, "+
           " cost, route_id, snode_pid, enode_pid) "+
           " SELECT t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id,"+
           " t1.cost,t1.route_id, t2.partition_id, t3.partition_id "+
           " FROM "+tempLinkTable+" t1, "+partitionTableName+" t2, "+partitionTableName+" t3 "+
           " WHERE t1.start_node_id = t2.node_id AND "+  
           " t1.end_node_id = t3.node_id ";     

      System.out.println("\n\nQuery; "+q2);
      PreparedStatement psq2 = conn.prepareStatement(q2);
      ResultSet rsq2 = psq2.executeQuery();
      conn.commit();
      rsq2.close();
      psq2.close();
     
      //creating the node schedule table with the partition ids
    
      String schPidTable = subNetworkName+"_SCH_PID";

      // Three column lists are built for the same schedules. For 2 schedules they are
      // "n1.schedule_1, n1.schedule_2 " for the select list, " schedule_1  sdo_string_array,
      // schedule_2  sdo_string_array " for the table definition, and " schedule_1,  schedule_2 "
      // for the insert column list.
      String schTableCol = "";
      for(int i = 1; i <= numOfSchedules; i++){     
        schTableCol = schTableCol+"n1.schedule_"+i;
        if(i < numOfSchedules)
          schTableCol = schTableCol+", ";
      }
      String sch_cols = schTableCol+" ";
    
      schTableCol = "";
      for(int i = 1; i <= numOfSchedules; i++){
        schTableCol = schTableCol+" schedule_"+i+"  sdo_string_array";
        if(i < numOfSchedules)
          schTableCol = schTableCol+", ";
      }
      schTableCol = schTableCol+" ";

      
      String sch_cols_ins = "";
      for(int i = 1; i <= numOfSchedules; i++){
        sch_cols_ins = sch_cols_ins+" schedule_"+i;
        if(i < numOfSchedules)
          sch_cols_ins = sch_cols_ins+", ";
      }
      sch_cols_ins = sch_cols_ins+" ";

      if(tableExists(conn,schPidTable))
      {
       PreparedStatement psCrSp = 
       conn.prepareStatement("DROP TABLE "+ schPidTable+" PURGE"); 
       ResultSet rsCrSp = psCrSp.executeQuery();
       conn.commit();
       rsCrSp.close();
       psCrSp.close();
      }

      String sch_tab = "CREATE TABLE "+schPidTable+
                       " (node_id number, partition_id number, "+schTableCol+" ) "+
                       " NOLOGGING";
      
      System.out.println(sch_tab);
      psCr = conn.prepareStatement(sch_tab);
      rsCr = psCr.executeQuery();
      conn.commit();
      rsCr.close();
      psCr.close();

      // Tags each scheduled node with its partition id, which the per-partition schedule query
      // filters on. The APPEND hint asks for a direct-path insert, and the table must be committed
      // before this session can read it.
      String sch_tab_row = "INSERT /*+ APPEND */ INTO "+schPidTable+
                           " (node_id, partition_id, "+sch_cols_ins+" ) "+
                           " SELECT n1.node_id, p1.partition_id, "+sch_cols+
                           " FROM "+nodeScheduleTable+" n1, "+partitionTableName+
                           " p1 "+
                           " WHERE n1.node_id = p1.node_id ";  

      PreparedStatement psRowIns= conn.prepareStatement(sch_tab_row);

      ResultSet rsRowIns = psRowIns.executeQuery();
      conn.commit();
      rsRowIns.close();
      psRowIns.close();

      //Looping of the partition ids

      int pID;
      String dQuery = "";

      // Partition ids come from the partition table, so a partition with no scheduled nodes still
      // gets a blob with node count 0.
      dQuery = "SELECT distinct partition_id  FROM "+partitionTableName;
      PreparedStatement psFetchPID = conn.prepareStatement(dQuery);
      ResultSet rsFetchPID = psFetchPID.executeQuery();

      while(rsFetchPID.next()){

        pID = rsFetchPID.getInt(1);

        System.out.println("Partition ID: "+pID);

        // The subnetwork name is passed as the network name, and the same scratch table names are
        // reused for every partition.
        writeMultimodalUserData(conn, subNetworkName, numOfSchedules, 
                                userDataBlobTableName,schPidTable,linkPidsTable,pID);
      }

      rsFetchPID.close();
      psFetchPID.close();

      // Only the schedule scratch table is dropped here; the link pids table and the temporary
      // link table remain in the schema.
      if(tableExists(conn,schPidTable)){
        psCr = conn.prepareStatement("DROP TABLE "+schPidTable+" PURGE");
        rsCr = psCr.executeQuery();
        conn.commit();
        rsCr.close();
        psCr.close();
      }

    }catch(Exception e){
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Does the same work as the subnetwork driver for a whole network. Its table names come from the
   * metaData table, and only service links go into the link pids table. Both scratch tables that
   * the loop reads are dropped afterwards.
   */
  public void writeMultimodalUserDataForAllPartition(Connection conn,
                                                     String networkName,
                                                     String metaData, 
                                                     int numOfSchedules,
                                                     String userDataBlobTableName)
                                                     throws SQLException{

    networkName = Util.checkSQLName( networkName,128);

    metaData = Util.checkSQLName( metaData, 128);

    userDataBlobTableName =
    Util.checkSQLName( userDataBlobTableName,128);

    String linkTable = networkName+"_LINK$";
    String serviceLinkTable = networkName+"_SERVICE_LINK$";
    String linkTypeTable = networkName+"_LINK_TYPE$";
    String nodeScheduleTable = networkName+"_NODE_SCH$";
    Vector vPids = new Vector();

    try{

      PreparedStatement psMetadata;
      ResultSet rsMetadata;

      String partitionTableName = "";

      //for the table created by NDM
      psMetadata = conn.prepareStatement("SELECT partition_table_name FROM "+
                                         " user_sdo_network_metadata "+
                                         " WHERE network = ? ");
      psMetadata.setString(1, networkName.toUpperCase());
      rsMetadata = psMetadata.executeQuery();
      // The result of next() is not checked. With no matching network, getString throws
      // SQLException, which is printed and rethrown below.
      rsMetadata.next();
      partitionTableName = rsMetadata.getString(1);
      rsMetadata.close();
      psMetadata.close();

      partitionTableName =
      Util.checkSQLName( partitionTableName,128);
      
      // metaData is the name of the multimodal metadata table, spliced into the SQL. A matching
      // row replaces all four default table names.
      psMetadata = conn.prepareStatement("SELECT link_table_name,service_link_table_name,"+
                                         " link_type_table_name, node_schedule_table_name "+
                                         " FROM "+metaData+" WHERE "+
                                         " upper(network_name) = ? ");

      psMetadata.setString(1, networkName.toUpperCase());
      rsMetadata = psMetadata.executeQuery();
      if (rsMetadata.next())
      {
        linkTable = rsMetadata.getString(1);
        serviceLinkTable = rsMetadata.getString(2);
        linkTypeTable = rsMetadata.getString(3);
        nodeScheduleTable = rsMetadata.getString(4);
      }
      rsMetadata.close();
      psMetadata.close();

      linkTable = Util.checkSQLName( linkTable, 128);

      serviceLinkTable =
      Util.checkSQLName( serviceLinkTable, 128);

      linkTypeTable = Util.checkSQLName( linkTypeTable, 128);

      nodeScheduleTable =
      Util.checkSQLName( nodeScheduleTable, 128);

      // The partition ids are collected before any table is dropped or created, and they are
      // autoboxed into the Vector as Integer.
      String fQuery = "SELECT distinct partition_id  FROM "+partitionTableName;
      PreparedStatement psPid = conn.prepareStatement(fQuery);
      ResultSet rsPid = psPid.executeQuery();
      while(rsPid.next()){
        vPids.add(rsPid.getInt(1));
      }
      rsPid.close();
      psPid.close();
      
      PreparedStatement psCr;
      ResultSet rsCr;

      if(!tableExists(conn, userDataBlobTableName)){
        System.out.println("User Data blob Table does not exist!!");
        //Creating of table for userdata;
        psCr = conn.prepareStatement("CREATE TABLE "+ userDataBlobTableName+
               " (partition_id number, blob BLOB)");
        rsCr = psCr.executeQuery();
        conn.commit();
      }else{
        //if the table exists then delete the rows
        psCr = conn.prepareStatement("TRUNCATE TABLE "+ userDataBlobTableName);
        rsCr = psCr.executeQuery();
        conn.commit();
      }

      rsCr.close();
      psCr.close();

      String tempLinkTable = networkName+"_TEMP_LINK$";

      //Creating temp table to store link and node info

      if(tableExists(conn, tempLinkTable)){
        psCr = conn.prepareStatement("DROP TABLE "+tempLinkTable+" PURGE");
        rsCr = psCr.executeQuery();
        conn.commit();
        rsCr.close();
        psCr.close();
      }

      psCr = conn.prepareStatement("CREATE TABLE "+ tempLinkTable+
      " (link_id number, link_type number, start_node_id number,"+
      " end_node_id number, cost number, route_id number) ");
      rsCr = psCr.executeQuery();
      conn.commit();
      rsCr.close();
      psCr.close();

      // Non-service links get their type from the link type table and route id 0. Every link id
      // listed in the service link table is left out.
      String q1 = "INSERT INTO "+tempLinkTable+
                  " (link_id, link_type, start_node_id, end_node_id, cost, route_id) "+
                  " SELECT t1.link_id,t2.link_type,t1.start_node_id,t1.end_node_id,t1.cost,0 FROM "+
                  linkTable+" t1, "+linkTypeTable+" t2 "+
                  " WHERE t1.link_id=t2.link_id AND t1.link_id NOT IN "+
                  " (SELECT link_id FROM "+serviceLinkTable+" )";

      PreparedStatement psq1 = conn.prepareStatement(q1);
      ResultSet rsq1 = psq1.executeQuery();
      conn.commit();
      rsq1.close();
      psq1.close();

      //fill up the temp table with the service links
      String q3 = "INSERT INTO "+tempLinkTable+
                  " (link_id, link_type,start_node_id,end_node_id, cost, route_id) "+
                  " SELECT t1.link_id,1,t1.start_node_id,t1.end_node_id,t1.cost,t1.route_id FROM "+
                  serviceLinkTable+" t1 ";

      PreparedStatement psq3 = conn.prepareStatement(q3);
      ResultSet rsq3 = psq3.executeQuery();
      conn.commit();
      rsq3.close();
      psq3.close();

      //filling up the link table
      String linkPidsTable;
      linkPidsTable = networkName+"_LINK_PIDS";

      if(tableExists(conn,linkPidsTable))
      {
        PreparedStatement psCrLp =
        conn.prepareStatement("DROP TABLE "+ linkPidsTable+" PURGE");
        ResultSet rsCrLp = psCrLp.executeQuery();
        conn.commit();
        rsCrLp.close();
        psCrLp.close();
      }

      psCr = conn.prepareStatement("CREATE TABLE "+linkPidsTable+
             " (link_id number, link_type number, start_node_id number,"+
             " end_node_id number, cost number, route_id number,"+
             " snode_pid number, enode_pid number) ");

      rsCr = psCr.executeQuery();
      conn.commit();
      rsCr.close();
      psCr.close();

      // The link pids table is filled from the service link table only, and each row gets type 1.
      String q2 = "INSERT INTO "+linkPidsTable+
           " (link_id, link_type,start_node_id,end_node_id, "+
           " cost, route_id, snode_pid, enode_pid) "+
           " SELECT t1.link_id,1,t1.start_node_id,t1.end_node_id,"+
           " t1.cost,t1.route_id, t2.partition_id, t3.partition_id "+
           " FROM "+serviceLinkTable+" t1, "+partitionTableName+" t2, "+partitionTableName+" t3 "+
           " WHERE t1.start_node_id = t2.node_id AND "+
           " t1.end_node_id = t3.node_id ";

      PreparedStatement psq2 = conn.prepareStatement(q2);
      ResultSet rsq2 = psq2.executeQuery();
      conn.commit();
      rsq2.close();
      psq2.close();

      String schPidTable = networkName+"_SCH_PID";

      String schTableCol = "";
      for(int i = 1; i <= numOfSchedules; i++){
        schTableCol = schTableCol+"n1.schedule_"+i;
        if(i < numOfSchedules)
          schTableCol = schTableCol+", ";
      }
      String sch_cols = schTableCol+" ";

      schTableCol = "";
      for(int i = 1; i <= numOfSchedules; i++){
        schTableCol = schTableCol+" schedule_"+i+"  sdo_string_array";
        if(i < numOfSchedules)
          schTableCol = schTableCol+", ";
      }
      schTableCol = schTableCol+" ";


      String sch_cols_ins = "";
      for(int i = 1; i <= numOfSchedules; i++){
        sch_cols_ins = sch_cols_ins+" schedule_"+i;
        if(i < numOfSchedules)
          sch_cols_ins = sch_cols_ins+", ";
      }
      sch_cols_ins = sch_cols_ins+" ";

      if(tableExists(conn,schPidTable))
      {
       PreparedStatement psCrSp =
       conn.prepareStatement("DROP TABLE "+ schPidTable+" PURGE");
       ResultSet rsCrSp = psCrSp.executeQuery();
       conn.commit();
       rsCrSp.close();
       psCrSp.close();
      }

      String sch_tab = "CREATE TABLE "+schPidTable+
                       " (node_id number, partition_id number, "+schTableCol+" ) "+
                       " NOLOGGING";

      System.out.println(sch_tab);
      psCr = conn.prepareStatement(sch_tab);
      rsCr = psCr.executeQuery();
      conn.commit();
      rsCr.close();
      psCr.close();

      String sch_tab_row = "INSERT /*+ APPEND */ INTO "+schPidTable+
                           " (node_id, partition_id, "+sch_cols_ins+" ) "+
                           " SELECT n1.node_id, p1.partition_id, "+sch_cols+
                           " FROM "+nodeScheduleTable+" n1, "+partitionTableName+
                           " p1 "+
                           " WHERE n1.node_id = p1.node_id ";

      PreparedStatement psRowIns= conn.prepareStatement(sch_tab_row);
      ResultSet rsRowIns = psRowIns.executeQuery();
      conn.commit();
      rsRowIns.close();
      psRowIns.close();

      int pID;

      System.out.println("Number of partitions = "+vPids.size());
      
      // Partitions are written one at a time. A failure in one partition is rolled back inside
      // writeMultimodalUserData, and the loop goes on to the next.
      for(int i = 0; i < vPids.size(); i++)
      {
        pID = (Integer)vPids.elementAt(i);

        System.out.println(i+" : "+pID);

        writeMultimodalUserData(conn, networkName, numOfSchedules,
                                userDataBlobTableName,schPidTable,linkPidsTable,pID);

      }

      if(tableExists(conn,schPidTable)){
        psCr = conn.prepareStatement("DROP TABLE "+schPidTable+" PURGE");
        rsCr = psCr.executeQuery();
        conn.commit();
        rsCr.close();
        psCr.close();
      }

      if(tableExists(conn,linkPidsTable)){
        psCr = conn.prepareStatement("DROP TABLE "+linkPidsTable+" PURGE");
        rsCr = psCr.executeQuery();
        conn.commit();
        rsCr.close();
        psCr.close();
      }

    }catch(Exception e){
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Reads flag/value pairs for the URL, user, password and network name; any other argument is
   * ignored. A flag given as the last argument has no value after it, so reading the value throws,
   * and the exception is printed.
   */
  public static void main (String [] args){

    String dbConnStr = "jdbc:oracle:thin:@localhost:1521:orcl";
    String user = "navteq_dc";
    String password = "<password>";
    String networkName = "NAVTEQ_DC_MM";

    int numOfSchedules = 6;
    String metaData = "NDM_MULTIMODAL_METADATA";
    String userDataBlobTable = "METRO_BUS_USER_DATA";
   
    try{
      OracleConnection conn = null;
      for (int i=0; i < args.length; i++) {
        if (args[i].equalsIgnoreCase("-dbUrl"))
          dbConnStr = args[i+1];
        else if (args[i].equalsIgnoreCase("-dbUser"))
          user = args[i+1];
        else if (args[i].equalsIgnoreCase("-dbPassword"))
          password = args[i+1];
        else if (args[i].equalsIgnoreCase("-networkName") && args[i+1] != null){
          networkName = args[i+1].toUpperCase();
        }
      }

      // Opens the connection through LODNetworkManager.getConnection with the chosen URL, user and
      // password.
      conn = LODNetworkManager.getConnection(dbConnStr, user, password);

      MultimodalUserDataGeneratorVersion1 mmCreateUserData = 
      new MultimodalUserDataGeneratorVersion1();

      // Processes the fixed subnetwork "METRO_BUS" with 6 schedule columns. The node schedule
      // table therefore needs columns schedule_1 to schedule_6.
      mmCreateUserData.writeMultimodalUserDataForSubNetwork(conn,Util.checkSQLName( networkName,128),
                                                           "METRO_BUS",
                                                            numOfSchedules,userDataBlobTable);
    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
