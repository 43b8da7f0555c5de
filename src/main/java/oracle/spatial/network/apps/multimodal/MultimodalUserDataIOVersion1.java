/*
 * Loads each partition's multimodal schedule and link attributes from a table of blobs and
 * attaches them to the partition's nodes and links under this reader's category. readUserData
 * skips partitions that already have the category and opens a connection from the data source. It
 * passes the plain JDBC connection to readMultimodalData, which gets the blob through
 * readMultimodalBlob and decodes it as a DataInputStream: first a partition id, then node records
 * with per-label schedules grouped by hour, then link records. The table name comes from a
 * constructor or from init, and the lookup query is built from it. writeUserData does nothing, and
 * main runs the reader over every partition id found in a partition table.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.LogicalPartitionImpl;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

public class MultimodalUserDataIOVersion1 extends LODUserDataIOSDO
									implements LODUserDataIO, XMLConfigurable
{
  private static final Logger logger = Logger.getLogger(MultimodalUserDataIOVersion1.class.getName());
  public static final int USER_DATA_CATEGORY_DEFAULT     = 0;
  public static final int MAX_USER_DATA_CATEGORY         = 1;
  public static final int USER_DATA_INDEX_SPEED_LIMIT    = 0;

  //Link user data index
  public static final  int   USER_DATA_INDEX_LINK_TYPE        = 0;
  public static final  int   USER_DATA_INDEX_LINK_COST        = 1;
  public static final  int   USER_DATA_INDEX_LINK_ROUTEID   = 2;
  
  //Node user data index
  public static final  int   USER_DATA_INDEX_NODE_SCHEDULE   = 0;
  
  //Link Types
  public final static int    TYPE_TRANSFER_LINK  = 3;
  public final static int    TYPE_CONNECT_LINK   = 2;
  public final static int    TYPE_SERVICE_LINK   = 1;
  public final static int    TYPE_ROAD_LINK      = 0;
  
  /**
   * Name of the table holding the multimodal user data blob of each partition.
   */
  private String multimodalBlobTableName = null;
  
  /**
   * Time stamps hold only a time of day, so each parsed Date falls on the epoch date and only its
   * hour is used for grouping.
   */
  SimpleDateFormat dFormat = new SimpleDateFormat("HH:mm:ss");
  
  public MultimodalUserDataIOVersion1()
  {
    super();
  }

  public MultimodalUserDataIOVersion1(Connection conn, int categoryId, String multimodalBlobTableName)
  {
    super(conn, null, categoryId);
    this.multimodalBlobTableName = multimodalBlobTableName;
  }

  public MultimodalUserDataIOVersion1(DbDataSource dataSource, int categoryId, String multimodalBlobTableName)
  {
    super(dataSource, null, categoryId);
    this.multimodalBlobTableName = multimodalBlobTableName;
  }

  @Override
  public String getXMLSchema()
  {
    return null;
  }

  @Override
  public void init(Element xml)
  {
    // Overwrites any table name passed to a constructor with the text of the
    // multimodalBlobTableName child element.
    multimodalBlobTableName = XMLUtility.getFirstChildElementValue(xml, null,
    "multimodalBlobTableName");
    logger.debug("multimodalBlobTableName is "+multimodalBlobTableName);
    System.out.println("multimodalBlobTableName is "+multimodalBlobTableName);
  }

  @Override
  public void readUserData(LogicalPartition partition)
  {
    int categoryId = getCategoryId();
    // Returning here when the category is already loaded keeps repeated calls from querying and
    // decoding the same blob again.
    if (partition.isUserDataCategoryLoaded(categoryId))
    {
      return;
    }

    DbDataSource dataSource = getDataSource();
    DbConnection dbconn = null;
    
    try
    {
      dbconn = dataSource.getConnection();
      // The unwrapped connection is the plain JDBC connection that the blob query runs on.
      readMultimodalData(partition, dbconn.getUnwrappedConnection());
      // readMultimodalData prints and rethrows its failures, so the category is marked loaded only
      // when the blob was read.
      partition.addUserDataCategory(categoryId);
    }
    catch (Exception ex)
    {
      // Failures are logged and not propagated, so the partition stays without this category and a
      // later call will try again.
      logger.error(ex);
    }
    finally
    {
      // A cached connection stays open for reuse; otherwise it is closed here.
      if (!dataSource.isConnectionCached())
      {
        closeConnection(dbconn);
      }
    }

  }

  @SuppressWarnings("unchecked")
  private void readMultimodalData(LogicalPartition partition, Connection conn) throws Exception
  {
    int categoryId    = getCategoryId();
    int partitonId    = partition.getPartitionId();
    InputStream is = null;
    
    try
    {
      Blob multiModalBlob = readMultimodalBlob(partitonId, conn);
      is = multiModalBlob.getBinaryStream();
      DataInputStream input = new DataInputStream(is);
      
      // The blob must begin with the id of the partition it belongs to; on a mismatch the method
      // returns without attaching anything.
      int partitionBlobId = input.readInt();
      
      if(partitonId != partitionBlobId){
        System.out.println("PartitonId in the Blob ("+partitionBlobId+
          ") is not the same as " + "requested partition ID ("+partitonId+")");
        return;
      }
      
      // Every node record has the same number of label blocks: a long node id and an int time
      // stamp length, then per label a short label id, an int flag and characters.
      int nbrNodeLabels     = input.readInt();
      int nbrNodes          = input.readInt();
      
      for(int i=0; i< nbrNodes; i++)
      {
        long nodeID = input.readLong();
        
        // Character count of every time stamp in this node record, for example 8 for a value like
        // 08:15:00.
        int timeStampLength = input.readInt();
  
        // A time stamp made only of 'T' characters ends a schedule list
        String basicData = "";
        // With a length of 8 the sentinel is eight T characters.
        for(int tt=0; tt<timeStampLength; tt++){
          basicData += "T";
        }
  
        // The node may be missing from the partition, but its record is still read in full so the
        // stream stays aligned for the next record.
        LogicalNetNode node = partition.getNode(nodeID);
        
        Map userTimeMap = new HashMap();
        for(int k=0; k< nbrNodeLabels; k++)
        {
          Map dailyTimeMap = new HashMap();
          short labelId = input.readShort();
          int hasAnySchedule = input.readInt();
          // A flag of 1 means a list of time stamps ending in the sentinel; any other value means
          // a single block of timeStampLength characters, skipped at the else branch.
          if(hasAnySchedule == 1)
          {
            ArrayList timeList = new ArrayList();
            String line = "";
            // The loop reads at least one stamp, and the sentinel itself is never added, so
            // 08:15:00, 08:45:00, 09:05:00 and then the sentinel give three Dates.
            do
            {
              char [] charArray = new char[timeStampLength];
              for(int cc = 0; cc< timeStampLength; cc++){
                charArray[cc]= input.readChar();
              }
              
              String timeStamp = new String(charArray);
              
              // The match ignores case, so lowercase t characters also end the list.
              if(!timeStamp.equalsIgnoreCase(basicData))
                  timeList.add(dFormat.parse(timeStamp));
              
              line = timeStamp;
            } while(!line.equalsIgnoreCase(basicData));
            
            // Group the times by hour of day
            for(int cc=0; cc< timeList.size(); cc++)
            {
              Date dd = (Date) timeList.get(cc);
              Calendar cal = Calendar.getInstance();
              cal.setTime(dd);
              // The hour becomes a boxed Short key from 0 to 23; with the example above, 08:15 and
              // 08:45 share key 8 in read order and 09:05 goes under key 9.
              short key = (short) cal.get(Calendar.HOUR_OF_DAY);
              if(dailyTimeMap.containsKey(key))
              {
                Date[] ddArray = (Date[])dailyTimeMap.get(key);
                // Each further time at the same hour copies the array into one that is a single
                // element longer.
                ddArray = Arrays.copyOf(ddArray, ddArray.length+1);
                ddArray[ddArray.length-1] = dd;
                dailyTimeMap.put(key, ddArray);
              }else
              {
                Date [] ddArray = new Date[1];
                ddArray[0] = dd;
                dailyTimeMap.put(key, ddArray);
              }
            }            
            userTimeMap.put(labelId, dailyTimeMap);
          } 
          else // No schedule for this label.
          {
            for(int tt=0; tt<timeStampLength; tt++){
              input.readChar();
            }
            // A null entry marks a label that has no schedule, unlike a label id that never
            // appears in the map.
            userTimeMap.put(labelId, null);
          }
        }
        
        MultimodalNodeUserData multimodalNodeUserData = new MultimodalNodeUserData(userTimeMap);
        
        if(node != null)
        {
          CategorizedUserData userData = node.getCategorizedUserData();
  
          if (userData == null)
          {
            // A new container is made only when the node has none, so data already stored there
            // under other categories is kept.
            userData = new CategorizedUserDataImpl(2);
            node.setCategorizedUserData(userData);
          }
          userData.setUserData(categoryId, multimodalNodeUserData);
        }
      }
      
      // The link section follows the last node record: an int count, then per link a long id, an
      // int type, a double cost and an int route id.
      int nbrLinks = input.readInt();
      System.out.println("Partition "+partitonId+", Number of Nodes :  "+nbrNodes +", Number of Links : "+nbrLinks);
      for(int lno = 0; lno< nbrLinks; lno++)
      {
        long linkID = input.readLong();
        int linkType = input.readInt();
        double cost = input.readDouble();
        int routeID = input.readInt();
        
        MultimodalLinkUserData multimodalLinkUserData = new MultimodalLinkUserData(linkType, cost, routeID);
        
        LogicalNetLink link = partition.getLink(linkID);
        // Records for links that are not in the partition are read and then dropped.
        if(link != null)
        {
          CategorizedUserData linkUserData = link.getCategorizedUserData();
          if (linkUserData == null)
          {    
            linkUserData = new CategorizedUserDataImpl(2);
            link.setCategorizedUserData(linkUserData);
          }
          linkUserData.setUserData(categoryId, multimodalLinkUserData);
        }
      }           
    }
    catch(Exception ex)
    {
      // The trace is printed and the exception rethrown, so readUserData logs it and does not mark
      // the category loaded.
      ex.printStackTrace();
      throw ex;
    }
    finally
    {
      // Runs on the early return after a partition id mismatch as well, so the blob stream is
      // closed on every exit from the try.
      if (is != null)
        is.close();
    }
  }
  
  private Blob readMultimodalBlob(int partitionId, Connection conn) throws LODNetworkException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    Blob blob =null;
    String sql = null;
    try {
      // The table name is joined into the SQL text while the partition id is bound as a parameter;
      // the table needs columns named blob and partition_id.
      sql = "SELECT blob FROM " + multimodalBlobTableName + " WHERE partition_id = ?";
      ps = conn.prepareStatement(sql);
      ps.setInt(1, partitionId);
      rs = ps.executeQuery();
      
      // Only the first matching row is used, and with no row the method returns null.
      if (rs.next())
      {
        blob = rs.getBlob(1);          
        if (blob == null)
          throw new LODNetworkException("No blob read for partition "+partitionId);
      }
      ps.close();
      rs.close();
    }
    catch (Exception e) {e.printStackTrace(); throw new LODNetworkException(e.toString());}
    finally
    {
      try {if (ps != null) ps.close();} catch (Exception e) {e.printStackTrace();}
    }
    return blob;
  }
  
  @Override
  public void writeUserData(LogicalPartition partition)
  {
  }
  
  public static void main(String args[])
  {
    // Connection settings, network name and table names used by this sample run.
    String SERVER = "jdbc:oracle:thin:@localhost:1521:orcl";
    String USER = "mm_user";
    String PASS = "<password>";
    String NETNAME = "NAVTEQ_DC_MM";
    String USERDATA_TABLE_NAME = "NAVTEQ_DC_MM_USER_DATA";
    String PARTITION_TABLE = "NAVTEQ_DC_MM_PART$";
    
    int CATEGORY = 1;
    int PARTITION_TYPE = 1;
    int MAX_PARTITIONS = 1;

    int partitionId;
    try{
        Connection connection = LODNetworkManager.getConnection(SERVER, USER, PASS);
       
        System.out.println("Network name :: " + NETNAME);
        
        //Get the distinct partition IDs from the partition table
        PreparedStatement pStat = connection.prepareStatement("SELECT distinct partition_id  FROM " + PARTITION_TABLE);
        ResultSet rSet = pStat.executeQuery();

        while (rSet.next())
        {
          long tStart = 0;
          long endTime = 0;
          partitionId = rSet.getInt(1);
          // A new partition object for each id has no category loaded yet, so every call reads its
          // blob.
          LogicalPartition partition = new LogicalPartitionImpl(NETNAME, partitionId,
                                                        PARTITION_TYPE);
          //Read multimodal blob table
          MultimodalUserDataIOVersion1 multimodalUserDataIOVersion1 = new MultimodalUserDataIOVersion1(connection, CATEGORY, USERDATA_TABLE_NAME);
          // The timing covers the query, the decoding and the attaching for one partition.
          tStart = (System.currentTimeMillis());
          multimodalUserDataIOVersion1.readUserData(partition);
          // Loading is judged by the category flag because readUserData reports no failure to its
          // caller.
          if (partition.isUserDataCategoryLoaded(CATEGORY))
              System.out.println("User Data loaded for category  for partition "
                  + partitionId);
          
          endTime = (System.currentTimeMillis());
          
          System.out.println("Time for partition "+partitionId+" : "+(endTime-tStart)+" msec");
        }

        rSet.close();
        pStat.close();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }
}
