/*
 * Builds one binary blob of link speed data per network partition and stores each blob in a user
 * data table row keyed by partition id and sampling id. The all-partition entry points first reset
 * the NDM_TRAFFIC_DATA_VERSION table and prepare the user data table. They then look up the
 * network's partition table in user_sdo_network_metadata and call a per-partition writer for each
 * distinct partition id, followed by a partition-zero writer for link level 2 links. Each writer
 * inserts a row with EMPTY_BLOB(), reselects it FOR UPDATE, streams a header and one record per
 * link through a DataOutputStream, and commits. A static FileWriter serves as the shared log:
 * every writer closes any open handle, reopens it in append mode and closes it in finally, so
 * callers reopen it after each call. Logged errors are raised as an Error.
 */
package oracle.spatial.network.apps.traffic;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.TimeZone;

import oracle.jdbc.OracleConnection;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * Generates the traffic user data blobs of the partitions of a network
 * and stores them in a user data table, one row per partition and
 * sampling id.
 */
public class TrafficUserDataGeneratorVersion2
{

  /**
   * Inclusive bounds of the time-interval range. Every writer derives uncompressedTimeIntervalSum
   * = endTimeIndex - startTimeIndex + 1 from them, so 0 and 287 give 288. With the no-argument
   * constructor both stay 0, which gives 1.
   */
  private                   int            startTimeIndex;
  private                   int            endTimeIndex;
  private                   int            numIntervals;


  private TimeZone est = TimeZone.getTimeZone("US/Eastern");

  /**
   * Logger used here only for debug traces of row inserts and link passes; progress, timing and
   * error messages go to logFile instead.
   */
  private static final Logger log = Logger.getLogger( TrafficUserDataGeneratorVersion2.class.getName() );
  /**
   * Static, so one log handle is shared by every instance and call. Each writer replaces it with a
   * fresh append-mode writer on entry and closes it in its finally block, which is why the
   * all-partition methods reopen it after every writer call.
   */
  private static FileWriter logFile             =    null;

  private static final String  EOS = "EOS";

  /**
   * Leaves both interval bounds at 0, so every writer computes an interval count of 1.
   */
  public TrafficUserDataGeneratorVersion2(){ }

  /**
   * Stores the inclusive interval bounds that each writer later turns into its interval count; the
   * values are taken as given, with no ordering check between them.
   */
  public TrafficUserDataGeneratorVersion2(int startTimeIndex, int endTimeIndex){
	  try{
		  this.startTimeIndex=startTimeIndex;
		  this.endTimeIndex = endTimeIndex;
	  }catch( Exception e ){
			e.printStackTrace();
	  }
  }

  /**
   * Writes the partition-zero blob from the link table rows at link level 2 for one sampling id,
   * stored under the given partitionId (the callers pass 0). Each link gets its raw speed arrays
   * only, with no historic-speed pair. The row is inserted before the links are counted, so a
   * sampling id with no level-2 links still leaves a committed row holding an empty blob. Failures
   * are logged, and logErrorMessage then raises an Error to the caller.
   */
  public void writeTemporalUserDataForPartitionZero(	   Connection   connection,
          	  	  	  	  	  	   	   String       fileName,
		                               String       userTableName,
		                               String       linkTableName,
		                               int          numberOfSeries,
	                                   int          samplingId,
		                               int          partitionId,
		                               float        seriesIncrement,
		                               String       trafficDataVersion) {
	   long startTime;
	   long endTime;
	   String userTableNameSafe = null;
	   String networkTableNameSafe = null;
	   // Declared outside the try so the catch block can report the last link id whose record was
	   // being written when something failed.
	   long currLinkId = 0;
	   try{
		   // Table names cannot be bound as JDBC parameters, so they are checked through
		   // Util.checkSQLName with a 128 limit and then concatenated into the SQL text.
		   userTableNameSafe = Util.checkSQLName( userTableName, 128 );
      	   networkTableNameSafe = Util.checkSQLName( linkTableName, 128 );
		   // The static log writer may still be open from an earlier call. It is closed before
		   // being reopened in append mode, so earlier log entries in the same file are kept.
		   if (logFile != null) logFile.close();
		   logFile = new FileWriter(fileName,true);
		   logInfoMessage("Generating User Data for Partition "+partitionId);
		   
		   // With autocommit off, the row insert, every blob write and the final commit form one
		   // transaction. The blob locator selected FOR UPDATE stays writable until that commit.
		   connection.setAutoCommit(false );

		   // Inclusive interval count; for example, start 0 and end 287 give 288. Here it only
		   // sizes the scratch array built inside the link loop.
		   int      uncompressedTimeIntervalSum = endTimeIndex-startTimeIndex+1;
		
		   // EMPTY_BLOB() gives the new row a blob locator. A blob must exist in the row before it
		   // can be selected FOR UPDATE and written through a stream.
		   String							 sql = "INSERT INTO "+userTableNameSafe
		                                             +" (partition_id, sampling_id, blob) "
		                                         +" VALUES "
		                                             +" (?, ?, EMPTY_BLOB())";

		   PreparedStatement ps = connection.prepareStatement(sql);
		
		   ps.setInt(1,partitionId);
		   ps.setInt(2,samplingId);
		
		   // update is the JDBC row count of the insert, normally 1. Any SQL error raised here,
		   // such as a constraint violation, goes straight to the catch block.
		   int update = ps.executeUpdate();

		   logInfoMessage( update+" row(s) updated in the user data table "+userTableNameSafe	);
		      
		   // close the statement
		   ps.close();
		   
		   // Link level of the links in partition zero
		   int linkLevel = 2;

		   // Counts the links at the fixed link level 2 for this sampling id. The data query
		   // further down uses the same filter, because the count written into the header has to
		   // match the number of link records that follow it.
		   sql =             "SELECT count(ls.link_id) "
		     	         + " FROM "+networkTableNameSafe+" ls "
		     	         + " WHERE ls.link_level = ? AND ls.sampling_id = ? ";

		   System.out.println(sql);

		   PreparedStatement statement = connection.prepareStatement(sql);

		   statement.setInt(1,linkLevel);
		   statement.setInt(2,samplingId);

		   ResultSet resultSet = statement.executeQuery();
		   // An aggregate without GROUP BY always yields exactly one row, so the result of next()
		   // is not checked before reading the count.
		   resultSet.next();

		   int partitionLinkCount = resultSet.getInt(1);
		   statement.close();
		   resultSet.close();
		   
		   // With no level-2 links, the empty-blob row inserted above is committed as it is and
		   // the method returns. The finally block still closes the log.
		   if (partitionLinkCount==0){
			   logInfoMessage("No links in Partition "+partitionId);
			   connection.commit();
			   return;
		   }

		   // Reselects the row just inserted with FOR UPDATE, which locks it and returns a locator
		   // that accepts writes. If more than one row matches the pair, only the first row's blob
		   // is written.
		   sql =   "SELECT blob "
		         + "FROM   "+userTableNameSafe+" "
		         + "WHERE  partition_id = ? AND "
		         + "       sampling_id = ? "
		         + "FOR UPDATE";

		   // prepare the statement to get the output stream
		   ps = connection.prepareStatement(sql);
		      
		   ps.setInt(1,partitionId);
		   ps.setInt(2,samplingId);
		      
		   // execute the statement
		   ResultSet rs = ps.executeQuery();
		      
		   // get the result set
		   rs.next();
		      
		   // get the blob object
		   Blob blob = rs.getBlob(1);
		      
		   // close the statement
		   ps.close();
		      
		   // get the output stream
		   OutputStream outStream = blob.setBinaryStream(1);
		   // DataOutputStream writes big-endian values: ints take 4 bytes, shorts 2, longs 8, and
		   // each char written by writeChars takes 2 bytes.
		   DataOutputStream dos = new DataOutputStream(outStream);
		      
		   // write the header: version, partition id and number of series
		   String version = trafficDataVersion;
		   // The header opens with the version length as an int and then the version as UTF-16
		   // chars, so a reader needs the length to know how many chars follow. A 3-character
		   // version, for example, takes 4 + 6 = 10 bytes.
		   dos.writeInt(version.length());
		   dos.writeChars(version);

		   // After the version come the partition id and the series count, each a 4-byte int, and
		   // then the link count.
		   dos.writeInt(partitionId);
		   dos.writeInt(numberOfSeries);
		   
		   logInfoMessage("Partition ID : "+partitionId
		                 +"; Links in partition 0 "+partitionLinkCount);
		
		   // The link count is taken by a separate query before the data query. Rows added or
		   // removed between the two queries would make it differ from the number of records
		   // actually written.
		   dos.writeInt(partitionLinkCount);
		
		   log.debug("***Generating user data information for Links for partition "+partitionId+"***");

		   // Builds the column list "ls.speed_series_1,...,ls.speed_series_N"; N = 3 gives
		   // "ls.speed_series_1,ls.speed_series_2,ls.speed_series_3". In the data query these
		   // columns start at result index 4, after link_id, spweekday and spweekend.
		   String speedColumnStr = "";
		   for (int i=1; i<=numberOfSeries; i++){
		     speedColumnStr+="ls.speed_series_"+i;
		     if (i<numberOfSeries)
		       speedColumnStr+=",";
		   }


		   // Starts at 1 and only drives the progress message, so it reaches 10000 after the
		   // 9,999th link and then logs again every 10,000 links.
		   int linkCount=1;
		   startTime = System.currentTimeMillis();
		   
		   sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
		                     + speedColumnStr
		                     + " FROM "+networkTableNameSafe+" ls "
		                     + " WHERE ls.link_level = ? AND ls.sampling_id=? ";

		   statement = connection.prepareStatement(sql);

		   // loop through the links and get the days speed level information
		   statement.setInt(1,linkLevel);
		   statement.setInt(2,samplingId);
		
		   resultSet = statement.executeQuery();

		   boolean SPW_null = false;
		   boolean SPWEND_null = false;

		   while (resultSet.next())
		   {
		     // Get the link id
		     long linkId = resultSet.getLong(1);
		     currLinkId = linkId;
		     // The weekday and weekend values are read only so that wasNull can report a NULL. In
		     // this method neither the values nor the flags reach the blob.
		     resultSet.getShort(2);
		     if (resultSet.wasNull()) SPW_null = true;
		     resultSet.getShort(3);
		     if (resultSet.wasNull()) SPWEND_null = true;

		     // Write a linkid
		     dos.writeLong(linkId);
		     // Each link record begins with the 8-byte link id written just above, followed by one
		     // series record per series.
		     linkCount+=1;
		     // write the link data for the link
		     for (short i=4; i<=(3+numberOfSeries); i++){
		    	// day of week for the given series
		    	short dayOfWeek = (short)(i-3);
		    	// write the series id
		    	dos.writeShort(dayOfWeek);
		    	// Result index i runs from 4 to 3 + numberOfSeries, so the series id i - 3 runs
		    	// from 1 to numberOfSeries; i = 4, for example, is series 1. Each column is read
		    	// as a JDBC Array.
		    	Array sequence = (Array) resultSet.getObject(i);
		    	// For a NULL column no flag and no values are written, so that series record is
		    	// just the series id followed by the -999 marker.
		    	if (sequence!=null)
				{
		    		// write a 1 as at least one element is present
		    		dos.writeInt(1);
		    		// The cast requires the array elements to come back as BigDecimal. Any other
		    		// element type raises ClassCastException, which ends the method through the
		    		// catch block.
		    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
		    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
		    		// for each speed in the series
		    		for (int j=0; j<decSpeedSeries.length; j++){
		    			// NULL elements are skipped rather than written, so fewer shorts than the
		    			// array length can appear, and the end of the values is found through the
		    			// -999 marker. shortValue drops the fraction, turning 47.8 into 47, and
		    			// values past 32767 wrap around.
		    			if (decSpeedSeries[j]!=null){
		    				dos.writeShort(decSpeedSeries[j].shortValue());
		    			}
		    		}//for
		    	}//if not null sequence

		    	// end of series marker
		    	dos.writeShort(-999);
		     }

		     // Progress goes to the log file every 10,000 counted links.
		     if (linkCount%10000==0){
		    	 logInfoMessage(linkCount+" links completed");
		     }
		 
		     // Process each link - END
		   }/////////////////End iterate through links

		   // Pushes any buffered bytes into the blob stream before the statements are closed.
		   dos.flush();
		
		   statement.close();
		   resultSet.close();
		   // The blob stream is closed before the commit, so every byte written is part of the
		   // transaction that the commit makes permanent.
		   outStream.close();
		   rs.close();
		   ps.close();
		   
		   // One commit persists both the inserted row and its blob contents.
		   connection.commit();
		   endTime = System.currentTimeMillis();
		   // Elapsed time is logged in whole seconds by integer division; 2,750 ms, for example,
		   // logs as 2.
		   logInfoMessage("Time taken (Partition 0): "+Long.toString((endTime-startTime)/1000)+"  sec.");

	   }catch(Exception e){
		   e.printStackTrace();
		   // logErrorMessage writes the message with a timestamp and then throws an Error. Control
		   // therefore leaves through the finally block, and the caller receives that Error.
		   logErrorMessage("User Data Generation failed for partition "+partitionId+ "; Check Link "
				           +currLinkId );
		   logErrorMessage(e);
	   }
	   finally{
		   try{
			   // Runs on every exit, including the early return and the Error raised by
			   // logErrorMessage. Callers must reopen logFile before they log again.
			   logFile.close();
		   }catch( Exception e ){ e.printStackTrace(); }
	   }

   }

  
  /**
   * Partition-zero writer that also takes level-2 links from a boundary table. Link-table records
   * carry, for each series, the values plus a 0 short and a historic speed. Boundary-table records
   * carry only one historic speed per day. The header count is the sum of both tables' counts, and
   * the records follow in the same order: link table first, then boundary table.
   */
  public void writeTemporalUserDataForPartitionZero(	   Connection   connection,
		  
	                                                   String       fileName,
	
		                                               String       userTableName,
		                                               
		                                               String       internalTableName,
		                                               
		                                               String       boundaryTableName,
		                                               
		                                               int          numberOfSeries,
		 
	                                                    int          samplingId,
	 
		                                               int          partitionId,
	
		                                               float        seriesIncrement,
	
		                                               String       trafficDataVersion) {
	   long startTime;
	   long endTime;
	   String userTableNameSafe = null;
	   String networkTableNameSafe = null;
	   
	   String boundaryTableNameSafe = null;
		   
	   long currLinkId = 0;
	   try{
		   userTableNameSafe = Util.checkSQLName( userTableName, 128 );
      	   networkTableNameSafe = Util.checkSQLName( internalTableName, 128 );
      	   // The boundary table name gets the same 128-character check, because it is also
      	   // concatenated into the SQL text.
      	   boundaryTableNameSafe = Util.checkSQLName( boundaryTableName, 128 );
      	   
		   if (logFile != null) logFile.close();
		   logFile = new FileWriter(fileName,true);
		   logInfoMessage("Generating User Data for Partition "+partitionId);
		   
		   connection.setAutoCommit(false );

		   int      uncompressedTimeIntervalSum = endTimeIndex-startTimeIndex+1;
		
		   String							 sql = "INSERT INTO "+userTableNameSafe
		                                             +" (partition_id, sampling_id, blob) "
		                                         +" VALUES "
		                                             +" (?, ?, EMPTY_BLOB())";

		   PreparedStatement ps = connection.prepareStatement(sql);
		
		   ps.setInt(1,partitionId);
		   ps.setInt(2,samplingId);
		
		   int update = ps.executeUpdate();

		   logInfoMessage( update+" row(s) updated in the user data table "+userTableNameSafe	);
		      
		   // close the statement
		   ps.close();
		   
		   // Link level of the links in partition zero
		   int linkLevel = 2;

		   sql =             "SELECT count(ls.link_id) "
		     	         + " FROM "+networkTableNameSafe+" ls "
		     	         + " WHERE ls.link_level = ? AND ls.sampling_id = ? ";

		   System.out.println(sql);

		   PreparedStatement statement = connection.prepareStatement(sql);

		   statement.setInt(1,linkLevel);
		   statement.setInt(2,samplingId);

		   ResultSet resultSet = statement.executeQuery();
		   resultSet.next();

		   int partitionLinkCount = resultSet.getInt(1);
		   statement.close();
		   resultSet.close();
		   
		   // Counts the boundary table's level-2 links with the same filter that the boundary data
		   // query below uses.
		   sql =             "SELECT count(ls.link_id) "
			     	       + " FROM "+boundaryTableNameSafe+" ls "
			     	       + " WHERE ls.link_level = ? AND ls.sampling_id = ? ";

			   statement = connection.prepareStatement(sql);

			   statement.setInt(1,linkLevel);
			   statement.setInt(2,samplingId);

			   resultSet = statement.executeQuery();
			   resultSet.next();

			   int boundaryLinkCount = resultSet.getInt(1);
			   
			   statement.close();
			   resultSet.close();
		   
		   // For example, 120 link-table and 30 boundary links give 150 in the header, followed by
		   // 150 link records.
		   int totalLinks = partitionLinkCount + boundaryLinkCount;
		   
		   // The method stops early only when both tables have no level-2 links. In that case the
		   // empty-blob row is committed.
		   if (totalLinks==0){
			   logInfoMessage("No links in Partition "+partitionId);
			   connection.commit();
			   return;
		   }
		   

		   sql =   "SELECT blob "
		         + "FROM   "+userTableNameSafe+" "
		         + "WHERE  partition_id = ? AND "
		         + "       sampling_id = ? "
		         + "FOR UPDATE";

		   // prepare the statement to get the output stream
		   ps = connection.prepareStatement(sql);
		      
		   ps.setInt(1,partitionId);
		   ps.setInt(2,samplingId);
		      
		   // execute the statement
		   ResultSet rs = ps.executeQuery();
		      
		   // get the result set
		   rs.next();
		      
		   // get the blob object
		   Blob blob = rs.getBlob(1);
		      
		   // close the statement
		   ps.close();
		      
		   // get the output stream
		   OutputStream outStream = blob.setBinaryStream(1);
		   DataOutputStream dos = new DataOutputStream(outStream);
		      
		   // write the header: version, partition id and number of series
		   String version = trafficDataVersion;
		   dos.writeInt(version.length());
		   dos.writeChars(version);

		   dos.writeInt(partitionId);
		   dos.writeInt(numberOfSeries);
		   
		   logInfoMessage("Partition ID : "+partitionId
		                 +"; Links in partition 0 "+totalLinks);
		
		   // The header count covers both passes below. A reader that trusts it reads past the
		   // link-table records into the boundary-table records.
		   dos.writeInt(totalLinks);
		
		   log.debug("***Generating user data information for Links for partition "+partitionId+"***");

		   String speedColumnStr = "";
		   for (int i=1; i<=numberOfSeries; i++){
		     speedColumnStr+="ls.speed_series_"+i;
		     if (i<numberOfSeries)
		       speedColumnStr+=",";
		   }


		   int linkCount=1;
		   startTime = System.currentTimeMillis();
		   
		   sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
		                     + speedColumnStr
		                     + " FROM "+networkTableNameSafe+" ls "
		                     + " WHERE ls.link_level = ? AND ls.sampling_id=? ";

		   statement = connection.prepareStatement(sql);

		   // loop through the links and get the days speed level information
		   statement.setInt(1,linkLevel);
		   statement.setInt(2,samplingId);
		
		   resultSet = statement.executeQuery();

		   boolean SPW_null = false;
		   boolean SPWEND_null = false;

		   while (resultSet.next())
		   {
		     // Get the link id and the weekday/weekend speeds
		     long linkId = resultSet.getLong(1);
		     currLinkId = linkId;
		     // getShort returns 0 for SQL NULL, so wasNull is what tells a missing speed from a
		     // real zero. Both flags are set afresh for every link.
		     short SPW = resultSet.getShort(2);
		     SPW_null = resultSet.wasNull();
		     short SPWEND = resultSet.getShort(3);
		     SPWEND_null = resultSet.wasNull();
		     
		     // onlyNulls is true when either the weekday or the weekend speed is NULL. In that
		     // case the historic speed comes from odd positions of each series instead of from
		     // these columns.
		     boolean onlyNulls = SPW_null || SPWEND_null;

		     // Write a linkid
		     dos.writeLong(linkId);
		     linkCount+=1;
		     // write the link data for the link
		     for (short i=4; i<=(3+numberOfSeries); i++){
		    	// day of week for the given series
		    	short dayOfWeek = (short)(i-3);
		    	// write the series id
		    	dos.writeShort(dayOfWeek);
		    	// Starts at 0, which is written as the historic speed when the chosen column is
		    	// NULL and the series supplies nothing larger.
		    	short   historicSpeed = 0;
		    	// Series 2 to 6 take the weekday speed, while series 1 and 7 take the weekend
		    	// speed. With 7 series, series 3 gets SPW and series 7 gets SPWEND. The boundary
		    	// query below maps series 1 to sunday_speed, which matches this numbering.
		    	if (dayOfWeek>1 && dayOfWeek<7){
		    		// Monday to Friday use the weekday speed
		    		if (!SPW_null){
		    			historicSpeed = SPW;
		    		}
		    	}
		    	else{
		    		if (!SPWEND_null){
		    			historicSpeed = SPWEND;
		    		}
		    	}
		    	Array sequence = (Array) resultSet.getObject(i);
		    	if (sequence!=null)
				{
		    		// write a 1 as at least one element is present
		    		dos.writeInt(1);
		    		// Converted in one call into a BigDecimal array. Its length, not the
		    		// configured interval count, decides how many values are written.
		    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
		    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
		    		// When onlyNulls is set, element 1 seeds the historic speed, so in that case
		    		// the array must hold at least two elements. A NULL at element 1 keeps the
		    		// default chosen above.
		    		if (onlyNulls && decSpeedSeries[1]!=null){
		    			historicSpeed = decSpeedSeries[1].shortValue();
		    		}
		    		// for each speed in the series
		    		for (int j=0; j<decSpeedSeries.length; j++){
		    			if (decSpeedSeries[j]!=null){
		    				// With onlyNulls, the elements [10, 30, 12, 45, 8, 20] seed 30 from
		    				// index 1. j = 3 then raises it to 45, and j = 5 leaves it, so 45 is
		    				// written as the historic speed. Even-position values never take part.
		    				short shortSpeed = decSpeedSeries[j].shortValue();
		    				dos.writeShort(shortSpeed);
		    				// without weekday/weekend speeds keep the highest value at an odd position
		    				if (shortSpeed>historicSpeed && j%2==1 && onlyNulls){
		    					historicSpeed = shortSpeed;
		    				}
		    			}
		    		}//for

		    		// Every series record in this method ends with a 0 short, the historic speed
		    		// and the -999 marker, whether or not the array was NULL.
		    		dos.writeShort(0);
		    		dos.writeShort(historicSpeed);
		    	}//if not null sequence
		    	else{
		    		// write a 0 if no element
		    		dos.writeInt(0);
		    		// A NULL array writes flag 0 but still writes the 0 and historic-speed pair.
		    		// The weekday or weekend column value therefore survives for that day even
		    		// without series data.
		    		dos.writeShort(0);
		    		dos.writeShort(historicSpeed);
		    	}//else null sequence

		    	// end of series marker
		    	dos.writeShort(-999);
		     }

		     // linkCount starts at 1, so the first message appears after 9,999 link records.
		     if (linkCount%10000==0){
		    	 logInfoMessage(linkCount+" links completed");
		     }
		 
		     // Process each link - END
		   }/////////////////End iterate through links

		   dos.flush();
		   statement.close();
		   resultSet.close();
		 
		   //Handle boundary links
		   sql =             "SELECT ls.link_id, ls.sunday_speed,"
		                              + " ls.monday_speed, "
                                      + " ls.tuesday_speed, ls.wednesday_speed,"
		                              +	" ls.thursday_speed, ls.friday_speed, ls.saturday_speed"
		 		             + " FROM "+boundaryTableNameSafe+" ls  "
		                     + " WHERE ls.link_level = ? AND "
		 		             + " ls.sampling_id=? ";

		   // Boundary rows have no series arrays: result columns 2 to 8 hold sunday_speed through
		   // saturday_speed. The link_level and sampling id filter matches the boundary count
		   // above, which keeps the header total right.
		   statement = connection.prepareStatement(sql);

		   // loop through the links and get the days speed level information
		   statement.setInt(1,linkLevel);
		   statement.setInt(2,samplingId);
		
		   resultSet = statement.executeQuery();
		   
		   // Reset here but never logged in this loop; it only counts boundary records.
		   linkCount = 1;
		   while (resultSet.next()) { 
			   long linkId = resultSet.getLong(1);
		       currLinkId = linkId;
		       dos.writeLong(linkId);

		       for (short i=1; i<=numberOfSeries; i++){
		    	   short dayOfWeek = i;
		    	   // Column i + 1 gives sunday_speed for series 1 through saturday_speed for
		    	   // series 7. numberOfSeries must stay at most 7, because only those 8 columns
		    	   // are selected. A NULL speed becomes 0 through getShort.
		    	   short historicSpeed = resultSet.getShort(i+1);
		    	   // write the series id
		    	   dos.writeShort(dayOfWeek);
		    	   
		    	    // one instance holding only the historic speed
		    	    dos.writeInt(1);
		    	    // Each day record is flag 1, a 0 short, the speed and then -999. A Monday
		    	    // speed of 55 as series 2, for example, writes 2, 1, 0, 55, -999, which is 12
		    	    // bytes.
		    	    dos.writeShort(0);
	    	    	dos.writeShort(historicSpeed);
	    	    	dos.writeShort(-999);
		       }
		       linkCount++;
		   }
              
		   dos.flush();
		   statement.close();
		   resultSet.close();
		   // The stream is closed only after both passes, so link-table and boundary-table records
		   // end up in the same blob before the commit.
		   outStream.close();
		   rs.close();
		   ps.close();
		   
		   // Commits the row and its blob together. If anything failed earlier, the catch block
		   // runs instead and no commit happens here.
		   connection.commit();
		   endTime = System.currentTimeMillis();
		   logInfoMessage("Time taken (Partition 0): "+Long.toString((endTime-startTime)/1000)+"  sec.");

	   }catch(Exception e){
		   e.printStackTrace();
		   logErrorMessage("User Data Generation failed for partition "+partitionId+ "; Check Link "
				           +currLinkId );
		   logErrorMessage(e);
	   }
	   finally{
		   try{
			   logFile.close();
		   }catch( Exception e ){ e.printStackTrace(); }
	   }

   }
 
  /**
   * Partition-zero writer used by the FromBlob path. Link-table level-2 links are written with raw
   * series values only, as in the first partition-zero writer, with a NULL array giving just the
   * series id and the marker. Boundary-table level-2 links get the one-instance day records
   * carrying the per-day speeds. The header count is the sum of both tables' counts.
   */
  public void writeTemporalUserDataForPartitionZeroFromBlob(	   Connection   connection,
		  
	                                                   String       fileName,
	
		                                               String       userTableName,
		                                               
		                                               String       internalTableName,
		                                               
		                                               String       boundaryTableName,
		                                               
		                                               int          numberOfSeries,
		 
	                                                   int          samplingId,
	 
		                                               int          partitionId,
	
		                                               float        seriesIncrement,
	
		                                               String       trafficDataVersion) {
	   long startTime;
	   long endTime;
	   String userTableNameSafe = null;
	   String networkTableNameSafe = null;
	   
	   String boundaryTableNameSafe = null;
		   
	   long currLinkId = 0;
	   try{
		   userTableNameSafe = Util.checkSQLName( userTableName, 128 );
      	   networkTableNameSafe = Util.checkSQLName( internalTableName, 128 );
      	   // All three names are checked before any SQL is built, so an invalid name fails before
      	   // the log file is touched.
      	   boundaryTableNameSafe = Util.checkSQLName( boundaryTableName, 128 );
      	   
		   if (logFile != null) logFile.close();
		   logFile = new FileWriter(fileName,true);
		   logInfoMessage("Generating User Data for Partition "+partitionId);
		   
		   connection.setAutoCommit(false );

		   int      uncompressedTimeIntervalSum = endTimeIndex-startTimeIndex+1;
		
		   String							 sql = "INSERT INTO "+userTableNameSafe
		                                             +" (partition_id, sampling_id, blob) "
		                                         +" VALUES "
		                                             +" (?, ?, EMPTY_BLOB())";

		   PreparedStatement ps = connection.prepareStatement(sql);
		
		   ps.setInt(1,partitionId);
		   ps.setInt(2,samplingId);
		
		   // As in the other writers, the insert comes before the counts are known, so the row
		   // exists even when the method returns early below.
		   int update = ps.executeUpdate();

		   logInfoMessage( update+" row(s) updated in the user data table "+userTableNameSafe	);
		      
		   // close the statement
		   ps.close();
		   
		   // Link level of the links in partition zero
		   int linkLevel = 2;

		   sql =             "SELECT count(ls.link_id) "
		     	         + " FROM "+networkTableNameSafe+" ls "
		     	         + " WHERE ls.link_level = ? AND ls.sampling_id = ? ";

		   System.out.println(sql);

		   PreparedStatement statement = connection.prepareStatement(sql);

		   statement.setInt(1,linkLevel);
		   statement.setInt(2,samplingId);

		   ResultSet resultSet = statement.executeQuery();
		   resultSet.next();

		   int partitionLinkCount = resultSet.getInt(1);
		   statement.close();
		   resultSet.close();
		   
		   sql =             "SELECT count(ls.link_id) "
			     	       + " FROM "+boundaryTableNameSafe+" ls "
			     	       + " WHERE ls.link_level = ? AND ls.sampling_id = ? ";

			   statement = connection.prepareStatement(sql);

			   statement.setInt(1,linkLevel);
			   statement.setInt(2,samplingId);

			   resultSet = statement.executeQuery();
			   resultSet.next();

			   int boundaryLinkCount = resultSet.getInt(1);
			   
			   statement.close();
			   resultSet.close();
		   
		   // Sum of the link-table and boundary-table level-2 counts. For example, 0 + 12 gives a
		   // header count of 12 and a blob holding only boundary records.
		   int totalLinks = partitionLinkCount + boundaryLinkCount;
		   
		   if (totalLinks==0){
			   logInfoMessage("No links in Partition "+partitionId);
			   connection.commit();
			   return;
		   }
		   

		   sql =   "SELECT blob "
		         + "FROM   "+userTableNameSafe+" "
		         + "WHERE  partition_id = ? AND "
		         + "       sampling_id = ? "
		         + "FOR UPDATE";

		   // prepare the statement to get the output stream
		   ps = connection.prepareStatement(sql);
		      
		   ps.setInt(1,partitionId);
		   ps.setInt(2,samplingId);
		      
		   // execute the statement
		   ResultSet rs = ps.executeQuery();
		      
		   // get the result set
		   rs.next();
		      
		   // get the blob object
		   Blob blob = rs.getBlob(1);
		      
		   // close the statement
		   ps.close();
		      
		   // get the output stream
		   OutputStream outStream = blob.setBinaryStream(1);
		   DataOutputStream dos = new DataOutputStream(outStream);
		      
		   // write the header: version, partition id and number of series
		   String version = trafficDataVersion;
		   dos.writeInt(version.length());
		   dos.writeChars(version);

		   dos.writeInt(partitionId);
		   dos.writeInt(numberOfSeries);
		   
		   logInfoMessage("Partition ID : "+partitionId
		                 +"; Links in partition 0 "+totalLinks);
		
		   // Written before either pass runs, so the number of records that follow must equal this
		   // sum for the blob to be read consistently.
		   dos.writeInt(totalLinks);
		
		   log.debug("***Generating user data information for Links for partition "+partitionId+"***");

		   String speedColumnStr = "";
		   for (int i=1; i<=numberOfSeries; i++){
		     speedColumnStr+="ls.speed_series_"+i;
		     if (i<numberOfSeries)
		       speedColumnStr+=",";
		   }


		   int linkCount=1;
		   startTime = System.currentTimeMillis();
		   
		   sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
		                     + speedColumnStr
		                     + " FROM "+networkTableNameSafe+" ls "
		                     + " WHERE ls.link_level = ? AND ls.sampling_id=? ";

		   statement = connection.prepareStatement(sql);

		   // loop through the links and get the days speed level information
		   statement.setInt(1,linkLevel);
		   statement.setInt(2,samplingId);
		
		   resultSet = statement.executeQuery();

		   boolean SPW_null = false;
		   boolean SPWEND_null = false;

		   while (resultSet.next())
		   {
		     // Get the link id
		     long linkId = resultSet.getLong(1);
		     currLinkId = linkId;
		     // Only wasNull is consulted after these reads, and its result is kept in flags that
		     // stay true once set. Nothing from them is written into the records.
		     resultSet.getShort(2);
		     if (resultSet.wasNull()) SPW_null = true;
		     resultSet.getShort(3);
		     if (resultSet.wasNull()) SPWEND_null = true;

		     // Write a linkid
		     dos.writeLong(linkId);
		     linkCount+=1;
		     // write the link data for the link
		     for (short i=4; i<=(3+numberOfSeries); i++){
		    	// day of week for the given series
		    	short dayOfWeek = (short)(i-3);
		    	// write the series id
		    	dos.writeShort(dayOfWeek);
		    	
		    	Array sequence = (Array) resultSet.getObject(i);
		    	// Unlike the boundary records below, a non-NULL array here writes flag 1 and its
		    	// values with no 0 and historic-speed pair before the -999 marker.
		    	if (sequence!=null)
				{
		    		// write a 1 as at least one element is present
		    		dos.writeInt(1);
		    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
		    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
		    		// for each speed in the series
		    		for (int j=0; j<decSpeedSeries.length; j++){
		    			if (decSpeedSeries[j]!=null){
		    				// Non-NULL elements become shorts by dropping the fraction; NULL
		    				// elements leave no entry at all in the record.
		    				dos.writeShort(decSpeedSeries[j].shortValue());
		    			}
		    		}//for
		    	}//if not null sequence

		    	// end of series marker
		    	dos.writeShort(-999);
		     }

		     if (linkCount%10000==0){
		    	 logInfoMessage(linkCount+" links completed");
		     }
		 
		     // Process each link - END
		   }/////////////////End iterate through links

		   dos.flush();
		   statement.close();
		   resultSet.close();
		 
		   //Handle boundary links
		   sql =             "SELECT ls.link_id, ls.sunday_speed,"
		                              + " ls.monday_speed, "
                                      + " ls.tuesday_speed, ls.wednesday_speed,"
		                              +	" ls.thursday_speed, ls.friday_speed, ls.saturday_speed"
		 		             + " FROM "+boundaryTableNameSafe+" ls  "
		                     + " WHERE ls.link_level = ? AND "
		 		             + " ls.sampling_id=? ";

		   statement = connection.prepareStatement(sql);

		   // loop through the links and get the days speed level information
		   statement.setInt(1,linkLevel);
		   statement.setInt(2,samplingId);
		
		   resultSet = statement.executeQuery();
		   
		   // Boundary records use the same layout as in the other boundary-aware writers: series
		   // id, flag 1, a 0 short, the day's speed and -999.
		   linkCount = 1;
		   while (resultSet.next()) { 
			   long linkId = resultSet.getLong(1);
		       currLinkId = linkId;
		       dos.writeLong(linkId);

		       for (short i=1; i<=numberOfSeries; i++){
		    	   short dayOfWeek = i;
		    	   // Reads sunday_speed for series 1 through saturday_speed for series 7; a NULL
		    	   // speed is written as 0.
		    	   short historicSpeed = resultSet.getShort(i+1);
		    	   // write the series id
		    	   dos.writeShort(dayOfWeek);
		    	   
		    	    // one instance holding only the historic speed
		    	    dos.writeInt(1);
		    	    dos.writeShort(0);
	    	    	dos.writeShort(historicSpeed);
	    	    	dos.writeShort(-999);
		       }
		       linkCount++;
		   }
              
		   dos.flush();
		   statement.close();
		   resultSet.close();
		   // Closing the blob stream before the commit keeps all written bytes in the committed
		   // transaction.
		   outStream.close();
		   rs.close();
		   ps.close();
		   
		   // Commits the partition-zero row of this sampling id with both the link-table and the
		   // boundary-table records.
		   connection.commit();
		   endTime = System.currentTimeMillis();
		   logInfoMessage("Time taken (Partition 0): "+Long.toString((endTime-startTime)/1000)+"  sec.");

	   }catch(Exception e){
		   e.printStackTrace();
		   // Names the last link id that was started, which points at the row whose data could not
		   // be written.
		   logErrorMessage("User Data Generation failed for partition "+partitionId+ "; Check Link "
				           +currLinkId );
		   logErrorMessage(e);
	   }
	   finally{
		   try{
			   logFile.close();
		   }catch( Exception e ){ e.printStackTrace(); }
	   }

   }
 
  /**
   * Writes the blob of one partition from a link table and a boundary table. It counts six link
   * groups (internal, outgoing and incoming in each table), writes their sum into the header, and
   * then writes one record per link in the order internal, outgoing, incoming, each time link
   * table before boundary table. Link-table records carry series values plus a historic-speed
   * pair; boundary-table records carry only per-day speeds. The insert comes after the counts but
   * before the empty check, so a partition without links still leaves a committed empty-blob row.
   */
  public void writeTemporalUserData(	Connection  connection,
		                                       String      fileName,
										
											   String      userTableName,
	
											   String      networkTableName,
											   
											   String      boundaryTableName,
	
											   int         numberOfSeries,
	
											    int            samplingId,
											    
											   int         partitionId,
	
											   float       seriesIncrement,
	
											   String      trafficDataVersion)
  {

	  String userTableNameSafe = null;
	  String networkTableNameSafe = null;
	  int internalLinkCount =0;
	  int boundaryInternalLinkCount =0;
	  int externalLinkCount =0;
	  int boundaryExternalLinkCount =0;
	  int inBoundaryLinkCount=0;
	  int boundaryInBoundaryLinkCount=0;
	  String partitionTable = null;
	  
	  String boundaryTableNameSafe = null;
	  
	  long currLinkId = 0;
	  try{
      userTableNameSafe = Util.checkSQLName( userTableName, 128 );
      networkTableNameSafe = Util.checkSQLName( networkTableName, 128 );
      boundaryTableNameSafe = Util.checkSQLName( boundaryTableName, 128 );
      // Partition 130 gives ceil(130 / 64.0) = 3, so the name ends in "_3"; partitions 1 to 64
      // give "_1" and partition 0 gives "_0".
      partitionTable = networkTableNameSafe+"_"+(int)Math.ceil((float)partitionId/64.0);

      int         uncompressedTimeIntervalSum = endTimeIndex-startTimeIndex+1;

      // Closes the handle the caller opened, then reopens the same file in append mode, so this
      // method's entries follow the caller's.
      if (logFile != null) logFile.close();
      logFile = new FileWriter(fileName,true);

      connection.setAutoCommit(false );
      
      //1) Internal links of the partition in the link table
      String sql =         "SELECT count(ls.link_id) "
        	         + " FROM "+networkTableNameSafe+" ls "
        	         + " WHERE ls.snode_pid = ls.enode_pid AND "
        	         + " ls.snode_pid=? AND ls.sampling_id=? ";

      // Internal links start and end in this partition, that is snode_pid = enode_pid =
      // partitionId.
      PreparedStatement statement = connection.prepareStatement(sql);

      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);
      ResultSet resultSet = statement.executeQuery();
      
      resultSet.next();
      internalLinkCount = resultSet.getInt(1);
      
      // close the statement
      statement.close();
      resultSet.close();

      //2) Internal links of the partition in the boundary table
      sql =         "SELECT count(ls.link_id) "
        	         + " FROM "+boundaryTableNameSafe+" ls "
        	         + " WHERE ls.snode_pid = ls.enode_pid AND "
        	         + " ls.snode_pid=? AND ls.sampling_id=? ";

      // Same internal filter, applied to the boundary table; these links are written as day-speed
      // records after the link-table internal records.
      statement = connection.prepareStatement(sql);

      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);
      resultSet = statement.executeQuery();
      
      resultSet.next();
      boundaryInternalLinkCount = resultSet.getInt(1);
      
      statement.close();
      resultSet.close();

      //3) Links out of the partition in the link table
      sql =    "SELECT count(ls.link_id) "
        	         + " FROM "+networkTableNameSafe+" ls "
        	         + " WHERE ls.snode_pid <> ls.enode_pid AND "
        	         + " ls.snode_pid=? AND ls.sampling_id=? ";

      // Outgoing links start in this partition and end in another one. Each such link is also
      // counted as incoming in the blob of the partition where it ends.
      statement = connection.prepareStatement(sql);

      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);
      resultSet = statement.executeQuery();
	      
	  resultSet.next();
	  externalLinkCount = resultSet.getInt(1);
	      
	  // close the statement
      statement.close();
	  resultSet.close();

      //4) Links out of the partition in the boundary table
      sql =    "SELECT count(ls.link_id) "
        	         + " FROM "+boundaryTableNameSafe+" ls "
        	         + " WHERE ls.snode_pid <> ls.enode_pid AND "
        	         + " ls.snode_pid=? AND ls.sampling_id=? ";

      statement = connection.prepareStatement(sql);

      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);
      resultSet = statement.executeQuery();
	      
	  resultSet.next();
	  boundaryExternalLinkCount = resultSet.getInt(1);
	      
      statement.close();
	  resultSet.close();
      
      //5) Links into the partition in the link table
      sql =    "SELECT count(ls.link_id) "
    	         + " FROM "+networkTableNameSafe+" ls "
     	         + " WHERE ls.snode_pid <> ls.enode_pid AND "
     	         + " ls.enode_pid=? AND ls.sampling_id=? ";
      
      // Incoming links end here and start elsewhere. The three filters are disjoint, so every link
      // with this partition as start or end node lands in exactly one group.
      statement = connection.prepareStatement(sql);

      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);
      
      resultSet = statement.executeQuery();
      
      resultSet.next();
      inBoundaryLinkCount = resultSet.getInt(1);
       
      //close the statement
      statement.close();
      resultSet.close();

      //6) Links into the partition in the boundary table
      sql =    "SELECT count(ls.link_id) "
    	         + " FROM "+boundaryTableNameSafe+" ls "
     	         + " WHERE ls.snode_pid <> ls.enode_pid AND "
     	         + " ls.enode_pid=? AND ls.sampling_id=? ";
      
      statement = connection.prepareStatement(sql);

      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);
      
      resultSet = statement.executeQuery();
      
      resultSet.next();
      boundaryInBoundaryLinkCount = resultSet.getInt(1);
       
      statement.close();
      resultSet.close();
      
      // For example, 500 + 20 internal, 80 + 5 outgoing and 75 + 4 incoming give 684 links in the
      // header, and the six passes below write 684 records.
      int totalInternalCount  = internalLinkCount + boundaryInternalLinkCount;
      int totalExternalCount  = externalLinkCount + boundaryExternalLinkCount;
      int totalInBoundaryLinkCount = inBoundaryLinkCount + boundaryInBoundaryLinkCount;
      
      // An empty internal group is only logged; writing goes on as long as the overall total is
      // not zero.
      if (totalInternalCount==0){
    	   logInfoMessage("No internal links in partition "+partitionId);
      }
      logInfoMessage("Partition ID : "+partitionId
	               +"; Internal links :: "	          
	               + totalInternalCount
	               + "; In-boundary Links :: "
	               +totalInBoundaryLinkCount
	               +"; Out-boundary links :: "
	               +totalExternalCount
	               +";");

      // create the blob locator for the periodic data
      sql =          "INSERT INTO "+userTableNameSafe
      +" (partition_id, sampling_id, blob) "
      + " VALUES "
      + " (?, ?, EMPTY_BLOB())";

      statement = connection.prepareStatement(sql);

      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);

      // The insert follows the six counts, so a failure in any count query leaves no row behind.
      int update = statement.executeUpdate();

      log.debug( update+" row(s) updated in the user data table "+userTableNameSafe );

      // close the statement
      statement.close();

      int totalLinkCount = totalInternalCount+totalInBoundaryLinkCount+totalExternalCount;
      // Returns only when all six groups are empty, committing the row that holds an empty blob.
      if (totalLinkCount==0 ){
    	  logInfoMessage("No links in Partition "+partitionId);
    	  connection.commit();
    	  return;
      }
      
      // get the blob locator for the row
      sql =   "SELECT blob "
    	         + "FROM   "+userTableNameSafe+" "
    	         + "WHERE  partition_id = ? AND "
    	         + "       sampling_id = ? "
    	         + "FOR UPDATE";

      // prepare the statement to get the output stream
      PreparedStatement ps = connection.prepareStatement(sql);

      ps.setInt(1,partitionId);
      ps.setInt(2,samplingId);

      // execute the statement
      ResultSet rs = ps.executeQuery();

      // get the result set
      rs.next();

      // get the blob object
      Blob blob = rs.getBlob(1);

      // close the statement
      ps.close();

      // get the output stream
      OutputStream outStream = blob.setBinaryStream(1);
      DataOutputStream dos = new DataOutputStream(outStream);

      // write the header: version, partition id, number of series and links
      String version = trafficDataVersion;
      dos.writeInt(version.length());
      dos.writeChars(version);


      dos.writeInt(partitionId);
      dos.writeInt(numberOfSeries);

      // The header count is the sum of all six groups, and the six passes below must produce
      // exactly that many link records.
      dos.writeInt(totalLinkCount);

      logInfoMessage("***Writing user data information for Links for partition "+partitionId+"***");

      long startTime = System.currentTimeMillis();

      String speedColumnStr = "";
      for (int i=1; i<=numberOfSeries; i++){
      	speedColumnStr+="ls.speed_series_"+i;
      	if (i<numberOfSeries)
      	  speedColumnStr+=",";
      }

      sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
      		          + speedColumnStr
                      + " FROM "+networkTableNameSafe+" ls "
                      + " WHERE ls.snode_pid = ls.enode_pid AND "
                      + " ls.snode_pid=? AND ls.sampling_id=? ";

      // Uses the internal filter of count 1, so this pass writes exactly internalLinkCount records
      // if the data has not changed since the count.
      statement = connection.prepareStatement(sql);

      // loop through the links and get the days speed level information
      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);
    
      resultSet = statement.executeQuery();
      int linkCount=1;
          
      boolean SPW_null = false;
      boolean SPWEND_null = false;
      logInfoMessage("INTERNAL LINKS");
      while (resultSet.next())
      {
      	// Get the link id and the weekday/weekend speeds
      	long linkId = resultSet.getLong(1);
      	currLinkId = linkId;
      	// getShort yields 0 for NULL, so wasNull right after each read records whether that speed
      	// is missing. The flags are set anew for every link.
      	short SPW = resultSet.getShort(2);
      	SPW_null = resultSet.wasNull();
      	short SPWEND = resultSet.getShort(3);
      	SPWEND_null = resultSet.wasNull();
      	
      	boolean onlyNulls = SPW_null || SPWEND_null;

      	// Write a linkid
      	dos.writeLong(linkId);
      	linkCount+=1;

      	// write the link data for the link
        for (short i=4; i<=(3+numberOfSeries); i++){
 	    	// day of week for the given series
 	    	short dayOfWeek = (short)(i-3);
 	    	// write the series id
 	    	dos.writeShort(dayOfWeek);
 	    	short   historicSpeed = 0;
 	    	// Series 2 to 6 take SPW and series 1 and 7 take SPWEND, matching the Sunday-first
 	    	// column order of the boundary passes.
 	    	if (dayOfWeek>1 && dayOfWeek<7){
 	    		// Monday to Friday use the weekday speed
 	    		if (!SPW_null){
 	    			historicSpeed = SPW;
 	    		}
 	    	}
 	    	else{
 	    		if (!SPWEND_null){
 	    			historicSpeed = SPWEND;
 	    		}
 	    	}
         	Array sequence = (Array) resultSet.getObject(i);
 	    	if (sequence!=null)
 			{
 	    		// write a 1 as at least one element is present
 	    		dos.writeInt(1);
 	    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
 	    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
 	    		// With onlyNulls, element 1 seeds the historic speed, so the array needs at least
 	    		// two elements in that case.
 	    		if (onlyNulls && decSpeedSeries[1]!=null){
 	    			historicSpeed = decSpeedSeries[1].shortValue();
 	    		}
 	    		// for each speed in the series
 	    		for (int j=0; j<decSpeedSeries.length; j++){
 	    			if (decSpeedSeries[j]!=null){
 	    				// Each value is written as it comes. With onlyNulls, the odd positions
 	    				// also feed a running maximum, so [5, 22, 7, 40] ends with 40 as the
 	    				// historic speed.
 	    				short shortSpeed = decSpeedSeries[j].shortValue();
 	    				dos.writeShort(shortSpeed);
 	    				// without weekday/weekend speeds keep the highest value at an odd position
 	    				if (shortSpeed>historicSpeed && j%2==1 && onlyNulls){
 	    					historicSpeed = shortSpeed;
 	    				}
 	    			}
 	    		}//for

 	    		// Each non-NULL series ends with a 0 short, the historic speed and the -999
 	    		// marker.
 	    		dos.writeShort(0);
 	    		dos.writeShort(historicSpeed);
 	    	}//if not null sequence
 	    	else{
 	    		// write a 0 if no element
 	    		dos.writeInt(0);
 	    		// Flag 0 marks a NULL array, but the pair is still written, so the weekday or
 	    		// weekend speed is kept for that day.
 	    		dos.writeShort(0);
 	    		dos.writeShort(historicSpeed);
 	    	}//else null sequence

 	    	// end of series marker
 	    	dos.writeShort(-999);
        }

      	// Process each link - END
      }/////////////////End iterate through links

      dos.flush();
      statement.close();
      resultSet.close();
          
      //Handle boundary links
      sql =             "SELECT ls.link_id, ls.sunday_speed,"
      		                              + " ls.monday_speed, "
                                            + " ls.tuesday_speed, ls.wednesday_speed, "
      		                              +	" ls.thursday_speed, ls.friday_speed, ls.saturday_speed"
      		 		             + " FROM "+boundaryTableNameSafe+" ls  "
                           + " WHERE ls.snode_pid = ls.enode_pid AND "
      		 		             + " ls.snode_pid=? AND ls.sampling_id=? ";

       // Boundary internal links match count 2 and are written right after the link-table internal
       // links.
       statement = connection.prepareStatement(sql);

       // loop through the links and get the days speed level information
       statement.setInt(1,partitionId);
       statement.setInt(2,samplingId);
       resultSet = statement.executeQuery();
       
       linkCount = 1;
       while (resultSet.next()) { 
    	   long linkId = resultSet.getLong(1);
           currLinkId = linkId;
           dos.writeLong(linkId);

	    	   for (short i=1; i<=numberOfSeries; i++){
	    	    	short dayOfWeek = i;
	    	    	// Reads sunday_speed (column 2) for series 1 through saturday_speed (column 8)
	    	    	// for series 7, so numberOfSeries must not exceed 7.
	    	    	short historicSpeed = resultSet.getShort(i+1);
	    	    	// write the series id
	    	    	dos.writeShort(dayOfWeek);
	    	    	
	    	    	// one instance holding only the historic speed
		    	    dos.writeInt(1);
	    	    	// Fixed 12-byte day record: series id, flag 1, a 0 short, the speed and -999.
	    	    	dos.writeShort(0);
	    	    	dos.writeShort(historicSpeed);
	    	    	dos.writeShort(-999);
	    	   }
	    	   linkCount++;
       }
       dos.flush();
       statement.close();
       resultSet.close();
       long endTime = System.currentTimeMillis();
       // Covers both internal passes, in whole seconds.
       logInfoMessage("Time taken (Internal Links): "+Long.toString((endTime-startTime)/1000)+"  sec.");
       
       //Out boundary starts
       long startTime3 = System.currentTimeMillis();
       logInfoMessage("OUT BOUNDARY LINKS");
       // Outgoing link-table links, using the filter of count 3. Records use the same layout as
       // the internal pass.
       sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
		                              + speedColumnStr
		                              + " FROM "+networkTableNameSafe+" ls "
		                              + " WHERE ls.snode_pid <> ls.enode_pid AND "
		                              + " ls.snode_pid=? AND ls.sampling_id=? ";
		   
	   statement = connection.prepareStatement(sql);
	   // loop through the links and get the days speed level information
	   statement.setInt(1,partitionId);
	   statement.setInt(2,samplingId);
	      
	   resultSet = statement.executeQuery();
	   
	   linkCount = 1;
	   while (resultSet.next())
	   {
		 // Get the link id and the weekday/weekend speeds
		 long linkId = resultSet.getLong(1);
		 currLinkId = linkId;
		    // The flags are recomputed for each outgoing link, so a NULL seen on an internal link
		    // does not carry over.
		    short SPW = resultSet.getShort(2);
		    SPW_null = resultSet.wasNull();
		    short SPWEND = resultSet.getShort(3);
		    SPWEND_null = resultSet.wasNull();
		    
		    boolean onlyNulls = SPW_null || SPWEND_null;

		    // Write a linkid
		    dos.writeLong(linkId);
		    linkCount+=1;

		    // write the link data for the link
		    for (short i=4; i<=(3+numberOfSeries); i++){
		    	// day of week for the given series
		    	short dayOfWeek = (short)(i-3);
		    	// write the series id
		    	dos.writeShort(dayOfWeek);
		    	short   historicSpeed = 0;
		    	if (dayOfWeek>1 && dayOfWeek<7){
		    		// Monday to Friday use the weekday speed
		    		if (!SPW_null){
		    			historicSpeed = SPW;
		    		}
		    	}
		    	else{
		    		if (!SPWEND_null){
		    			historicSpeed = SPWEND;
		    		}
		    	}

		    	Array sequence = (Array) resultSet.getObject(i);
		    	if (sequence!=null)
				{
		    		// write a 1 as at least one element is present
		    		dos.writeInt(1);
		    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
		    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
		    		// Same seeding rule as the internal pass: element 1 starts the running maximum
		    		// when either day speed is NULL.
		    		if (onlyNulls && decSpeedSeries[1]!=null){
		    			historicSpeed = decSpeedSeries[1].shortValue();
		    		}
		    		// for each speed in the series
		    		for (int j=0; j<decSpeedSeries.length; j++){
		    			if (decSpeedSeries[j]!=null){
		    				short shortSpeed = decSpeedSeries[j].shortValue();
		    				dos.writeShort(shortSpeed);
		    				// Only odd positions above the current value replace it, and only when
		    				// onlyNulls is set; otherwise the column value stays.
		    				if (shortSpeed>historicSpeed && j%2==1 && onlyNulls){
		    					historicSpeed = shortSpeed;
		    				}
		    			}
		    		}//for

		    		// Same closing pair as the internal pass: a 0 short, then the historic speed.
		    		dos.writeShort(0);
		    		dos.writeShort(historicSpeed);
		    	}//if not null sequence
		    	else{
		    		// write a 0 if no element
		    		dos.writeInt(0);
		    		dos.writeShort(0);
    				dos.writeShort(historicSpeed);
		    	}//else null sequence

		    	// end of series marker
		    	dos.writeShort(-999);
		    }
	 		    
		}/////////////////End iterate through links
	   
	   dos.flush();
	   
	   statement.close();
	   resultSet.close();
	   
	   //Handle out boundary links of the boundary table
	   sql =             "SELECT ls.link_id, ls.sunday_speed,"
	                              + " ls.monday_speed, "
                                   + " ls.tuesday_speed, ls.wednesday_speed, "
	                              +	" ls.thursday_speed, ls.friday_speed, ls.saturday_speed"
	 		             + " FROM "+boundaryTableNameSafe+" ls  "
                           + " WHERE ls.snode_pid <> ls.enode_pid AND "
	 		             + " ls.snode_pid=? AND ls.sampling_id=? ";

 	   // Outgoing boundary links, using the filter of count 4.
 	   statement = connection.prepareStatement(sql);

 	   statement.setInt(1,partitionId);
 	   statement.setInt(2,samplingId);
 	   resultSet = statement.executeQuery();
 	   
 	   linkCount = 1;
 	   while (resultSet.next()) { 
 		   long linkId = resultSet.getLong(1);
           currLinkId = linkId;
            dos.writeLong(linkId);

 	    	   for (short i=1; i<=numberOfSeries; i++){
 	    	    	short dayOfWeek = i;
 	    	    	// NULL day speeds are written as 0 through getShort.
 	    	    	short historicSpeed = resultSet.getShort(i+1);
 	    	    	// write the series id
 	    	    	dos.writeShort(dayOfWeek);
 	    	    	
 	    	    	// one instance holding only the historic speed
 		    	    dos.writeInt(1);
 	    	    	dos.writeShort(0);
 	    	    	dos.writeShort(historicSpeed);
 	    	    	dos.writeShort(-999);
 	    	   }
 	    	   linkCount++;
 	   }
 	   
 	   dos.flush();
 	   statement.close();
 	   resultSet.close();
 	   long endTime3 = System.currentTimeMillis();
 	   // Time for both outgoing passes, in whole seconds.
 	   logInfoMessage("Time taken (Out Boundary Links): "+Long.toString((endTime3-startTime3)/1000)+"  sec.");

 	   //In boundary starts
 	   long startTime4 = System.currentTimeMillis();
 	   logInfoMessage("IN BOUNDARY LINKS");
 	   // Incoming link-table links, using the filter of count 5 (end node in this partition, start
 	   // node elsewhere).
 	   sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
       		                  + speedColumnStr
       		                  + " FROM "+networkTableNameSafe+" ls "
	                          + " WHERE ls.snode_pid <> ls.enode_pid AND "
	                          + " ls.enode_pid=? AND ls.sampling_id=? ";

	   statement = connection.prepareStatement(sql);
	   statement.setInt(1,partitionId);
	   statement.setInt(2,samplingId);

	   resultSet = statement.executeQuery();

	   linkCount = 1;
	   while (resultSet.next())
	   {
		 // Get the link id and the weekday/weekend speeds
		 long linkId = resultSet.getLong(1);
		 currLinkId = linkId;
		    short SPW = resultSet.getShort(2);
		    SPW_null = resultSet.wasNull();
		    short SPWEND = resultSet.getShort(3);
		    SPWEND_null = resultSet.wasNull();
		    
		    boolean onlyNulls = SPW_null || SPWEND_null;

		    // Write a linkid
		    dos.writeLong(linkId);
		    linkCount+=1;

		    // write the link data for the link
		    for (short i=4; i<=(3+numberOfSeries); i++){
		    	// day of week for the given series
		    	short dayOfWeek = (short)(i-3);
		    	// Here the historic speed is chosen before the series id is written; the bytes
		    	// still come out in the same order as in the other passes.
		    	short   historicSpeed = 0;
		    	if (dayOfWeek>1 && dayOfWeek<7){
		    		// Monday to Friday use the weekday speed
		    		if (!SPW_null){
		    			historicSpeed = SPW;
		    		}
		    	}
		    	else{
		    		if (!SPWEND_null){
		    			historicSpeed = SPWEND;
		    		}
		    	}
		    	// write the series id
		    	dos.writeShort(dayOfWeek);

		    	Array sequence = (Array) resultSet.getObject(i);
		    	if (sequence!=null)
				{
		    		// write a 1 as at least one element is present
		    		dos.writeInt(1);
		    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
		    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
		    		// Same element-1 seeding as the other link-table passes, with the same need
		    		// for at least two elements when onlyNulls is set.
		    		if (onlyNulls && decSpeedSeries[1]!=null){
		    			historicSpeed = decSpeedSeries[1].shortValue();
		    		}
		    		// for each speed in the series
		    		for (int j=0; j<decSpeedSeries.length; j++){
		    			if (decSpeedSeries[j]!=null){
		    				short shortSpeed = decSpeedSeries[j].shortValue();
		    				dos.writeShort(shortSpeed);
		    				if (shortSpeed>historicSpeed && j%2==1 && onlyNulls){
		    					historicSpeed = shortSpeed;
		    				}
		    			}
		    		}//for

		    		// Incoming records end like the other link-table records: a 0 short, the
		    		// historic speed and -999.
		    		dos.writeShort(0);
		    		dos.writeShort(historicSpeed);
		    	}//if not null sequence
		    	else{
		    		// write a 0 if no element
		    		dos.writeInt(0);
		    		dos.writeShort(0);
    				dos.writeShort(historicSpeed);
		    	}//else null sequence

		    	// end of series marker
		    	dos.writeShort(-999);
		    }
	 		    
		}/////////////////End iterate through links

	   dos.flush();
	   statement.close();
	   resultSet.close();

	   //Handle in boundary links of the boundary table
	   sql =             "SELECT ls.link_id, ls.sunday_speed,"
	                              + " ls.monday_speed, "
                                   + " ls.tuesday_speed, ls.wednesday_speed, "
	                              +	" ls.thursday_speed, ls.friday_speed, ls.saturday_speed"
	 		             + " FROM "+boundaryTableNameSafe+" ls  "
                           + " WHERE ls.snode_pid <> ls.enode_pid AND "
	 		             + " ls.enode_pid=? AND ls.sampling_id=? ";

 	   // Incoming boundary links, using the filter of count 6; this is the last group written into
 	   // the blob.
 	   statement = connection.prepareStatement(sql);

 	   statement.setInt(1,partitionId);
 	   statement.setInt(2,samplingId);
 	   resultSet = statement.executeQuery();
 	   
 	   linkCount = 1;
 	   while (resultSet.next()) { 
 		   long linkId = resultSet.getLong(1);
           currLinkId = linkId;
            dos.writeLong(linkId);

 	    	   for (short i=1; i<=numberOfSeries; i++){
 	    	    	short dayOfWeek = i;
 	    	    	// Column i + 1 again maps series 1 to Sunday through series 7 to Saturday.
 	    	    	short historicSpeed = resultSet.getShort(i+1);
 	    	    	// write the series id
 	    	    	dos.writeShort(dayOfWeek);
 	    	    	
 	    	    	// one instance holding only the historic speed
 		    	    dos.writeInt(1);
 	    	    	dos.writeShort(0);
 	    	    	dos.writeShort(historicSpeed);
 	    	    	dos.writeShort(-999);
 	    	   }
 	    	   linkCount++;
 	   }
 	   
 	   dos.flush();
 	   statement.close();
 	   resultSet.close();
 	   long endTime4 = System.currentTimeMillis();
 	   logInfoMessage("Time taken (In Boundary Links): "+Long.toString((endTime4-startTime4)/1000)+"  sec.");

 	   // The blob stream is closed only after all six passes, so the whole record sequence is in
 	   // the blob before the commit.
 	   outStream.close();
 	   rs.close();
 	   ps.close();
 	   
 	   // Commits the row and blob for this partition. Each partition is committed on its own, so a
 	   // later failure does not undo earlier partitions.
 	   connection.commit();
	  }catch(Exception e){
		   e.printStackTrace();
		   logErrorMessage("User Data Generation failed for partition "+partitionId+ "; Check Link "
				           +currLinkId );
		   // Never reached with a message, because the call above has already thrown an Error.
		   logErrorMessage(e);
	  }	   
	  finally{
		   try{
			   logFile.close();
		   }catch( Exception e ){ e.printStackTrace(); }
	   }

  }

  /**
   * Writes the blob of one partition from the link table alone: internal, outgoing and incoming
   * links, each with its raw series arrays and no historic-speed pair. This is the per-partition
   * writer used by the all-partition method that takes no boundary table. The header count is the
   * sum of the three link-table counts.
   */
  public void writeTemporalUserData(	Connection  connection,
		  String      fileName,

		  String      userTableName,

		  String      networkTableName,

		  int         numberOfSeries,

		  int            samplingId,

		  int         partitionId,

		  float       seriesIncrement,

		  String      trafficDataVersion)
  {

	  String userTableNameSafe = null;
	  String networkTableNameSafe = null;
	  int internalLinkCount =0;
	  int externalLinkCount =0;
	  int inBoundaryLinkCount=0;
	  
	  long currLinkId = 0;
	  try{
      userTableNameSafe = Util.checkSQLName( userTableName, 128 );
      networkTableNameSafe = Util.checkSQLName( networkTableName, 128 );

      // Only sizes the scratch arrays built inside the loops.
      int         uncompressedTimeIntervalSum = endTimeIndex-startTimeIndex+1;

      if (logFile != null) logFile.close();
      logFile = new FileWriter(fileName,true);

      connection.setAutoCommit(false );
      
      String sql;
      PreparedStatement statement; 
      ResultSet resultSet;
		   
      // Internal links of the partition, counted with the same filter as the first data pass.
      sql =             "SELECT count(ls.link_id) "
      		                + " FROM "+networkTableNameSafe+" ls "
      		                + " WHERE ls.snode_pid = ls.enode_pid AND "
      		                + " ls.snode_pid=? AND ls.sampling_id=? ";
      
      statement = connection.prepareStatement(sql);
      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);

      resultSet = statement.executeQuery();
      resultSet.next();
      
      internalLinkCount = resultSet.getInt(1);
          
      // close the statement
      statement.close();
      resultSet.close();
            
      // Outgoing links, counted with the filter of the second data pass.
      sql =             "SELECT count(ls.link_id) "
		                              + " FROM "+networkTableNameSafe+" ls "
		                              + " WHERE ls.snode_pid <> ls.enode_pid AND "
		                              + " ls.snode_pid=? AND ls.sampling_id=? ";
		   statement = connection.prepareStatement(sql);
		   statement.setInt(1,partitionId);
		   statement.setInt(2,samplingId);
		      
		   resultSet = statement.executeQuery();
		   resultSet.next();
		   externalLinkCount = resultSet.getInt(1);
		      
		   // close the statement
	       statement.close();
		   resultSet.close();
		   
	   // Taken before the incoming count, so the final timing line covers the last count, the
	   // insert, the header and all three passes.
	   long startTime = System.currentTimeMillis();
	    
	   sql =              "SELECT count(ls.link_id) "
		                              + " FROM "+networkTableNameSafe+" ls "
		                              + " WHERE ls.snode_pid <> ls.enode_pid AND "
		                              + " ls.enode_pid=? AND ls.sampling_id=? ";
	   
	   statement = connection.prepareStatement(sql);
	   statement.setInt(1,partitionId);
	   statement.setInt(2,samplingId);
	      
	   resultSet = statement.executeQuery();
	   resultSet.next();
	   inBoundaryLinkCount = resultSet.getInt(1);
	      
	   // close the statement
       statement.close();
	   resultSet.close();
	      
      // With only one table, each total equals its single count.
      int totalInternalCount  = internalLinkCount;
      int totalExternalCount  = externalLinkCount;
      int totalInBoundaryLinkCount = inBoundaryLinkCount;
      
      // An empty internal group is only noted; the blob is still written when the other groups
      // have links.
      if (totalInternalCount==0){
    	   logInfoMessage("No internal links in partition "+partitionId);
      }
      logInfoMessage("Partition ID : "+partitionId
	               +"; Internal links :: "	          
	               + totalInternalCount
	               + "; In-boundary Links :: "
	               +totalInBoundaryLinkCount
	               +"; Out-boundary links :: "
	               +totalExternalCount
	               +";");

      // create the blob locator for the periodic data
      sql =          "INSERT INTO "+userTableNameSafe
      +" (partition_id, sampling_id, blob) "
      + " VALUES "
      + " (?, ?, EMPTY_BLOB())";

      statement = connection.prepareStatement(sql);

      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);

      int update = statement.executeUpdate();

      log.debug( update+" row(s) updated in the user data table "+userTableNameSafe );

      // close the statement
      statement.close();

      // For example, 300 internal, 40 incoming and 45 outgoing links give 385 in the header.
      int totalLinkCount = totalInternalCount+totalInBoundaryLinkCount+totalExternalCount;
      // With no links in any group, the row inserted above is committed with an empty blob and the
      // method returns.
      if (totalLinkCount==0 ){
    	  logInfoMessage("No links in Partition "+partitionId);
    	  connection.commit();
    	  return;
      }
      
      // get the blob locator for the row
      sql =   "SELECT blob "
    	         + "FROM   "+userTableNameSafe+" "
    	         + "WHERE  partition_id = ? AND "
    	         + "       sampling_id = ? "
    	         + "FOR UPDATE";

      // prepare the statement to get the output stream
      PreparedStatement ps = connection.prepareStatement(sql);

      ps.setInt(1,partitionId);
      ps.setInt(2,samplingId);

      // execute the statement
      ResultSet rs = ps.executeQuery();

      // get the result set
      rs.next();
      
      // get the blob object
      Blob blob = rs.getBlob(1);

      // close the statement
      ps.close();

      // get the output stream
      OutputStream outStream = blob.setBinaryStream(1);
      DataOutputStream dos = new DataOutputStream(outStream);

      // write the header: version, partition id, number of series and links
      String version = trafficDataVersion;
      dos.writeInt(version.length());
      dos.writeChars(version);


      dos.writeInt(partitionId);
      dos.writeInt(numberOfSeries);

      dos.writeInt(totalLinkCount);

      logInfoMessage("***Writing user data information for Links for partition "+partitionId+"***");
      
      long startTime1 = System.currentTimeMillis();

      String speedColumnStr = "";
      for (int i=1; i<=numberOfSeries; i++){
      	speedColumnStr+="ls.speed_series_"+i;
      	if (i<numberOfSeries)
      	  speedColumnStr+=",";
      }

      sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
      		          + speedColumnStr
                      + " FROM "+networkTableNameSafe+" ls "
                      + " WHERE ls.snode_pid = ls.enode_pid AND "
                      + " ls.snode_pid=? AND ls.sampling_id=? ";

      statement = connection.prepareStatement(sql);

      // loop through the links and get the days speed level information
      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);
    
      resultSet = statement.executeQuery();
      int linkCount=1;
          
      boolean SPW_null = false;
      boolean SPWEND_null = false;
      logInfoMessage("INTERNAL LINKS");
      while (resultSet.next())
      {
      	// Get the link id
      	long linkId = resultSet.getLong(1);
      	currLinkId = linkId;
      	// The values are discarded; only wasNull is consulted, and the flags, once true, stay true
      	// for the rest of the call.
      	resultSet.getShort(2);
      	if (resultSet.wasNull()) SPW_null = true;
      	resultSet.getShort(3);
      	if (resultSet.wasNull()) SPWEND_null = true;

      	// Write a linkid
      	dos.writeLong(linkId);
      	linkCount+=1;

      	// write the link data for the link
        for (short i=4; i<=(3+numberOfSeries); i++){
        	// Series numbering is 1-based, with result index i = seriesNumber + 3.
        	short seriesNumber = (short)(i-3);
        	dos.writeShort(seriesNumber);
        	Array sequence = (Array) resultSet.getObject(i);
        	// Non-NULL arrays write flag 1 and their non-NULL values. NULL arrays write nothing
        	// more, so that record is just the series number and the -999 marker.
        	if (sequence!=null)
        	{
        		// write a 1 as at least one element is present
        		dos.writeInt(1);
        		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
        		short shortSeries[] = new short[uncompressedTimeIntervalSum];

        		// for each speed in the series
        		for (int j=0; j<decSpeedSeries.length; j++){
        			if (decSpeedSeries[j]!=null){
        				// Values become shorts by dropping the fraction, so 33.9 is written as 33.
        				dos.writeShort(decSpeedSeries[j].shortValue());
        			}
        		}//for
       	}
            
       	// end of series marker
       	dos.writeShort(-999);
      } //speed series

      	// Process each link - END
      }/////////////////End iterate through links

      dos.flush();
      statement.close();
      resultSet.close();
      long endTime2 = System.currentTimeMillis();
      // Time for the internal pass, in whole seconds.
      logInfoMessage("Time taken (Internal Links): "+Long.toString((endTime2-startTime1)/1000)+"  sec.");

      //Handle OUT boundary links
      long startTime3 = System.currentTimeMillis();
      logInfoMessage("OUT BOUNDARY LINKS");
      // Outgoing links are written with the same raw layout as the internal ones, in the order the
      // query returns them.
      sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
		                              + speedColumnStr
		                              + " FROM "+networkTableNameSafe+" ls "
		                              + " WHERE ls.snode_pid <> ls.enode_pid AND "
		                              + " ls.snode_pid=? AND ls.sampling_id=? ";
		   
     statement = connection.prepareStatement(sql);
     statement.setInt(1,partitionId);
     statement.setInt(2,samplingId);

     resultSet = statement.executeQuery();
	   
	   linkCount = 1;
	   while (resultSet.next())
	   {
		   long linkId = resultSet.getLong(1);
		   currLinkId = linkId;
		    resultSet.getShort(2);
		    if (resultSet.wasNull()) SPW_null = true;
		    resultSet.getShort(3);
		    if (resultSet.wasNull()) SPWEND_null = true;
		    // Write a linkid
		    dos.writeLong(linkId);
		    // Progress is not logged in this pass; the counter is only incremented.
		    linkCount+=1;

		    // write the link data for the link
		    for (short i=4; i<=(3+numberOfSeries); i++){
		    	// day of week for the given series
		    	short dayOfWeek = (short)(i-3);
		    	// write the series id
		    	dos.writeShort(dayOfWeek);

		    	Array sequence = (Array) resultSet.getObject(i);
		    	// A NULL array again writes only the series id and the marker, with no flag.
		    	if (sequence!=null)
				{
		    		// write a 1 as at least one element is present
		    		dos.writeInt(1);
		    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
		    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
		    		// for each speed in the series
		    		for (int j=0; j<decSpeedSeries.length; j++){
		    			if (decSpeedSeries[j]!=null){
		    				dos.writeShort(decSpeedSeries[j].shortValue());
		    			}
		    		}//for
		    	}//if not null sequence

		    	// end of series marker
		    	dos.writeShort(-999);
		    }
	 		    
		}/////////////////End iterate through links
	   
	   dos.flush();
	   
	   statement.close();
	   resultSet.close();
	   
	   long endTime3 = System.currentTimeMillis();
	   logInfoMessage("Time taken (Out Boundary Links): "+Long.toString((endTime3-startTime3)/1000)+"  sec.");

	   //Handle IN boundary links
	   long startTime4 = System.currentTimeMillis();
	   logInfoMessage("IN BOUNDARY LINKS");
	   // Incoming links come last, matching the order internal, outgoing, incoming that the header
	   // total assumes.
	   sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
       		                  + speedColumnStr
       		                  + " FROM "+networkTableNameSafe+" ls "
	                          + " WHERE ls.snode_pid <> ls.enode_pid AND "
	                          + " ls.enode_pid=? AND ls.sampling_id=? ";

	   statement = connection.prepareStatement(sql);
	   statement.setInt(1,partitionId);
	   statement.setInt(2,samplingId);

	   resultSet = statement.executeQuery();

	  linkCount = 1;
      while (resultSet.next())
  	   {
  		   long linkId = resultSet.getLong(1);
  		   currLinkId = linkId;
	    resultSet.getShort(2);
	    if (resultSet.wasNull()) SPW_null = true;
	    resultSet.getShort(3);
	    if (resultSet.wasNull()) SPWEND_null = true;
	    // Write a linkid
	    dos.writeLong(linkId);
	    linkCount+=1;

	    // write the link data for the link
	    for (short i=4; i<=(3+numberOfSeries); i++){
	    	// day of week for the given series
	    	short dayOfWeek = (short)(i-3);
	    	// write the series id
	    	dos.writeShort(dayOfWeek);

	    	Array sequence = (Array) resultSet.getObject(i);
	    	if (sequence!=null)
			{
	    		// write a 1 as at least one element is present
	    		dos.writeInt(1);
	    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
	    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
	    		// for each speed in the series
	    		for (int j=0; j<decSpeedSeries.length; j++){
	    			if (decSpeedSeries[j]!=null){
	    				// Same conversion as the earlier passes; NULL elements leave no entry.
	    				dos.writeShort(decSpeedSeries[j].shortValue());
	    			}
	    		}//for
	    	}//if not null sequence

	    	// end of series marker
	    	dos.writeShort(-999);
	    }
		    
	}/////////////////End iterate through links
  
     dos.flush();
     statement.close();
	   resultSet.close();
	   long endTime4 = System.currentTimeMillis();
 	   
	   logInfoMessage("Time taken (In Boundary Links): "+Long.toString((endTime4-startTime4)/1000)+"  sec.");
	   
	   // The stream is closed only after all three passes, then the commit makes the row and blob
	   // permanent together.
	   outStream.close();
	   rs.close();
 	   ps.close();
	   connection.commit();

 	   long endTime5 = System.currentTimeMillis();
 	   
 	   // Total time from before the incoming count to after the commit, in whole seconds.
 	   logInfoMessage("Time taken : "+Long.toString((endTime5-startTime)/1000)+"  sec.");
 	   
	  }catch(Exception e){
		   e.printStackTrace();
		   logErrorMessage("User Data Generation failed for partition "+partitionId+ "; Check Link "
				           +currLinkId );
		   logErrorMessage(e);
	  }	   
	  finally{
		   try{
			   logFile.close();
		   }catch( Exception e ){ e.printStackTrace(); }
	   }

  }

  /**
   * Per-partition writer used by the FromBlob all-partition path. Like the six-group writer, it
   * counts internal, outgoing and incoming links in both the link table and the boundary table,
   * writes their sum, and then writes the six groups in the same order. Link-table records carry
   * only raw series values, with no historic-speed pair and no flag for NULL arrays.
   * Boundary-table records carry the one-instance day records.
   */
  public void writeTemporalUserDataFromBlob(	Connection  connection,
		  String      fileName,

		  String      userTableName,

		  String      networkTableName,

		  String      boundaryTableName,

		  int         numberOfSeries,

		  int            samplingId,

		  int         partitionId,

		  float       seriesIncrement,

		  String      trafficDataVersion)
  {

	  String userTableNameSafe = null;
	  String networkTableNameSafe = null;
	  int internalLinkCount =0;
	  int boundaryInternalLinkCount =0;
	  int externalLinkCount =0;
	  int boundaryExternalLinkCount =0;
	  int inBoundaryLinkCount=0;
	  int boundaryInBoundaryLinkCount=0;
	  
	  String boundaryTableNameSafe = null;
	  
	  long currLinkId = 0;
	  try{
      userTableNameSafe = Util.checkSQLName( userTableName, 128 );
      networkTableNameSafe = Util.checkSQLName( networkTableName, 128 );
      boundaryTableNameSafe = Util.checkSQLName( boundaryTableName, 128 );

      // Only sizes scratch arrays; the number of values written per series comes from the array
      // length.
      int         uncompressedTimeIntervalSum = endTimeIndex-startTimeIndex+1;

      if (logFile != null) logFile.close();
      logFile = new FileWriter(fileName,true);

      connection.setAutoCommit(false );
      
      // Taken before the six counts, so the final timing line covers the whole call.
      long startTime = System.currentTimeMillis();
      String sql;
      PreparedStatement statement; 
      ResultSet resultSet;
		   
      //1) Internal links of the partition in the link table
      sql =             "SELECT count(ls.link_id) "
      		                + " FROM "+networkTableNameSafe+" ls "
      		                + " WHERE ls.snode_pid = ls.enode_pid AND "
      		                + " ls.snode_pid=? AND ls.sampling_id=? ";
      
      // Count 1: link-table internal links of the partition.
      statement = connection.prepareStatement(sql);
      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);

      resultSet = statement.executeQuery();
      resultSet.next();
      
      internalLinkCount = resultSet.getInt(1);
          
      // close the statement
      statement.close();
      resultSet.close();

      //2) Internal links of the partition in the boundary table
      sql =             "SELECT count(ls.link_id) "
      		                + " FROM "+boundaryTableNameSafe+" ls "
      		                + " WHERE ls.snode_pid = ls.enode_pid AND "
      		                + " ls.snode_pid=? AND ls.sampling_id=? ";
      
      // Count 2: boundary-table internal links.
      statement = connection.prepareStatement(sql);
      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);

      resultSet = statement.executeQuery();
      resultSet.next();
      
      boundaryInternalLinkCount = resultSet.getInt(1);
          
      statement.close();
      resultSet.close();
	   
      //3) Links out of the partition in the link table
     sql =              "SELECT count(ls.link_id) "
		                              + " FROM "+networkTableNameSafe+" ls "
		                              + " WHERE ls.snode_pid <> ls.enode_pid AND "
		                              + " ls.snode_pid=? AND ls.sampling_id=? ";
	   
	   // Count 3: link-table links that leave the partition.
	   statement = connection.prepareStatement(sql);
	   statement.setInt(1,partitionId);
	   statement.setInt(2,samplingId);
	      
	   resultSet = statement.executeQuery();
	   resultSet.next();
	   externalLinkCount = resultSet.getInt(1);
	      
	   // close the statement
       statement.close();
	   resultSet.close();

      //4) Links out of the partition in the boundary table
     sql =              "SELECT count(ls.link_id) "
		                              + " FROM "+boundaryTableNameSafe+" ls "
		                              + " WHERE ls.snode_pid <> ls.enode_pid AND "
		                              + " ls.snode_pid=? AND ls.sampling_id=? ";
	   
	   // Count 4: boundary-table links that leave the partition.
	   statement = connection.prepareStatement(sql);
	   statement.setInt(1,partitionId);
	   statement.setInt(2,samplingId);
	      
	   resultSet = statement.executeQuery();
	   resultSet.next();
	   boundaryExternalLinkCount = resultSet.getInt(1);
	      
       statement.close();
	   resultSet.close();
	    
      //5) Links into the partition in the link table
	   sql =              "SELECT count(ls.link_id) "
		                              + " FROM "+networkTableNameSafe+" ls "
		                              + " WHERE ls.snode_pid <> ls.enode_pid AND "
		                              + " ls.enode_pid=? AND ls.sampling_id=? ";
	   
	   // Count 5: link-table links that enter the partition.
	   statement = connection.prepareStatement(sql);
	   statement.setInt(1,partitionId);
	   statement.setInt(2,samplingId);
	      
	   resultSet = statement.executeQuery();
	   resultSet.next();
	   inBoundaryLinkCount = resultSet.getInt(1);
	      
	   // close the statement
       statement.close();
	   resultSet.close();

      //6) Links into the partition in the boundary table
	   sql =              "SELECT count(ls.link_id) "
		                              + " FROM "+boundaryTableNameSafe+" ls "
		                              + " WHERE ls.snode_pid <> ls.enode_pid AND "
		                              + " ls.enode_pid=? AND ls.sampling_id=? ";
	   
	   // Count 6: boundary-table links that enter the partition.
	   statement = connection.prepareStatement(sql);
	   statement.setInt(1,partitionId);
	   statement.setInt(2,samplingId);
	      
	   resultSet = statement.executeQuery();
	   resultSet.next();
	   boundaryInBoundaryLinkCount = resultSet.getInt(1);
	      
       statement.close();
	   resultSet.close();
	      
      // Each total pairs a link-table count with its boundary-table count. These six counts must
      // match the six passes below, in both filter and table.
      int totalInternalCount  = internalLinkCount + boundaryInternalLinkCount;
      int totalExternalCount  = externalLinkCount + boundaryExternalLinkCount;
      int totalInBoundaryLinkCount = inBoundaryLinkCount + boundaryInBoundaryLinkCount;
      
      if (totalInternalCount==0){
    	   logInfoMessage("No internal links in partition "+partitionId);
      }
      logInfoMessage("Partition ID : "+partitionId
	               +"; Internal links :: "	          
	               + totalInternalCount
	               + "; In-boundary Links :: "
	               +totalInBoundaryLinkCount
	               +"; Out-boundary links :: "
	               +totalExternalCount
	               +";");

      // create the blob locator for the periodic data
      sql =          "INSERT INTO "+userTableNameSafe
      +" (partition_id, sampling_id, blob) "
      + " VALUES "
      + " (?, ?, EMPTY_BLOB())";

      statement = connection.prepareStatement(sql);

      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);

      int update = statement.executeUpdate();

      log.debug( update+" row(s) updated in the user data table "+userTableNameSafe );

      // close the statement
      statement.close();

      // For example, totals of 210, 30 and 28 give 268 link records in the header.
      int totalLinkCount = totalInternalCount+totalInBoundaryLinkCount+totalExternalCount;
      // When all six groups are empty, the empty-blob row is committed and the method returns.
      if (totalLinkCount==0 ){
    	  logInfoMessage("No links in Partition "+partitionId);
    	  connection.commit();
    	  return;
      }
      
      // get the blob locator for the row
      sql =   "SELECT blob "
    	         + "FROM   "+userTableNameSafe+" "
    	         + "WHERE  partition_id = ? AND "
    	         + "       sampling_id = ? "
    	         + "FOR UPDATE";

      // prepare the statement to get the output stream
      PreparedStatement ps = connection.prepareStatement(sql);

      ps.setInt(1,partitionId);
      ps.setInt(2,samplingId);

      // execute the statement
      ResultSet rs = ps.executeQuery();

      // get the result set
      rs.next();
      
      // get the blob object
      Blob blob = rs.getBlob(1);

      // close the statement
      ps.close();

      // get the output stream
      OutputStream outStream = blob.setBinaryStream(1);
      DataOutputStream dos = new DataOutputStream(outStream);

      // write the header: version, partition id, number of series and links
      String version = trafficDataVersion;
      dos.writeInt(version.length());
      dos.writeChars(version);


      dos.writeInt(partitionId);
      dos.writeInt(numberOfSeries);

      dos.writeInt(totalLinkCount);

      logInfoMessage("***Writing user data information for Links for partition "+partitionId+"***");
      
      long startTime1 = System.currentTimeMillis();

      String speedColumnStr = "";
      for (int i=1; i<=numberOfSeries; i++){
      	speedColumnStr+="ls.speed_series_"+i;
      	if (i<numberOfSeries)
      	  speedColumnStr+=",";
      }

      // First pass: link-table internal links, written with raw series values only.
      sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
      		          + speedColumnStr
                      + " FROM "+networkTableNameSafe+" ls "
                      + " WHERE ls.snode_pid = ls.enode_pid AND "
                      + " ls.snode_pid=? AND ls.sampling_id=? ";

      statement = connection.prepareStatement(sql);

      // loop through the links and get the days speed level information
      statement.setInt(1,partitionId);
      statement.setInt(2,samplingId);
    
      resultSet = statement.executeQuery();
      int linkCount=1;
          
      boolean SPW_null = false;
      boolean SPWEND_null = false;
      logInfoMessage("INTERNAL LINKS");
      while (resultSet.next())
      {
      	// Get the link id
      	long linkId = resultSet.getLong(1);
      	currLinkId = linkId;
      	// These reads feed only wasNull. The flags are never reset, so once any link has a NULL
      	// they stay true, but nothing writes them.
      	resultSet.getShort(2);
      	if (resultSet.wasNull()) SPW_null = true;
      	resultSet.getShort(3);
      	if (resultSet.wasNull()) SPWEND_null = true;

      	// Write a linkid
      	dos.writeLong(linkId);
      	linkCount+=1;

      	// write the link data for the link
        for (short i=4; i<=(3+numberOfSeries); i++){
        	short seriesNumber = (short)(i-3);
        	dos.writeShort(seriesNumber);
        	Array sequence = (Array) resultSet.getObject(i);
        	// A NULL array leaves only the series number and the -999 marker; a non-NULL one adds
        	// flag 1 and its non-NULL values.
        	if (sequence!=null)
        	{
        		// write a 1 as at least one element is present
        		dos.writeInt(1);
        		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
        		short shortSeries[] = new short[uncompressedTimeIntervalSum];

        		// for each speed in the series
        		for (int j=0; j<decSpeedSeries.length; j++){
        			if (decSpeedSeries[j]!=null){
        				dos.writeShort(decSpeedSeries[j].shortValue());
        			}
        		}//for
       	}
            
       	// end of series marker
       	dos.writeShort(-999);
      } //speed series

      	// Process each link - END
      }/////////////////End iterate through links

      dos.flush();
      statement.close();
      resultSet.close();

      //Handle internal links of the boundary table
      sql =             "SELECT ls.link_id, ls.sunday_speed,"
      		                              + " ls.monday_speed, "
                                            + " ls.tuesday_speed, ls.wednesday_speed, "
      		                              +	" ls.thursday_speed, ls.friday_speed, ls.saturday_speed"
      		 		             + " FROM "+boundaryTableNameSafe+" ls  "
                           + " WHERE ls.snode_pid = ls.enode_pid AND "
      		 		             + " ls.snode_pid=? AND ls.sampling_id=? ";

       // Second pass: boundary-table internal links, written as fixed day records.
       statement = connection.prepareStatement(sql);

       statement.setInt(1,partitionId);
       statement.setInt(2,samplingId);
       resultSet = statement.executeQuery();
       
       linkCount = 1;
       while (resultSet.next()) { 
    	   long linkId = resultSet.getLong(1);
           currLinkId = linkId;
           dos.writeLong(linkId);

	    	   for (short i=1; i<=numberOfSeries; i++){
	    	    	short dayOfWeek = i;
	    	    	// Maps series 1 to sunday_speed through series 7 to saturday_speed; a NULL
	    	    	// speed is written as 0.
	    	    	short historicSpeed = resultSet.getShort(i+1);
	    	    	// write the series id
	    	    	dos.writeShort(dayOfWeek);
	    	    	
	    	    	// one instance holding only the historic speed
		    	    dos.writeInt(1);
	    	    	// Day record layout: series id, flag 1, a 0 short, the speed and -999, 12
	    	    	// bytes in all.
	    	    	dos.writeShort(0);
	    	    	dos.writeShort(historicSpeed);
	    	    	dos.writeShort(-999);
	    	   }
	    	   linkCount++;
       }
       dos.flush();
       statement.close();
       resultSet.close();
      long endTime2 = System.currentTimeMillis();
      logInfoMessage("Time taken (Internal Links): "+Long.toString((endTime2-startTime1)/1000)+"  sec.");

      //Handle OUT boundary links
      long startTime3 = System.currentTimeMillis();
      logInfoMessage("OUT BOUNDARY LINKS");
      // Third pass: link-table outgoing links, in the raw layout.
      sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
		                              + speedColumnStr
		                              + " FROM "+networkTableNameSafe+" ls "
		                              + " WHERE ls.snode_pid <> ls.enode_pid AND "
		                              + " ls.snode_pid=? AND ls.sampling_id=? ";
		   
     statement = connection.prepareStatement(sql);
     statement.setInt(1,partitionId);
     statement.setInt(2,samplingId);

     resultSet = statement.executeQuery();
	   
	   linkCount = 1;
	   while (resultSet.next())
	   {
		   long linkId = resultSet.getLong(1);
		   currLinkId = linkId;
		    resultSet.getShort(2);
		    if (resultSet.wasNull()) SPW_null = true;
		    resultSet.getShort(3);
		    if (resultSet.wasNull()) SPWEND_null = true;
		    // Write a linkid
		    dos.writeLong(linkId);
		    linkCount+=1;

		    // write the link data for the link
		    for (short i=4; i<=(3+numberOfSeries); i++){
		    	// day of week for the given series
		    	short dayOfWeek = (short)(i-3);
		    	// write the series id
		    	dos.writeShort(dayOfWeek);

		    	Array sequence = (Array) resultSet.getObject(i);
		    	// Same raw layout as the internal pass; no historic-speed pair is written here.
		    	if (sequence!=null)
				{
		    		// write a 1 as at least one element is present
		    		dos.writeInt(1);
		    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
		    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
		    		// for each speed in the series
		    		for (int j=0; j<decSpeedSeries.length; j++){
		    			if (decSpeedSeries[j]!=null){
		    				dos.writeShort(decSpeedSeries[j].shortValue());
		    			}
		    		}//for
		    	}//if not null sequence

		    	// end of series marker
		    	dos.writeShort(-999);
		    }
	 		    
		}/////////////////End iterate through links
	   
	   dos.flush();
	   
	   statement.close();
	   resultSet.close();

	   //Handle out boundary links of the boundary table
	   sql =             "SELECT ls.link_id, ls.sunday_speed,"
	                              + " ls.monday_speed, "
                                   + " ls.tuesday_speed, ls.wednesday_speed, "
	                              +	" ls.thursday_speed, ls.friday_speed, ls.saturday_speed"
	 		             + " FROM "+boundaryTableNameSafe+" ls  "
                           + " WHERE ls.snode_pid <> ls.enode_pid AND "
	 		             + " ls.snode_pid=? AND ls.sampling_id=? ";

 	   // Fourth pass: boundary-table outgoing links.
 	   statement = connection.prepareStatement(sql);

 	   statement.setInt(1,partitionId);
 	   statement.setInt(2,samplingId);
 	   resultSet = statement.executeQuery();
 	   
 	   linkCount = 1;
 	   while (resultSet.next()) { 
 		   long linkId = resultSet.getLong(1);
           currLinkId = linkId;
            dos.writeLong(linkId);

 	    	   for (short i=1; i<=numberOfSeries; i++){
 	    	    	short dayOfWeek = i;
 	    	    	short historicSpeed = resultSet.getShort(i+1);
 	    	    	// write the series id
 	    	    	dos.writeShort(dayOfWeek);
 	    	    	
 	    	    	// one instance holding only the historic speed
 		    	    dos.writeInt(1);
 	    	    	dos.writeShort(0);
 	    	    	dos.writeShort(historicSpeed);
 	    	    	dos.writeShort(-999);
 	    	   }
 	    	   linkCount++;
 	   }
 	   
 	   dos.flush();
 	   statement.close();
 	   resultSet.close();
	   
	   long endTime3 = System.currentTimeMillis();
	   logInfoMessage("Time taken (Out Boundary Links): "+Long.toString((endTime3-startTime3)/1000)+"  sec.");

	   //Handle IN boundary links
	   long startTime4 = System.currentTimeMillis();
	   logInfoMessage("IN BOUNDARY LINKS");
	   // Fifth pass: link-table incoming links.
	   sql =             "SELECT ls.link_id,ls.spweekday,ls.spweekend,"
       		                  + speedColumnStr
       		                  + " FROM "+networkTableNameSafe+" ls "
	                          + " WHERE ls.snode_pid <> ls.enode_pid AND "
	                          + " ls.enode_pid=? AND ls.sampling_id=? ";

	   statement = connection.prepareStatement(sql);
	   statement.setInt(1,partitionId);
	   statement.setInt(2,samplingId);

	   resultSet = statement.executeQuery();

	  linkCount = 1;
      while (resultSet.next())
  	   {
  		   long linkId = resultSet.getLong(1);
  		   currLinkId = linkId;
	    resultSet.getShort(2);
	    if (resultSet.wasNull()) SPW_null = true;
	    resultSet.getShort(3);
	    if (resultSet.wasNull()) SPWEND_null = true;
	    // Write a linkid
	    dos.writeLong(linkId);
	    linkCount+=1;

	    // write the link data for the link
	    for (short i=4; i<=(3+numberOfSeries); i++){
	    	// day of week for the given series
	    	short dayOfWeek = (short)(i-3);
	    	// write the series id
	    	dos.writeShort(dayOfWeek);

	    	Array sequence = (Array) resultSet.getObject(i);
	    	if (sequence!=null)
			{
	    		// write a 1 as at least one element is present
	    		dos.writeInt(1);
	    		BigDecimal[] decSpeedSeries = (BigDecimal[])sequence.getArray();
	    		short[] shortSeries = new short[uncompressedTimeIntervalSum];
	    		// for each speed in the series
	    		for (int j=0; j<decSpeedSeries.length; j++){
	    			if (decSpeedSeries[j]!=null){
	    				dos.writeShort(decSpeedSeries[j].shortValue());
	    			}
	    		}//for
	    	}//if not null sequence

	    	// end of series marker
	    	dos.writeShort(-999);
	    }
		    
	}/////////////////End iterate through links
  
     dos.flush();
     statement.close();
	   resultSet.close();

	   //Handle in boundary links of the boundary table
	   sql =             "SELECT ls.link_id, ls.sunday_speed,"
	                              + " ls.monday_speed, "
                                   + " ls.tuesday_speed, ls.wednesday_speed, "
	                              +	" ls.thursday_speed, ls.friday_speed, ls.saturday_speed"
	 		             + " FROM "+boundaryTableNameSafe+" ls  "
                           + " WHERE ls.snode_pid <> ls.enode_pid AND "
	 		             + " ls.enode_pid=? AND ls.sampling_id=? ";

 	   // Sixth and last pass: boundary-table incoming links.
 	   statement = connection.prepareStatement(sql);

 	   statement.setInt(1,partitionId);
 	   statement.setInt(2,samplingId);
 	   resultSet = statement.executeQuery();
 	   
 	   linkCount = 1;
 	   while (resultSet.next()) { 
 		   long linkId = resultSet.getLong(1);
           currLinkId = linkId;
            dos.writeLong(linkId);

 	    	   for (short i=1; i<=numberOfSeries; i++){
 	    	    	short dayOfWeek = i;
 	    	    	// Column i + 1 again supplies the day's speed, so numberOfSeries must stay at
 	    	    	// most 7.
 	    	    	short historicSpeed = resultSet.getShort(i+1);
 	    	    	// write the series id
 	    	    	dos.writeShort(dayOfWeek);
 	    	    	
 	    	    	// one instance holding only the historic speed
 		    	    dos.writeInt(1);
 	    	    	dos.writeShort(0);
 	    	    	dos.writeShort(historicSpeed);
 	    	    	dos.writeShort(-999);
 	    	   }
 	    	   linkCount++;
 	   }
 	   
 	   dos.flush();
 	   statement.close();
 	   resultSet.close();
	   long endTime4 = System.currentTimeMillis();
 	   
	   logInfoMessage("Time taken (In Boundary Links): "+Long.toString((endTime4-startTime4)/1000)+"  sec.");
	   
	   // The stream is closed after the sixth pass, then the commit persists this partition's row
	   // and blob together.
	   outStream.close();
	   rs.close();
 	   ps.close();
	   connection.commit();

 	   long endTime5 = System.currentTimeMillis();
 	   
 	   // Total per-partition time, measured from before the first count.
 	   logInfoMessage("Partition ID " +partitionId+" : Time taken : "+Long.toString((endTime5-startTime)/1000)+"  sec.");
 	   
	  }catch(Exception e){
		   e.printStackTrace();
		   logErrorMessage("User Data Generation failed for partition "+partitionId+ "; Check Link "
				           +currLinkId );
		   logErrorMessage(e);
	  }	   
	  finally{
		   try{
			   logFile.close();
		   }catch( Exception e ){ e.printStackTrace(); }
	   }

  }

/**
 * Reports whether the upper-cased name appears in the TAB view of the current schema. Any
 * exception is printed and reported as false, so a failed check looks the same as a missing table.
 */
private static boolean tableExists(Connection connect, String table)  {
	boolean tableExists = false;
	
    try{
    	// Upper-casing matches unquoted identifiers, which the dictionary stores in upper case; a
    	// mixed-case quoted table name would not be found.
    	String checkTableName = Util.checkSQLName( table.toUpperCase(), 128);
    	String sql = "SELECT COUNT(*) FROM TAB WHERE TNAME = ? ";

		PreparedStatement statement = connect.prepareStatement(sql);

	    statement.setString(1,checkTableName); 
		
		ResultSet resultSet = statement.executeQuery();
	    // Any count other than zero means at least one entry has that name.
	    if (resultSet.next()){
	        int count = resultSet.getInt(1);
	        if (count!=0)
		    	  tableExists = true;
	    }
	    
	    resultSet.close();
		statement.close();

    }
    catch(Exception e){
   	 e.printStackTrace();
    }
    
    return tableExists;
}

  
  /**
   * Regenerates the blob of a single partition. When the user table exists, it deletes that
   * partition's row for the sampling id, then calls the boundary-aware six-group writer with 7
   * series. Unlike the all-partition methods, it neither creates the user table nor updates
   * NDM_TRAFFIC_DATA_VERSION, so the version written into the blob header may differ from the one
   * stored there.
   */
  public void writeTemporalUserDataForOnePartition(Connection connection,
		                                    String fileName,
		    				   				String networkName,
		    				   				int partitionId,
		    				    		    int samplingId,
		    				    		    String networkTableName,
		    				    		    String boundaryTableName,
		    				   				String userTableName)
   throws SQLException{
    // The network name is only checked here and not used further in this method.
    Util.checkSQLName( networkName, 128 );
    // The version string obtained here is written into the blob header, preceded by its length.
    String trafficDataVersion= TrafficDataVersion.getTrafficDataVersion();
    try{
    String userTableNameSafe = Util.checkSQLName( userTableName, 128 );
    String networkTableNameSafe = Util.checkSQLName( networkTableName, 128 );
    String boundaryTableNameSafe = Util.checkSQLName( boundaryTableName, 128 );
    // Opens the shared log before the writer is called; the writer closes this handle and opens
    // its own.
    logFile = new FileWriter(fileName,true);
    // Seven series, one per day, and a factor of 50/180, about 0.2778, passed to the writer as
    // seriesIncrement.
    int numberOfSeries = 7; float multiplyingFactor = (float)50.0/(float)180.0;

    // If the table exists remove the rows of this partition and sampling id
	if (tableExists( connection, userTableNameSafe ) ){
		String sql =   "DELETE FROM "+userTableNameSafe+" "
		        + "WHERE partition_id = ? AND sampling_id = ? ";
		PreparedStatement  ps = connection.prepareStatement(sql);
		ps.setInt(1,partitionId);
		ps.setInt(2,samplingId);
		// execute the statement
		ResultSet rs = ps.executeQuery();
		ps.close();
		rs.close();
	}

	long startTime = System.currentTimeMillis();

     // The writer handles its own logging, errors and commit. An Error from its logging propagates
     // through here.
     writeTemporalUserData(connection,
    		 fileName,
 	    		    		userTableNameSafe,
 				    		networkTableNameSafe,
 				    		boundaryTableNameSafe,
 				    		numberOfSeries,
 				    		samplingId,
 				    		partitionId,
 				    		multiplyingFactor,
 				    		trafficDataVersion);
     // Reopened in append mode after the writer, so the timing line lands after the writer's
     // entries.
     logFile = new FileWriter(fileName,true);
     long endTime = System.currentTimeMillis();
     logInfoMessage("Time taken for partition "+partitionId+" : "+Long.toString((endTime-startTime)/1000)+"  sec.");
     System.out.println("Time : "+Long.toString((endTime-startTime)/1000)+"  sec.");
     
    }catch(Exception e){
 	   e.printStackTrace();
 	   // Checked exceptions are rethrown as SQLException, wrapping the ones that are not SQL
 	   // errors. An Error from the writer's logging is not an Exception and passes through
 	   // unchanged.
 	   throw (e instanceof SQLException) ? (SQLException) e : new SQLException(e);
    }
    finally{
    	   // close the file
 	   try{
 		   // Closes whichever handle is current, which after a normal run is the one reopened
 		   // above.
 		   logFile.close();
 	   }catch( Exception e ){ e.printStackTrace(); }
    }
   }    

  /**
   * Generates blobs for every partition of a network from the link table alone. It resets
   * NDM_TRAFFIC_DATA_VERSION, prepares the user data table according to overwrite, and finds the
   * partition table through user_sdo_network_metadata. It then calls the link-table-only writer
   * once per distinct partition id in ascending order and finally writes partition zero from link
   * level 2 links. When overwrite is false and blobs already exist for the sampling id, it logs
   * and returns without writing anything.
   */
  public void writeTemporalUserDataForAllPartition(Connection connectionP,
		                                    String fileName,
		    				   				String networkName,
		    				    		    int samplingId,
		    				    		    String networkTableName,
		    				   				String userTableName,
		    				   				boolean overwrite)
   throws SQLException{
    String networkSafe = Util.checkSQLName( networkName, 128 );
    String userTableNameSafe = Util.checkSQLName( userTableName, 128 );
    String networkTableNameSafe = Util.checkSQLName( networkTableName, 128 );
    String trafficDataVersion = TrafficDataVersion.getTrafficDataVersion();
    
    try {
    	System.out.println("Log file : "+fileName);
 	   // The file checks only print their results and do not stop the run; a missing file is
 	   // created by the FileWriter below.
 	   File mf = new File(fileName);
 	   if (mf.exists())
 	   { System.out.println("File exists");
 	   }
 	   else {
 		   System.out.println("File not found!");
 		   
 	   }
 	   
 	   if (mf.canWrite())
 	   { System.out.println("Can Write");
 	   }
 	   else {
 		   System.out.println("Cannot Write");
 		   
 	   }
    } catch (Exception e) {
 	   System.out.println("At file check");
 	   e.printStackTrace();
    }
    
 	   
    try{
     long startTime = System.currentTimeMillis();
     long startTime1;
     long startTime2;
     long endTime2;
     long endTime;
	 logFile = new FileWriter(fileName,true);
	 // Create or empty the version table
		String sql;
		
		// An existing version table is truncated, and a missing one is created, so after the
		// insert it holds only this run's version.
		if (tableExists(connectionP,"NDM_TRAFFIC_DATA_VERSION"))
			sql = "TRUNCATE TABLE NDM_TRAFFIC_DATA_VERSION";
		else
		    sql = "CREATE TABLE NDM_TRAFFIC_DATA_VERSION  (data_version varchar2(32)) ";
     	Statement stmt = connectionP.createStatement();
     	stmt.executeUpdate(sql);
     	// Commits after the DDL so the version table is ready before the insert that follows.
     	connectionP.commit();
     	stmt.close();

     	PreparedStatement ps1 = connectionP.prepareStatement("INSERT INTO NDM_TRAFFIC_DATA_VERSION values (?)");
     	
      	ps1.setString(1,trafficDataVersion);
      	// The INSERT runs through executeQuery and the returned result set is advanced once. The
      	// row becomes permanent with a later commit on this connection unless autocommit is on.
      	ResultSet rs = ps1.executeQuery();
	   	rs.next();
	   
	   	// close the statement
	   	ps1.close();
	   
	   	// close the resultset
	   	rs.close();
	   
         logInfoMessage("Traffic data version set to "+trafficDataVersion);
	     logInfoMessage("Starting blob generation");

	    // Create the user data table, or clear / keep the blobs of the sampling id
	    sql =                        "CREATE TABLE "+userTableNameSafe
		                                  +" (partition_id number, sampling_id number, blob BLOB) "
		                                   +" NOLOGGING";
		// A missing user table is created with columns partition_id, sampling_id and blob; an
		// existing one keeps its rows for other sampling ids.
		if (!tableExists( connectionP, userTableNameSafe ) ){
			logInfoMessage("User data table "+userTableNameSafe+" does not exist");
			logInfoMessage("Creating User data table "+userTableNameSafe);
			PreparedStatement  ps = connectionP.prepareStatement(sql);
			ps.executeQuery();
			ps.close();
			connectionP.commit();
		}
		else 
			if (overwrite){
				// With overwrite, every row of this sampling id is deleted and committed before
				// generation, so no partition ends up with two rows.
				sql = "DELETE FROM "+userTableNameSafe+" "
				   		+ "WHERE sampling_id = ? ";
    			logInfoMessage("Deleting rows for sampling ID = "+samplingId+" in "+ userTableNameSafe);
    			PreparedStatement  ps = connectionP.prepareStatement(sql);
    			ps.setInt(1,samplingId);
    			// execute the statement
    			ps.executeQuery();
    			ps.close();
    			connectionP.commit();				
			}
			else {
				// Without overwrite, any existing row for the sampling id stops the run.
				sql = "SELECT count(*) FROM "+userTableNameSafe + " WHERE sampling_id = ? ";
				
				PreparedStatement  ps = connectionP.prepareStatement(sql);
    			ps.setInt(1,samplingId);
    			// execute the statement
    			rs = ps.executeQuery();
    			int numBl = 0;
    			if( rs.next() )
    				numBl = rs.getInt(1);
    			ps.close();
    			// Returning here skips generation entirely; the finally block still closes the
    			// log.
    			if (numBl >0){
    				logInfoMessage("Blobs exist for sampling ID = "+samplingId+" in "+ userTableNameSafe);
    				logInfoMessage("Set overwrite to TRUE to regenerate blobs"); 					
					return;
    				
    			}
			}

	// Seven series, one per day, matching the seven day-speed columns, and the factor 50/180,
	// about 0.2778, passed as seriesIncrement.
	int numberOfSeries = 7; float multiplyingFactor = (float)50.0/(float)180.0;
	
	// Get the partition table of the network
	String sql2 =   "SELECT partition_table_name "
                        + "FROM  user_sdo_network_metadata "
                        + " WHERE upper(network) = ? ";
    // Looks up the partition table by upper-cased network name. If no metadata row exists, next()
    // is false, getString throws, and the catch block logs the failure, which raises an Error.
    PreparedStatement ps2 = connectionP.prepareStatement(sql2);

	ps2.setString(1,networkSafe.toUpperCase());
	rs = ps2.executeQuery();
	rs.next();
	String partitionTableName = rs.getString(1);

	// close the statement
	ps2.close();

	// close the resultset
	rs.close();

	// The name read from the metadata is checked before it is concatenated into the partition id
	// query.
	partitionTableName = Util.checkSQLName(partitionTableName, 128);

	//Process each partition in a loop
	String partitionIdQuery =   "SELECT distinct partition_id "
                                     + "FROM  "+partitionTableName
                                     +" ORDER BY partition_id ";
	// DISTINCT with ORDER BY gives each partition id once, in ascending order, so blobs are
	// written partition by partition.
	PreparedStatement ps  = connectionP.prepareStatement( partitionIdQuery );

	rs = ps.executeQuery();
	int partCount = 0;
	while (rs.next()){
		partCount += 1;
		int partitionId = rs.getInt(1);
		System.out.println(partCount+":  PID = "+partitionId);
		logInfoMessage("Creating user data for partition "+partitionId);

		startTime1 = System.currentTimeMillis();

		// Each call commits its own partition, so an Error here stops the loop and leaves the
		// later partitions without blobs while the earlier ones stay.
		writeTemporalUserData(connectionP,
		  fileName,
		userTableNameSafe,
		 networkTableNameSafe,
		 numberOfSeries,
		 samplingId,
		 partitionId,
		 multiplyingFactor,
		 trafficDataVersion);

		// the called method closes the log file, so reopen it
		logFile = new FileWriter(fileName,true);
	    endTime2 = System.currentTimeMillis();
	    logInfoMessage("Time : "+Long.toString((endTime2-startTime1)/1000)+"  sec.");
	    System.out.println("Time : "+Long.toString((endTime2-startTime1)/1000)+"  sec.");
	}

	//close the statement
	rs.close();
	ps.close();

	// Closes the handle reopened after the last partition and opens a new one before the
	// partition-zero pass.
	logFile.close();
	logFile = new FileWriter(fileName,true);
	startTime2 = System.currentTimeMillis();
	// Partition zero comes last and uses link level 2 links instead of partition ids from the
	// loop.
	writeTemporalUserDataForPartitionZero(connectionP,
			                                   fileName,
			                                   userTableNameSafe,
			                                   networkTableNameSafe,
			                                   numberOfSeries,
			                                   samplingId,
			                                   0,
			                                   multiplyingFactor,
			                                   trafficDataVersion
			                                   );
	// Reopened because the partition-zero writer closed it in its finally block.
	logFile = new FileWriter(fileName,true);
	endTime2 = System.currentTimeMillis();
    logInfoMessage("Time : "+Long.toString((endTime2-startTime2)/1000)+"  sec.");

    endTime = System.currentTimeMillis();
    logInfoMessage("Total Time taken  = "+Long.toString((endTime-startTime)/1000)+" sec");
    }catch(Exception e){
 	   e.printStackTrace();
	   // logErrorMessage(e) writes the exception message and then throws an Error, which bypasses
	   // the SQLException declared on the method.
	   logErrorMessage(e);
    }
    finally{
    	   // close the file
 	   try{
 		   logFile.close();
 	   }catch( Exception e ){ e.printStackTrace(); }
    }
   }

  
  /**
   * Same all-partition flow as the link-table-only version, but each partition goes through the
   * six-group writer that also reads the boundary table. Partition zero uses the boundary-aware
   * partition-zero writer, so every blob carries historic-speed pairs on link-table records and
   * day records for boundary links.
   */
  public void writeTemporalUserDataForAllPartition(Connection connectionP,
		                                    String fileName,
		    				   				String networkName,
		    				    		    int samplingId,
		    				    		    String networkTableName,
		    				    		    String boundaryTableName,
		    				    		    String userTableName,
		    				   				boolean overwrite)
   throws SQLException{
    String networkSafe = Util.checkSQLName( networkName, 128 );
    String userTableNameSafe = Util.checkSQLName( userTableName, 128 );
    String networkTableNameSafe = Util.checkSQLName( networkTableName, 128 );
    String boundaryTableNameSafe = Util.checkSQLName( boundaryTableName, 128 );
    // Read once and passed unchanged to every writer call, so all blobs of this run carry the same
    // header version.
    String trafficDataVersion = TrafficDataVersion.getTrafficDataVersion();
    
    try {
    	System.out.println("Log file : "+fileName);
 	   File mf = new File(fileName);
 	   if (mf.exists())
 	   { System.out.println("File exists");
 	   }
 	   else {
 		   System.out.println("File not found!");
 		   
 	   }
 	   
 	   if (mf.canWrite())
 	   { System.out.println("Can Write");
 	   }
 	   else {
 		   System.out.println("Cannot Write");
 		   
 	   }
    } catch (Exception e) {
 	   System.out.println("At file check");
 	   e.printStackTrace();
    }
    
 	   
    try{
     long startTime = System.currentTimeMillis();
     long startTime2;
     long endTime2;
     long endTime;
	 logFile = new FileWriter(fileName,true);
	 // Create or empty the version table
		String sql;
		
		// Truncate or create, as in the other all-partition methods, so the table ends up holding
		// only this run's version.
		if (tableExists(connectionP,"NDM_TRAFFIC_DATA_VERSION"))
			sql = "TRUNCATE TABLE NDM_TRAFFIC_DATA_VERSION";
		else
		    sql = "CREATE TABLE NDM_TRAFFIC_DATA_VERSION  (data_version varchar2(32)) ";
     	Statement stmt = connectionP.createStatement();
     	stmt.executeUpdate(sql);
     	connectionP.commit();
     	stmt.close();

     	PreparedStatement ps1 = connectionP.prepareStatement("INSERT INTO NDM_TRAFFIC_DATA_VERSION values (?)");
     	
      	ps1.setString(1,trafficDataVersion);
      	ResultSet rs = ps1.executeQuery();
	   	rs.next();
	   
	   	// close the statement
	   	ps1.close();
	   
	   	// close the resultset
	   	rs.close();
	   
         logInfoMessage("Traffic data version set to "+trafficDataVersion);
	     logInfoMessage("Starting blob generation");

	    // Create the user data table, or clear / keep the blobs of the sampling id
	    sql =                        "CREATE TABLE "+userTableNameSafe
		                                  +" (partition_id number, sampling_id number, blob BLOB) "
		                                   +" NOLOGGING";
		// Creates the user table if missing. Otherwise, depending on overwrite, either clears this
		// sampling id's rows or returns when any are present.
		if (!tableExists( connectionP, userTableNameSafe ) ){
			logInfoMessage("User data table "+userTableNameSafe+" does not exist");
			logInfoMessage("Creating User data table "+userTableNameSafe);
			PreparedStatement  ps = connectionP.prepareStatement(sql);
			ps.executeQuery();
			ps.close();
			connectionP.commit();
		}
		else 
			if (overwrite){
				sql = "DELETE FROM "+userTableNameSafe+" "
				   		+ "WHERE sampling_id = ? ";
    			logInfoMessage("Deleting rows for sampling ID = "+samplingId+" in "+ userTableNameSafe);
    			PreparedStatement  ps = connectionP.prepareStatement(sql);
    			ps.setInt(1,samplingId);
    			// execute the statement
    			ps.executeQuery();
    			ps.close();
    			connectionP.commit();				
			}
			else {
				sql = "SELECT count(*) FROM "+userTableNameSafe + " WHERE sampling_id = ? ";
				
				PreparedStatement  ps = connectionP.prepareStatement(sql);
    			ps.setInt(1,samplingId);
    			// execute the statement
    			rs = ps.executeQuery();
    			int numBl = 0;
    			if( rs.next() )
    				numBl = rs.getInt(1);
    			ps.close();
    			// Any existing blob for the sampling id stops the run before the partition table
    			// is even looked up.
    			if (numBl >0){
    				logInfoMessage("Blobs exist for sampling ID = "+samplingId+" in "+ userTableNameSafe);
    				logInfoMessage("Set overwrite to TRUE to regenerate blobs"); 					
					return;
    				
    			}
			}

	int numberOfSeries = 7; float multiplyingFactor = (float)50.0/(float)180.0;
	
	// Get the partition table of the network
	String sql2 =   "SELECT partition_table_name "
                        + "FROM  user_sdo_network_metadata "
                        + " WHERE upper(network) = ? ";
    PreparedStatement ps2 = connectionP.prepareStatement(sql2);

	ps2.setString(1,networkSafe.toUpperCase());
	rs = ps2.executeQuery();
	rs.next();
	String partitionTableName = rs.getString(1);

	// close the statement
	ps2.close();

	// close the resultset
	rs.close();

	partitionTableName = Util.checkSQLName(partitionTableName, 128);

	//Process each partition in a loop
	String partitionIdQuery =   "SELECT distinct partition_id "
                                     + "FROM  "+partitionTableName
                                     +" ORDER BY partition_id ";
	// Partition ids come from the network's partition table, not from the link tables, so a
	// partition without links still gets an empty-blob row.
	PreparedStatement ps  = connectionP.prepareStatement( partitionIdQuery );

	rs = ps.executeQuery();
	int partCount = 0;
	while (rs.next()){
		partCount += 1;
		int partitionId = rs.getInt(1);
		System.out.println(partCount+":  PID = "+partitionId);
		logInfoMessage("Creating user data for partition "+partitionId);

		// No per-partition timing is logged in this method; each writer logs its own pass times.
		writeTemporalUserData(connectionP,
		  fileName,
		userTableNameSafe,
		 networkTableNameSafe,
		 boundaryTableNameSafe,
		 numberOfSeries,
		 samplingId,
		 partitionId,
		 multiplyingFactor,
		 trafficDataVersion);

		// the called method closes the log file, so reopen it
		logFile = new FileWriter(fileName,true);
	}

	//close the statement
	rs.close();
	ps.close();

	logFile.close();
	logFile = new FileWriter(fileName,true);
	startTime2 = System.currentTimeMillis();
	// Writes partition zero from the level-2 links of both tables after every other partition is
	// done.
	writeTemporalUserDataForPartitionZero(connectionP,
			                                   fileName,
			                                   userTableNameSafe,
			                                   networkTableNameSafe,
			                                   boundaryTableNameSafe,
			                                   numberOfSeries,
			                                   samplingId,
			                                   0,
			                                   multiplyingFactor,
			                                   trafficDataVersion
			                                   );
	logFile = new FileWriter(fileName,true);
	endTime2 = System.currentTimeMillis();
    // Time for the partition-zero pass only, in whole seconds.
    logInfoMessage("Time : "+Long.toString((endTime2-startTime2)/1000)+"  sec.");

    endTime = System.currentTimeMillis();
    logInfoMessage("Total Time taken  = "+Long.toString((endTime-startTime)/1000)+" sec");
    }catch(Exception e){
 	   e.printStackTrace();
	   logErrorMessage(e);
    }
    finally{
    	   // close the file
 	   try{
 		   logFile.close();
 	   }catch( Exception e ){ e.printStackTrace(); }
    }
   }
  
  /**
   * All-partition flow that pairs with the FromBlob writers. Each partition goes through
   * writeTemporalUserDataFromBlob and partition zero through
   * writeTemporalUserDataForPartitionZeroFromBlob. In these writers, link-table links get raw
   * series records and boundary-table links get day records. The table preparation, the overwrite
   * handling and the per-partition timing match the link-table-only all-partition method.
   */
  public void writeTemporalUserDataForAllPartitionFromBlob(Connection connectionP,
		                                    String fileName,
		    				   				String networkName,
		    				    		    int samplingId,
		    				    		    String networkTableName,
		    				    		    String boundaryTableName,
		    				    		    String userTableName,
		    				   				boolean overwrite)
   throws SQLException{
    String networkSafe = Util.checkSQLName( networkName, 128 );
    String userTableNameSafe = Util.checkSQLName( userTableName, 128 );
    String networkTableNameSafe = Util.checkSQLName( networkTableName, 128 );
    String boundaryTableNameSafe = Util.checkSQLName( boundaryTableName, 128 );
    String trafficDataVersion = TrafficDataVersion.getTrafficDataVersion();
    
    try {
    	System.out.println("Log file : "+fileName);
 	   File mf = new File(fileName);
 	   if (mf.exists())
 	   { System.out.println("File exists");
 	   }
 	   else {
 		   System.out.println("File not found!");
 		   
 	   }
 	   
 	   if (mf.canWrite())
 	   { System.out.println("Can Write");
 	   }
 	   else {
 		   System.out.println("Cannot Write");
 		   
 	   }
    } catch (Exception e) {
 	   System.out.println("At file check");
 	   e.printStackTrace();
    }
    
 	   
    try{
     long startTime = System.currentTimeMillis();
     long startTime1;
     long startTime2;
     long endTime2;
     long endTime;
	 logFile = new FileWriter(fileName,true);
	 // Create or empty the version table
		String sql;
		
		if (tableExists(connectionP,"NDM_TRAFFIC_DATA_VERSION"))
			sql = "TRUNCATE TABLE NDM_TRAFFIC_DATA_VERSION";
		else
		    sql = "CREATE TABLE NDM_TRAFFIC_DATA_VERSION  (data_version varchar2(32)) ";
     	Statement stmt = connectionP.createStatement();
     	stmt.executeUpdate(sql);
     	connectionP.commit();
     	stmt.close();

     	PreparedStatement ps1 = connectionP.prepareStatement("INSERT INTO NDM_TRAFFIC_DATA_VERSION values (?)");
     	
      	ps1.setString(1,trafficDataVersion);
      	// As in the other all-partition methods, the version INSERT runs through executeQuery, and
      	// the result set is advanced once and closed.
      	ResultSet rs = ps1.executeQuery();
	   	rs.next();
	   
	   	// close the statement
	   	ps1.close();
	   
	   	// close the resultset
	   	rs.close();
	   
         logInfoMessage("Traffic data version set to "+trafficDataVersion);
	     logInfoMessage("Starting blob generation");

	    // Create the user data table, or clear / keep the blobs of the sampling id
	    sql =                        "CREATE TABLE "+userTableNameSafe
		                                  +" (partition_id number, sampling_id number, blob BLOB) "
		                                   +" NOLOGGING";
		// Table preparation follows the same three cases: create when missing, clear the sampling
		// id when overwrite is set, otherwise stop if blobs exist.
		if (!tableExists( connectionP, userTableNameSafe ) ){
			logInfoMessage("User data table "+userTableNameSafe+" does not exist");
			logInfoMessage("Creating User data table "+userTableNameSafe);
			PreparedStatement  ps = connectionP.prepareStatement(sql);
			ps.executeQuery();
			ps.close();
			connectionP.commit();
		}
		else 
			if (overwrite){
				sql = "DELETE FROM "+userTableNameSafe+" "
				   		+ "WHERE sampling_id = ? ";
    			logInfoMessage("Deleting rows for sampling ID = "+samplingId+" in "+ userTableNameSafe);
    			PreparedStatement  ps = connectionP.prepareStatement(sql);
    			ps.setInt(1,samplingId);
    			// execute the statement
    			ps.executeQuery();
    			ps.close();
    			connectionP.commit();				
			}
			else {
				sql = "SELECT count(*) FROM "+userTableNameSafe + " WHERE sampling_id = ? ";
				
				PreparedStatement  ps = connectionP.prepareStatement(sql);
    			ps.setInt(1,samplingId);
    			// execute the statement
    			rs = ps.executeQuery();
    			int numBl = 0;
    			if( rs.next() )
    				numBl = rs.getInt(1);
    			ps.close();
    			if (numBl >0){
    				logInfoMessage("Blobs exist for sampling ID = "+samplingId+" in "+ userTableNameSafe);
    				logInfoMessage("Set overwrite to TRUE to regenerate blobs"); 					
					return;
    				
    			}
			}

	int numberOfSeries = 7; float multiplyingFactor = (float)50.0/(float)180.0;
	
	// Get the partition table of the network
	String sql2 =   "SELECT partition_table_name "
                        + "FROM  user_sdo_network_metadata "
                        + " WHERE upper(network) = ? ";
    PreparedStatement ps2 = connectionP.prepareStatement(sql2);

	ps2.setString(1,networkSafe.toUpperCase());
	rs = ps2.executeQuery();
	// Assumes the network has a metadata row; without one, getString fails and the run ends in the
	// catch block.
	rs.next();
	String partitionTableName = rs.getString(1);

	// close the statement
	ps2.close();

	// close the resultset
	rs.close();

	partitionTableName = Util.checkSQLName(partitionTableName, 128);

	//Process each partition in a loop
	String partitionIdQuery =   "SELECT distinct partition_id "
                                     + "FROM  "+partitionTableName
                                     +" ORDER BY partition_id ";
	PreparedStatement ps  = connectionP.prepareStatement( partitionIdQuery );

	rs = ps.executeQuery();
	int partCount = 0;
	while (rs.next()){
		partCount += 1;
		int partitionId = rs.getInt(1);
		System.out.println(partCount+":  PID = "+partitionId);
		logInfoMessage("Creating user data for partition "+partitionId);

		startTime1 = System.currentTimeMillis();

		// The boundary table is read in all six passes of each call, so it must hold the
		// snode_pid, enode_pid and day-speed columns the writer selects.
		writeTemporalUserDataFromBlob(connectionP,
		  fileName,
		userTableNameSafe,
		 networkTableNameSafe,
		 boundaryTableNameSafe,
		 numberOfSeries,
		 samplingId,
		 partitionId,
		 multiplyingFactor,
		 trafficDataVersion);

		// the called method closes the log file, so reopen it
		logFile = new FileWriter(fileName,true);
	    endTime2 = System.currentTimeMillis();
	    logInfoMessage("Time : "+Long.toString((endTime2-startTime1)/1000)+"  sec.");
	    System.out.println("Time : "+Long.toString((endTime2-startTime1)/1000)+"  sec.");
	}

	//close the statement
	rs.close();
	ps.close();

	logFile.close();
	logFile = new FileWriter(fileName,true);
	startTime2 = System.currentTimeMillis();
	// Partition zero is written with the FromBlob variant to keep its record layout consistent
	// with the partitions above.
	writeTemporalUserDataForPartitionZeroFromBlob(connectionP,
			                                   fileName,
			                                   userTableNameSafe,
			                                   networkTableNameSafe,
			                                   boundaryTableNameSafe,
			                                   numberOfSeries,
			                                   samplingId,
			                                   0,
			                                   multiplyingFactor,
			                                   trafficDataVersion
			                                   );
	logFile = new FileWriter(fileName,true);
	endTime2 = System.currentTimeMillis();
    logInfoMessage("Time : "+Long.toString((endTime2-startTime2)/1000)+"  sec.");

    endTime = System.currentTimeMillis();
    // Total time from before the version table step to after partition zero, in whole seconds.
    logInfoMessage("Total Time taken  = "+Long.toString((endTime-startTime)/1000)+" sec");
    }catch(Exception e){
 	   e.printStackTrace();
	   logErrorMessage(e);
    }
    finally{
    	   // close the file
 	   try{
 		   logFile.close();
 	   }catch( Exception e ){ e.printStackTrace(); }
    }
   }

   /**
    * Logs only the exception's message, not its stack trace. The message overload it calls throws
    * an Error, so this method never returns normally.
    */
   protected static void logErrorMessage(Exception e) {
		logErrorMessage( "[ERROR] Exception thrown : \n        " + e.getMessage() );
   }

	/**
	 * Writes the message and then always throws an Error, so every failure logged through here
	 * ends the current call chain. An Error is not an Exception, so the catch blocks above do not
	 * catch it.
	 */
	protected static void logErrorMessage(String logMessage) {
		logMessage( "[ERROR] "+logMessage, true );
		throw new Error("User data generation failed!");
	}
		
	/**
	 * Informational messages get an "[INFO] " prefix and no timestamp.
	 */
	protected static void logInfoMessage(String logMessage) {
		logMessage( "[INFO] "+logMessage, false );
	}
		
	protected static void logMessage(String logMessage){
		logMessage(logMessage, false);
	}
		
	/**
	 * Requires logFile to be open. If it is closed or null, the write fails and an Error is
	 * thrown, which also happens when an info message is logged after a writer has closed the log.
	 */
	protected static void logMessage(String logMessage, boolean enteredFromExceptionHandler) {
      try{
         // If this is an error message, print the time it occurred
         if (enteredFromExceptionHandler) {
        	// Only error entries get a timestamp line before the message.
        	logFile.write( new Date().toString()+"\n" );
         }
         // write the message string and a new line
         logFile.write( logMessage+"\n");
         // Flushed after every message, so the log is complete up to the last entry even if the
         // run later ends with an Error.
         logFile.flush();
      }
      catch( Exception e ){
         e.printStackTrace();
			// Turning a write failure into an Error means a broken log stops the whole run rather
			// than letting it continue silently.
			throw new Error("Failure in writing to log file");
      }
   }
	
	
	/**
	 * Command-line entry point. It reads optional flag and value pairs, opens a connection through
	 * LODNetworkManager, and runs the FromBlob all-partition generation twice, for sampling ids 1
	 * and 2, into the same blob table with overwrite on.
	 */
	public static void main(String[] args)
	{
		String dbUrl = "jdbc:oracle:thin:@dbhost.example:61885:traffic";
	    String dbUser = "here_sf";
	    String dbPassword = "<db_password>";
	    String networkName = "HERE_SF_NET";
	    String logLevel = "ERROR";
	    int linkLevel = 1;
		String startOfPeriod = "12:00 am";
		String endOfPeriod = "11:45 pm";
		
	    
	    // Flags are matched without regard to case. Each flag must be followed by its value, since
	    // args[s + 1] is read without a bounds check. Unknown arguments are skipped.
	    for( int s = 0; s < args.length; s++ ){
	        if( args[s].equalsIgnoreCase( "-dbUrl" ) ){
	            dbUrl = args[s+1];}
	        else if( args[s].equalsIgnoreCase( "-dbUser" ) ){
	        	dbUser = args[s+1];}
	        else if( args[s].equalsIgnoreCase( "-dbPassword" ) ){
	            dbPassword = args[s+1];}
	        else if( args[s].equalsIgnoreCase( "-networkName" ) ){
	        	if (args[s+1]!=null){
	        		networkName = args[s+1];
	        		networkName = networkName.toUpperCase();
	        	}
	        }
	        else if( args[s].equalsIgnoreCase( "-linkLevel" ) ){
	        	// The value must parse as an int, or NumberFormatException ends the run before any
	        	// connection is made.
	        	int level = Integer.parseInt(args[s+1]);}
	        else if( args[s].equalsIgnoreCase( "-logLevel" ) ){
	        	logLevel = args[s+1];}
	        else if( args[s].equalsIgnoreCase( "-startOfPeriod" ) ){
	             startOfPeriod = args[s+1];
	        }
	        else if( args[s].equalsIgnoreCase( "-endOfPeriod" ) ){
	             endOfPeriod = args[s+1];
	        }
	    }
	    
		int samplingId = 0;
		String blobTable = null;
	    
		// 288 intervals give startInt 0 and endInt 287, so each writer computes 288 as its
		// interval count.
		int intervalCount = 288;
	    blobTable = "TEST_TRAFFIC_BLOBS";

		
		int startInt = 0;
		int endInt   = intervalCount-1;
		
		String linkTable = "LINKS_WITH_PIDS";
		String boundaryTable = "NDM_TP_DATA_INVARIANT";
		String logFileLoc = "/tmp/ud.log";
		
		
		// try-with-resources closes the connection after both runs, or after a failure in either
		// one.
		try (OracleConnection connection = LODNetworkManager.getConnection(dbUrl, dbUser, dbPassword)){
			
			// With overwrite on, each run first deletes its own sampling id's rows, so rerunning
			// replaces the earlier blobs.
			boolean overwrite = true;
		    
			TrafficUserDataGeneratorVersion2 generator = 
		    	   new TrafficUserDataGeneratorVersion2(startInt,endInt);

		    long startTime = System.currentTimeMillis();
		    samplingId=1;
		    System.out.println("Sampling ID "+samplingId);
		    // Writes blobs for every partition plus partition zero under sampling id 1.
		    generator.writeTemporalUserDataForAllPartitionFromBlob(connection,
                    logFileLoc,
                    networkName,
                    samplingId,
                    linkTable,
                    boundaryTable,
                    blobTable,
                    overwrite);

		    long endTime = System.currentTimeMillis();
		    System.out.println("Total Time taken  = "+Long.toString((endTime-startTime)/1000)+" sec");
		    
		    long startTime1 = System.currentTimeMillis();
		    samplingId=2;
		    System.out.println("Sampling ID "+samplingId);
		    
		    		// The second run reuses the same generator, so it has the same interval
		    		// bounds, and writes sampling id 2 into the same table.
		    		generator.writeTemporalUserDataForAllPartitionFromBlob(connection,
		                    logFileLoc,
		                    networkName,
		                    samplingId,
		                    linkTable,
		                    boundaryTable,
		                    blobTable,
		                    overwrite);
		    
		    long endTime1 = System.currentTimeMillis();
		    System.out.println("Total Time taken  = "+Long.toString((endTime1-startTime1)/1000)+" sec");
		    
		}catch (Exception e)
		{
		// Catches checked exceptions from the connection and the runs. An Error raised by the
		// logging methods is not an Exception and passes through this handler.
		e.printStackTrace();
		System.out.println("Check the format for start/end of period.  Required format : HH:MM AM/PM");
		System.out.println("Input provided : Start of Period : "+startOfPeriod+"; End of Period : "+endOfPeriod);
		}
	}	
}
