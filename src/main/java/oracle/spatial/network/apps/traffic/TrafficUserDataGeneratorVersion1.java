/*
 * Encodes per-link speed time series from a link table into one binary BLOB per partition and
 * sampling id, stored as rows of a user data table. writeTemporalUserDataForAllPartition prepares
 * the version table and the user data table, then calls writeTemporalUserData for each partition
 * id of the network and finally writeTemporalUserDataForPartitionZero for the link level 2 links;
 * writeTemporalUserDataForOnePartition does the same for a single partition. Each writer inserts
 * an empty BLOB, reselects it FOR UPDATE, streams a header and one record per link through a
 * DataOutputStream, and commits. All methods share the static logFile writer, and each writer
 * closes it in its finally block, so callers open a fresh FileWriter after every call before they
 * log again. The time slots encoded are the startTimeIndex..endTimeIndex range set at
 * construction.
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

import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * Instances hold only the time-index range; the log writer is static and so is shared by every
 * instance and by the static log helpers.
 */
public class TrafficUserDataGeneratorVersion1
{
  /**
   * First array index, inclusive, read from each non-null speed series; the value at this index
   * always opens the change list of that series.
   */
  private int startTimeIndex;
  /**
   * Last array index, inclusive. Both bounds index the Java array returned by Array.getArray(), so
   * they must lie inside its length; otherwise the indexing throws, and the catch in the writer
   * logs and throws Error.
   */
  private int endTimeIndex;

  private int numIntervals;    // not used for V1
  private TimeZone est = TimeZone.getTimeZone("US/Eastern");

  private static final Logger log = Logger.getLogger(TrafficUserDataGeneratorVersion1.class.getName());

  /**
   * Null until a writer method opens it, and closed at the end of each writer method, so it must
   * be reopened before any further logging or logMessage throws Error.
   */
  private static FileWriter logFile = null;
  private static final String EOS = "EOS";

  public TrafficUserDataGeneratorVersion1() {}

  /**
   * Sets the inclusive slot range for every series. With the no-argument constructor both bounds
   * stay 0, so only array index 0 is encoded.
   */
  public TrafficUserDataGeneratorVersion1(int startTimeIndex, int endTimeIndex)
  {
    try
    {
      this.startTimeIndex = startTimeIndex;
      this.endTimeIndex = endTimeIndex;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Builds the blob for the partition id passed as p_pid_for_null_partition from every link whose
   * link_level is 2 for the sampling id, without regard to node partition ids. It uses the same
   * header and link record layout as writeTemporalUserData, but with a single link section and a
   * progress message every 10000 links.
   */
  public void writeTemporalUserDataForPartitionZero(Connection con, String userDataFile, String userDataTableName, 
      String linkTableName, int p_num_series, int p_sampling_id, int p_pid_for_null_partition, 
          float p_kmh_to_mps, String dataVersion)
  {
     Blob blob;
     long linkId = 0L;

     try
     {
        String userDataTableNameForQuery = Util.checkSQLName(userDataTableName, 128);   // check for SQL injection
        String linkTableNameForQuery     = Util.checkSQLName(linkTableName, 128);   // check for SQL injection
        // Opened in append mode so messages from earlier partitions are kept. A writer the caller
        // left open is closed first; the finally block closes this one.
        if (logFile != null) logFile.close();
        logFile = new FileWriter(userDataFile,true);
        int pid = p_pid_for_null_partition;
        logInfoMessage ("Generating User Data for Partition " + pid);

        Runtime.getRuntime().gc();   // Garbage collection
        // The insert, the FOR UPDATE select and the LOB writes must stay in one open transaction,
        // which the commit at the end (or on the empty-partition path) closes.
        con.setAutoCommit (false);
        int numIntervals = (endTimeIndex - startTimeIndex + 1);

        // Insert empty blob into the user data table
        PreparedStatement stmt = con.prepareStatement ("INSERT INTO " + userDataTableNameForQuery +
          " (partition_id, sampling_id, blob) " +
          " VALUES " +
          " (?, ?, EMPTY_BLOB())");
        // The row is inserted before the links are counted, so even a partition with no matching
        // links ends up with a row holding an empty blob.
        stmt.setInt (1, pid);
        stmt.setInt (2, p_sampling_id);
        int updated = stmt.executeUpdate();    // updated = # of records updated
        logInfoMessage (updated + " row(s) updated in the user data table " 
          + userDataTableNameForQuery);
        stmt.close();

        // Count the links with link_level = 2 for this sampling id
        int resultlinkLevel = 2;
        String getNumLinksStmt = "SELECT count(ls.link_id) ";

        getNumLinksStmt = getNumLinksStmt + " FROM " + linkTableNameForQuery + " ls ";

        getNumLinksStmt = getNumLinksStmt + " WHERE " +
               "ls.link_level = ? AND " +
               "ls.sampling_id = ? ";
       System.out.println(getNumLinksStmt);
       stmt = con.prepareStatement (getNumLinksStmt);

       stmt.setInt(1, resultlinkLevel);
       stmt.setInt(2, p_sampling_id);

       ResultSet rs = stmt.executeQuery();
       // A COUNT query returns exactly one row, so the result of next() needs no check.
       rs.next();

       // This count goes into the blob header and must match the number of link records written
       // below; the data query uses the same link_level and sampling_id filters.
       int numLinks = rs.getInt(1);

       stmt.close();
       rs.close();

       // With no links, the empty blob is committed as it is: no header is written, so the stored
       // blob has zero length.
       if (numLinks == 0)
       {
         logInfoMessage ("No links in Partition " + pid);
         con.commit();
         return;
       }

       //Retrieve blob object so that writing can be done to it.
       PreparedStatement blobStmt = con.prepareStatement ("SELECT blob FROM " + userDataTableNameForQuery +
           " WHERE partition_id = ? AND " +
           " sampling_id = ? " +
           " FOR UPDATE");
       // Reselecting the just-inserted row with FOR UPDATE locks it and returns a LOB locator that
       // can be written; EMPTY_BLOB() gives a writable empty LOB rather than NULL.
       blobStmt.setInt (1, pid);
       blobStmt.setInt (2, p_sampling_id);

       // Get contents of blob
       ResultSet blobRs = blobStmt.executeQuery();
       blobRs.next();
       blob = blobRs.getBlob(1);

       blobStmt.close();

       // JDBC LOB positions start at 1, so the stream writes from the first byte of the blob.
       OutputStream   stream = blob.setBinaryStream (1L); // 1L is offset

       // DataOutputStream writes every int, short and long big-endian, so the blob layout is
       // fixed-width and byte-order independent of the platform.
       DataOutputStream dbFile = new DataOutputStream (stream);

       // Write data version string
       dbFile.writeInt(dataVersion.length());
       // writeChars emits two bytes per char, high byte first, while the int before it is the char
       // count: a 3-char version string becomes int 3 followed by 6 bytes.
       dbFile.writeChars(dataVersion);

       // Write partition id
       dbFile.writeInt(pid);

       // Write number of time series
       dbFile.writeInt(p_num_series);

       // Write number of links in partition
       logInfoMessage("Partition ID : " + pid +  "; Links in partition 0 " + numLinks); 

       // The header ends with this int, giving in order the version length, the version chars, the
       // partition id, the series count and the link count; link records follow directly.
       dbFile.writeInt(numLinks);

       int ts;       // time series index
       int i;        // variable index

       // For each link in partition pid, retrieve time series dataand write out to blob
       log.debug ("***Generating user data information for Links for partition " + pid +
         "***");

       // Build string with speed series names: ls.speed_series_1, ls.speed_series_2, ...
       String resultSeries = "";
       // Builds the column list; with p_num_series = 3 it yields
       // ls.speed_series_1,ls.speed_series_2,ls.speed_series_3, with commas only between names.
       for (i = 1; i <= p_num_series; i++)
       {
         resultSeries = resultSeries + "ls.speed_series_" + i;
         if (i < p_num_series)
           resultSeries = resultSeries + ",";
       }

       // Statement for extracting relevant information from a link
       long bef_time = System.currentTimeMillis();

       // Columns 1 to 3 are link_id, spweekday and spweekend, so series ts sits at column ts + 3,
       // which the inner loop's column index relies on.
       stmt = con.prepareStatement (
               "SELECT ls.link_id,ls.spweekday,ls.spweekend," + resultSeries + 
               " FROM " + linkTableNameForQuery + " ls " +
               " WHERE ls.link_level = ? AND ls.sampling_id=? ");

       stmt.setInt(1, resultlinkLevel);
       stmt.setInt(2, p_sampling_id);

       rs = stmt.executeQuery();

       // count starts at 1 and is incremented before the check, so after n links it equals n + 1:
       // the first progress message appears after 9999 links and reads 10000.
       int count = 1;

       while (rs.next())
       {
         linkId = rs.getLong(1);

         short spweekday = rs.getShort(2);
         short spweekend = rs.getShort(3);

         // Each link record is the 8-byte link id followed by one entry per series, in series
         // order.
         dbFile.writeLong(linkId);
         count++; 

         // i walks the result columns 4 through p_num_series + 3 while ts counts 1 through
         // p_num_series; with 7 series that is columns 4 to 10.
         for (i = 4, ts = 1; i <= p_num_series + 3; i++, ts++)
         {
           // The series number opens each entry, ahead of the int flag that tells whether a change
           // list follows.
           dbFile.writeShort(ts); 

           // Series 2 through 6 use the weekday speed; the others use the weekend speed
           short sp = (ts > 1 && ts < 7) ? spweekday : spweekend;

           // A NULL column gives a null Array and takes the else branch, which writes only the
           // fallback speed.
           Array array = (Array) rs.getObject(i);
           BigDecimal[] value = null;

           numIntervals = endTimeIndex - startTimeIndex + 1;
           int numEntries = 0;
           numEntries++;

           if (array != null)
           {
             // Flag 1 marks an entry carrying a change list; the else branch writes flag 0 for a
             // series with no data.
             dbFile.writeInt(1);

             // The cast requires the elements to come back as BigDecimal; any other element type
             // throws ClassCastException, which the catch turns into an Error. shortValue() keeps
             // only the low 16 bits of the integer part.
             value = (BigDecimal[]) array.getArray();

             short[] newarray = new short[numIntervals];

             // Write the first speed, then only the times at which the speed changes. A null first
             // element is written as the fallback speed.
             short prevSpeed = (value[startTimeIndex] != null) ? value[startTimeIndex].shortValue() : sp;
             // The first entry's time is written as 1 whatever startTimeIndex is, while later
             // entries carry the absolute array index j.
             dbFile.writeShort(1);
             dbFile.writeShort(prevSpeed);
             numEntries++;
             // Example with start 0, end 3, values [50, 50, null, 40] and fallback 60: writes
             // 1/50, skips index 1 (unchanged) and index 2 (null), writes 3/40, then the closing
             // 0/60. A null element never resets prevSpeed.
             for (int j = startTimeIndex + 1; j <= endTimeIndex; j++)
             {
               if (value[j] != null)
               {
                 short speed = value[j].shortValue();
                 if (speed != prevSpeed)
                 {
                   // The cast keeps j exact only up to 32767; a larger endTimeIndex would wrap to
                   // a negative time.
                   dbFile.writeShort((short) j);
                   dbFile.writeShort(speed);
                   prevSpeed = speed;
                   numEntries++;
                 }
               }
             }
             // Time 0 with the fallback speed closes the change list; the same pair alone is the
             // body of a series with no data.
             dbFile.writeShort(0);
             dbFile.writeShort(sp);
           }
           else
           {
             // No-data entry: flag 0, then the closing pair of time 0 and fallback speed.
             dbFile.writeInt(0);
             dbFile.writeShort(0);

             dbFile.writeShort(sp);
           }

         // Every series entry, with or without data, ends with the -999 marker.
         dbFile.writeShort( -999);
         }

         if ( (count % 10000) == 0)
           logInfoMessage(count + " links completed");
       }

       // Pushes any bytes still buffered in the DataOutputStream into the LOB stream.
       dbFile.flush();

       stmt.close();
       rs.close();
       // The LOB stream is closed before the commit so that every written byte is in the blob when
       // the transaction commits.
       stream.close();
       blobRs.close();
       blobStmt.close();

       // Commit keeps the new row with its contents and releases the FOR UPDATE row lock.
       con.commit();

       long aft_time = System.currentTimeMillis();
       // Integer division truncates, so a run of 1999 ms is logged as 1 sec.
       logInfoMessage ("Time taken (Partition 0): " + (aft_time - bef_time) / 1000 + "  sec.");

      }
      catch (Exception p_e)
      {
        p_e.printStackTrace();
        // logErrorMessage throws Error after writing, so this call ends the method; linkId holds
        // the last id read, or 0 if the failure came before the first link.
        logErrorMessage("User Data Generation failed for partition " +
            p_pid_for_null_partition + "; Check Link " + linkId);
        logErrorMessage(p_e);
      }
      finally
      {
         // Closing here leaves logFile closed, so every caller must open a new writer before
         // logging again.
         try { logFile.close(); } catch (Exception ie) { ie.printStackTrace(); }
      }
   }

   //----------------------------------------------------------------------------
   // Method to write user data for all links in a given partition to an Oracle BLOB
   //----------------------------------------------------------------------------
   public void writeTemporalUserData(Connection con, String userDataFile, String userDataTableName, 
       String linkTableName, int p_num_series, int p_sampling_id, int p_pid, 
           float p_kmh_to_mps, String dataVersion)
   {
     // Builds one partition's blob from three link groups selected by node partition ids:
     // internal, outgoing boundary and incoming boundary links, in that order. linkId is declared
     // outside the try so the catch can name the last link read.
     long linkId = 0L;
     try
     {
       String userDataTableNameForQuery = Util.checkSQLName(userDataTableName, 128);   // check for SQL injection
       String linkTableNameForQuery     = Util.checkSQLName(linkTableName, 128);       // check for SQL injection
       Blob blob;
       int numIntervals = (endTimeIndex - startTimeIndex + 1);

       long bef_time;
       long aft_time;

       // A writer left open by the caller is closed and replaced by a new one in append mode, so
       // earlier messages in the file are kept.
       if (logFile != null) logFile.close();
       logFile = new FileWriter(userDataFile,true);

       // The later insert, FOR UPDATE select and LOB writes need one open transaction, ended by
       // the commit at the end or on the no-link path.
       con.setAutoCommit(false);


       // Get number of internal links in partition p_pid
       PreparedStatement stmt = con.prepareStatement ("SELECT count(ls.link_id) " +
         " FROM " + linkTableNameForQuery + " ls " +
         " WHERE ls.snode_pid = ls.enode_pid AND " +
         " ls.snode_pid=? AND " +
         "ls.sampling_id=? ");

       // Internal links have both end nodes in partition p_pid.
       stmt.setInt (1, p_pid);
       stmt.setInt(2, p_sampling_id);

       ResultSet rs = stmt.executeQuery();
       rs.next();

       int numInternalLinks = rs.getInt(1);

       stmt.close();
       rs.close();

       // Get number of boundary links going out the partition p_pid

       stmt = con.prepareStatement ("SELECT count(ls.link_id) " +
         " FROM " + linkTableNameForQuery + " ls " +
         " WHERE ls.snode_pid <> ls.enode_pid AND " +
         " ls.snode_pid=? AND " +
         "ls.sampling_id=? ");

       // Outgoing boundary links start in p_pid and end in some other partition.
       stmt.setInt (1, p_pid);
       stmt.setInt(2, p_sampling_id);

       rs = stmt.executeQuery();
       rs.next();

       int numOutBoundaryLinks = rs.getInt(1);

       stmt.close();
       rs.close();

       // Get number of boundary links coming into the partition p_pid

       stmt = con.prepareStatement ("SELECT count(ls.link_id) " +
         " FROM " + linkTableNameForQuery + " ls " +
         " WHERE ls.snode_pid <> ls.enode_pid AND " +
         " ls.enode_pid=? AND " +
         "ls.sampling_id=? ");

       // Incoming boundary links end in p_pid and start in some other partition.
       stmt.setInt (1, p_pid);
       stmt.setInt(2, p_sampling_id);

       rs = stmt.executeQuery();
       rs.next();

       int numInBoundaryLinks = rs.getInt(1);

       stmt.close();
       rs.close();


       // Only logged: the method goes on, since boundary links may still give the partition a
       // non-empty blob.
       if (numInternalLinks == 0)
       {
         logInfoMessage ("No internal links in partition " + p_pid);
       }

       logInfoMessage ("Partition ID : " + p_pid + "; Internal links :: " + numInternalLinks + "; In-boundary Links :: " + numInBoundaryLinks + "; Out-boundary links :: " + numOutBoundaryLinks + ";" );


       // Insert empty blob into USER_DATA table
       stmt = con.prepareStatement ("INSERT INTO " + userDataTableNameForQuery +
         " (partition_id, sampling_id, blob) " +
         " VALUES " +
         " (?, ?, EMPTY_BLOB())");
       // The row is inserted before the zero-link check, so an empty partition still gets a row
       // holding an empty blob.
       stmt.setInt (1, p_pid);
       stmt.setInt(2, p_sampling_id);

       int updated = stmt.executeUpdate();    // updated = # of records updated
       log.debug (updated + " row(s) updated in the user data table " + userDataTableNameForQuery);
       stmt.close();

       // A boundary link is counted in both of its partitions, as outgoing in one and incoming in
       // the other, so it gets a record in each blob. With 10 internal, 3 out and 2 in links the
       // header count is 15, matching the three sections below.
       int num_links = numInternalLinks + numOutBoundaryLinks + numInBoundaryLinks;
       // No header is written on this path, so the committed blob has zero length.
       if (num_links == 0)
       {
          logInfoMessage ("No links in Partition " + p_pid);
          con.commit();
          return;
       }

       //Retrieve blob object so that writing can be done to it.
       PreparedStatement blobStmt = con.prepareStatement ("SELECT blob FROM " + userDataTableNameForQuery +
         " WHERE partition_id = ? AND " +
         " sampling_id = ? " +
         " FOR UPDATE");
       // FOR UPDATE locks the row and returns a writable LOB locator for the empty blob just
       // inserted.
       blobStmt.setInt (1, p_pid);
       blobStmt.setInt (2, p_sampling_id);

       // Get contents of blob
       ResultSet blobRs = blobStmt.executeQuery();
       blobRs.next();
       blob = blobRs.getBlob(1);

       blobStmt.close();

       // LOB positions start at 1, so writing begins at the first byte.
       OutputStream   stream = blob.setBinaryStream (1L); // 1L is offset

       DataOutputStream dbFile = new DataOutputStream (stream);

       // Write partition data information
       // First write the data version string
       dbFile.writeInt(dataVersion.length());
       dbFile.writeChars(dataVersion);

       // Write partition id
       dbFile.writeInt(p_pid);

       // Write number of time series
       dbFile.writeInt(p_num_series);

       // Write number of links in partition
       dbFile.writeInt(num_links);

       int ts;       // time series index
       int i;        // variable index

       // For each link in partition p_pid, retrieve time series data and write out to blob
       logInfoMessage ("***Writing user data information for Links for partition " + p_pid + "***");

       // The timer is restarted before each of the three sections, so each logged time covers one
       // section only.
       bef_time = System.currentTimeMillis();

       // Build string with speed series names: ls.speed_series_1, ls.speed_series_2, ...
       String resultSeries = "";
       // The same column list serves all three data queries, so every section has the same column
       // layout.
       for (i = 1; i <= p_num_series; i++)
       {
         resultSeries = resultSeries + "ls.speed_series_" + i;
         if (i < p_num_series)
           resultSeries = resultSeries + ",";
       }

       // Statement for extracting relevant information from internal link

       stmt = con.prepareStatement (
               "SELECT ls.link_id,ls.spweekday,ls.spweekend," + resultSeries +
               " FROM " + linkTableNameForQuery + " ls "     +
               " WHERE ls.snode_pid = ls.enode_pid AND "     +
               " ls.snode_pid=? AND "                        +
               "ls.sampling_id=? ");
         // The same filter as the internal-link count, so this section writes exactly
         // numInternalLinks records.
         stmt.setInt(1, p_pid);
         stmt.setInt(2, p_sampling_id);

         rs = stmt.executeQuery();
         int count = 1;
         logInfoMessage("INTERNAL LINKS");

         while (rs.next())
         {
           linkId = rs.getLong(1);

           short spweekday = rs.getShort(2);
           short spweekend = rs.getShort(3);

           // A link record starts with the 8-byte id; one entry per series follows.
           dbFile.writeLong(linkId);

           count++;

           // Series 2 through 6 use the weekday speed; the others use the weekend speed
           for (i = 4, ts = 1; i <= p_num_series+3; i++, ts++)
           {
             // Series numbers run 1 to p_num_series, matching result columns 4 to p_num_series +
             // 3.
             dbFile.writeShort(ts); 

             // With 7 series, entries 1 and 7 fall back to the weekend speed and entries 2 to 6 to
             // the weekday speed.
             short sp = (ts > 1 && ts < 7) ? spweekday : spweekend;

             // A NULL column gives a null Array, written as a no-data entry with only the fallback
             // speed.
             Array array = (Array) rs.getObject(i);
             BigDecimal[] value = null;

             numIntervals = endTimeIndex - startTimeIndex + 1;
             int numEntries = 0;
             numEntries++;

             if (array != null)
             {
               // Flag 1: a change list follows.
               dbFile.writeInt(1);

               value = (BigDecimal[]) array.getArray();

               short[] newarray = new short[numIntervals];

               // Write the first speed, then only the times at which the speed changes. A null first
               // element is written as the fallback speed.
               short prevSpeed = (value[startTimeIndex] != null) ? value[startTimeIndex].shortValue() : sp;
               // The opening time is always 1 even if startTimeIndex is not 0; later times are
               // absolute indexes into the array.
               dbFile.writeShort(1);
               dbFile.writeShort(prevSpeed);
               numEntries++;
               // Only changes are written: values [30, 30, 30, 45] from index 0 give 1/30 and 3/45
               // before the closing pair.
               for (int j = startTimeIndex + 1; j <= endTimeIndex; j++)
               {
                 if (value[j] != null)
                 {
                   short speed = value[j].shortValue();
                   if (speed != prevSpeed)
                   {
                     dbFile.writeShort((short) j);
                     dbFile.writeShort(speed);
                     prevSpeed = speed;
                     numEntries++;
                   }
                 }
               }

               // The closing pair carries time 0 and the fallback speed.
               dbFile.writeShort(0);
               dbFile.writeShort(sp);

             }
             else
             {
               // Flag 0 with only the closing pair; no change list.
               dbFile.writeInt(0);
               dbFile.writeShort(0);

               dbFile.writeShort(sp);
             }

           // Ends every series entry of an internal link.
           dbFile.writeShort( -999);
         }
       }

       // Flushes the buffer after the section while the LOB stream stays open for the next
       // section.
       dbFile.flush();

       stmt.close();
       rs.close();

       aft_time = System.currentTimeMillis();
       logInfoMessage ("Time taken (Internal Links): " +  (aft_time - bef_time) / 1000 + "  sec.");

       // Asks the JVM for a collection between sections.
       Runtime.getRuntime().gc();   // Garbage collection

       // Serialize and write out boundary links in partition p_pid leaving the partition 
       bef_time = System.currentTimeMillis();

       // Statement for extracting relevant information from out boundary link
       logInfoMessage("OUT BOUNDARY LINKS");
       stmt = con.prepareStatement (
                 "SELECT ls.link_id,ls.spweekday,ls.spweekend," + resultSeries +
                 " FROM " + linkTableNameForQuery + " ls "     +
                 " WHERE ls.snode_pid <> ls.enode_pid AND "    +
                 " ls.snode_pid=? AND "                        +
                 "ls.sampling_id=? ");

       // Same filter as the outgoing count, so this section writes numOutBoundaryLinks records.
       stmt.setInt (1, p_pid);
        stmt.setInt(2, p_sampling_id);

       rs = stmt.executeQuery();
       // count restarts for this section; no progress is logged from it here.
       count = 1;
       while (rs.next())
       {
         linkId = rs.getLong(1);

         short spweekday = rs.getShort(2);
         short spweekend = rs.getShort(3);

         // Records continue right after the last internal link record, with no section separator
         // in the blob.
         dbFile.writeLong(linkId);
         count++;

         // Series 2 through 6 use the weekday speed; the others use the weekend speed
         for (i = 4, ts = 1; i <= p_num_series+3; i++, ts++)
         {
           dbFile.writeShort(ts); 

           // Same fallback choice as in the internal section: weekday speed for series 2 to 6,
           // weekend speed otherwise.
           short sp = (ts > 1 && ts < 7) ? spweekday : spweekend;

           Array array = (Array) rs.getObject(i);
           BigDecimal[] value = null;

           numIntervals = endTimeIndex - startTimeIndex + 1;
           int numEntries = 0;
           numEntries++;

           if (array != null)
           {
             dbFile.writeInt(1);

             // The elements must be BigDecimal, or the cast fails and the catch throws Error.
             value = (BigDecimal[]) array.getArray();

             short[] newarray = new short[numIntervals];

             // Write the first speed, then only the times at which the speed changes. A null first
             // element is written as the fallback speed.
             short prevSpeed = (value[startTimeIndex] != null) ? value[startTimeIndex].shortValue() : sp;
             dbFile.writeShort(1);
             dbFile.writeShort(prevSpeed);
             numEntries++;
             for (int j = startTimeIndex + 1; j <= endTimeIndex; j++)
             {
               if (value[j] != null)
               {
                 short speed = value[j].shortValue();
                 if (speed != prevSpeed)
                 {
                   // Exact only for indexes up to 32767.
                   dbFile.writeShort((short) j);
                   dbFile.writeShort(speed);
                   prevSpeed = speed;
                   numEntries++;
                 }
               }
             }
             // Closing pair of time 0 and fallback speed.
             dbFile.writeShort(0);
             dbFile.writeShort(sp);
           }
           else
           {
             dbFile.writeInt(0);
             dbFile.writeShort(0);

             dbFile.writeShort(sp);
           }

           // End marker for each outgoing series entry.
           dbFile.writeShort( -999);

         }
       }

       // The buffer is emptied before the incoming section starts.
       dbFile.flush();

       stmt.close();
       rs.close();

       aft_time = System.currentTimeMillis();
       logInfoMessage("Time taken (Out Boundary Links): " + (aft_time - bef_time) / 1000 + "  sec.");

       Runtime.getRuntime().gc();   // Garbage collection

       // Serialize and write out boundary links in partition p_pid entering the partition 
       bef_time = System.currentTimeMillis();

       // Statement for extracting relevant information from in boundary link
       logInfoMessage("IN BOUNDARY LINKS");
       stmt = con.prepareStatement (
                 "SELECT ls.link_id,ls.spweekday,ls.spweekend," + resultSeries +
                 " FROM " + linkTableNameForQuery + " ls "     +
                 " WHERE ls.snode_pid <> ls.enode_pid AND "    +
                 " ls.enode_pid=? AND "                        +
                 "ls.sampling_id=? ");

       // Same filter as the incoming count, so this section writes numInBoundaryLinks records.
       stmt.setInt (1, p_pid);
       stmt.setInt(2, p_sampling_id);

       rs = stmt.executeQuery();
       count = 1;
       while (rs.next())
       {
         linkId = rs.getLong(1);

         short spweekday = rs.getShort(2);
         short spweekend = rs.getShort(3);

         // Incoming records follow the outgoing ones directly.
         dbFile.writeLong(linkId);
         count++;

         // Series 2 through 6 use the weekday speed; the others use the weekend speed
         for (i = 4, ts = 1; i <= p_num_series+3; i++, ts++)
         {

           // Here the fallback is chosen before the series number is written; the bytes written
           // are the same as in the other sections.
           short sp = (ts > 1 && ts < 7) ? spweekday : spweekend;
           dbFile.writeShort(ts); 

           Array array = (Array) rs.getObject(i);
           BigDecimal[] value = null;

           numIntervals = endTimeIndex - startTimeIndex + 1;
           int numEntries = 0;
           numEntries++;

           if (array != null)
           {
             dbFile.writeInt(1);

             value = (BigDecimal[]) array.getArray();

             short[] newarray = new short[numIntervals];

             // Write the first speed, then only the times at which the speed changes. A null first
             // element is written as the fallback speed.
             short prevSpeed = (value[startTimeIndex] != null) ? value[startTimeIndex].shortValue() : sp;
             dbFile.writeShort(1);
             dbFile.writeShort(prevSpeed);
             numEntries++;
             for (int j = startTimeIndex + 1; j <= endTimeIndex; j++)
             {
               if (value[j] != null)
               {
                 short speed = value[j].shortValue();
                 if (speed != prevSpeed)
                 {
                   // Exact only for indexes up to 32767.
                   dbFile.writeShort((short) j);
                   dbFile.writeShort(speed);
                   prevSpeed = speed;
                   numEntries++;
                 }
               }
             }
             // Closing pair of time 0 and fallback speed.
             dbFile.writeShort(0);
             dbFile.writeShort(sp);
           }
           else
           {
             dbFile.writeInt(0);
             dbFile.writeShort(0);

             dbFile.writeShort(sp);
           }

           // End marker for each incoming series entry.
           dbFile.writeShort(-999);
         }
       }

       dbFile.flush();

       stmt.close();
       rs.close();

       aft_time = System.currentTimeMillis();

       logInfoMessage ("Time taken (In Boundary Links): " +  (aft_time - bef_time) / 1000 + "  sec.");

       Runtime.getRuntime().gc();   // Garbage collection

       // The LOB stream is closed only after all three sections, and before the commit, so the
       // whole blob is written when the transaction commits.
       stream.close();
       blobRs.close();
       blobStmt.close();

       // Commit keeps the row and its contents and releases the row lock.
       con.commit();

   }
   catch (Exception p_e)
   {
     p_e.printStackTrace();
     // logErrorMessage throws Error after writing, so this is the last statement run; the finally
     // block still closes the log.
     logErrorMessage("User Data Generation failed for partition " + 
         p_pid + "; Check Link " + linkId);
     logErrorMessage(p_e);
   }
   finally
   {
     // Leaves logFile closed; callers reopen it after each call.
     try { logFile.close(); } catch (Exception e) { e.printStackTrace(); }
   } // finally
  }   // end writeTemporalUserData method

   //-----------------------------------------------------
   // Method to check if table exists in traffic schema.
   //-----------------------------------------------------
   static private boolean tableExists(Connection con, String tableName)
   {
      // Stays false when the query fails or finds no match.
      boolean tabExists = false;
      try
      {
          // TNAME is compared exactly and unquoted Oracle names are stored in uppercase, so the
          // name is uppercased before the check.
          tableName = tableName.toUpperCase();
          String tableNameForQuery = Util.checkSQLName(tableName, 128);   // check for SQL injection

          // TAB lists the objects of the current schema, so a view or synonym with that name also
          // counts as existing.
          PreparedStatement stmt = con.prepareStatement ("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");

          stmt.setString(1, tableNameForQuery);
          ResultSet rs = stmt.executeQuery();

          // COUNT(*) returns one row; a non-zero count means the name was found.
          if (rs.next() && rs.getInt(1) != 0)
          {
             tabExists = true;
          }

          rs.close();
          stmt.close();
      }
      catch (Exception p_e) { p_e.printStackTrace(); }

      // Any exception, including a rejected name, is printed and reported as false.
      return tabExists;
    }     // end tableExists

  //-----------------------------------------------------------------
  // Method to generate and serialize user data for partition pid.
  //-----------------------------------------------------------------

  public void writeTemporalUserDataForOnePartition(Connection con, String userDataFile, String NDMTrafficNetworkName,
      int pid, int p_sampling_id, String linkTableName, String userDataTableName)
      throws SQLException
  {
    Util.checkSQLName(NDMTrafficNetworkName, 128);    // check for SQL injection
    String partitionTableName = null;
    // This version string is written at the start of the blob header.
    String dataVersion = TrafficDataVersion.getTrafficDataVersion();

    try
    {
      String userDataTableNameForQuery = Util.checkSQLName(userDataTableName, 128);   // check for SQL injection
      String linkTableNameForQuery     = Util.checkSQLName(linkTableName, 128);       // check for SQL injection

      // The first log writer of this call; writeTemporalUserData closes and replaces it.
      logFile = new FileWriter(userDataFile,true);

      // Seven series means columns speed_series_1 to speed_series_7 must exist in the link table.
      int num_series = 7;
      // 1000 m / 3600 s, the km/h to m/s factor.
      float kmh_to_mps = 0.2777778F;

      // The old row for this partition and sampling id is removed first, so the insert in
      // writeTemporalUserData leaves only one row for those keys.
      if (tableExists (con, userDataTableNameForQuery))
      {
          PreparedStatement stmt = con.prepareStatement ("DELETE FROM " + userDataTableNameForQuery +
           " WHERE partition_id = ? AND sampling_id = ? ");

          stmt.setInt(1, pid);
          stmt.setInt(2, p_sampling_id);
          ResultSet rs = stmt.executeQuery();
          stmt.close();
          rs.close();
      }
     
      long before_time = System.currentTimeMillis();
      // The callee closes logFile in its finally block, hence the reopening below before more
      // logging.
      writeTemporalUserData (con, userDataFile, userDataTableNameForQuery, linkTableNameForQuery, num_series, p_sampling_id, pid, kmh_to_mps, dataVersion);

      // Reopens the log closed by writeTemporalUserData.
      logFile = new FileWriter(userDataFile,true);

      long after_time = System.currentTimeMillis();
      logInfoMessage ("Time taken for partition " + pid + " : " + (after_time - before_time) / 1000 + "  sec.");
      System.out.println ("Time : " + (after_time - before_time) / 1000 + "  sec.");

      Runtime.getRuntime().gc();

      long free = Runtime.getRuntime().freeMemory();

      long total = Runtime.getRuntime().totalMemory();
    }
    catch (Exception p_e)
    {
      p_e.printStackTrace();
      // Exceptions leave as SQLException; an Error thrown by logErrorMessage is not an Exception
      // and passes through unchanged.
      throw (p_e instanceof SQLException) ? (SQLException) p_e : new SQLException(p_e);
    }
    finally
    {
        try { logFile.close(); } catch (Exception e) { e.printStackTrace(); }
    }
  }   // end writeTemporalUserDataForOnePartition method

  //-----------------------------------------------------------------
  // Method to generate and serialize user data for all partitions.
  //-----------------------------------------------------------------

  public void writeTemporalUserDataForAllPartition(Connection con, String userDataFile, String NDMTrafficNetworkName,
      int samplingId, String linkTableName, String userTableName, boolean delete) throws SQLException
  {
    // Used only for the metadata lookup, where it is compared in uppercase.
    String NDMTrafficNetworkNameForQuery = Util.checkSQLName(NDMTrafficNetworkName, 128);    // check for SQL injection
    String dataVersion                  = TrafficDataVersion.getTrafficDataVersion();
    userTableName = Util.checkSQLName(userTableName, 128);
    linkTableName = Util.checkSQLName(linkTableName, 128);
    try
    {
       // Diagnostics go to standard output only; any exception here is printed and generation
       // continues.
       System.out.println("Log file : " + userDataFile);
       File f = new File (userDataFile);
       if (f.exists()) System.out.println("File exists");
       else   System.out.println("File not found!");
       if ( f.canWrite() ) System.out.println ("Can Write");
       else System.out.println("Cannot Write");
    }
    catch (Exception e)
    {
      System.out.println("At file check");
      e.printStackTrace();
    }


    try
    {
      PreparedStatement stmt;
      ResultSet rs;
      long before_time;
      String sql;
      before_time = System.currentTimeMillis();
      // Opened in append mode, so earlier runs' messages stay in the file.
      logFile = new FileWriter(userDataFile,true);
      
      // Holds the data version as a single row, replaced on each run.
      String tableName = "NDM_TRAFFIC_DATA_VERSION";

    /* Stores the data version number as a set of characters */

    if (tableExists(con, tableName))
       sql = "TRUNCATE TABLE " + tableName;
    else
       sql = "CREATE TABLE " + tableName + "  (data_version varchar2(32)) ";

    Statement lstmt = con.createStatement();

    // TRUNCATE empties an existing table and CREATE makes a new one; either way the table is empty
    // before the insert below.
    lstmt.executeUpdate(sql);
    con.commit();

    lstmt.close();

    PreparedStatement estmt = 
       con.prepareStatement("INSERT INTO "+ tableName + " values (?)");

    // After this insert the table holds exactly one row with the current version.
    estmt.setString(1, dataVersion);

    ResultSet ers = estmt.executeQuery();
    ers.next();

    estmt.close();
    ers.close();
    logInfoMessage ("Traffic data version set to " + dataVersion);

      logInfoMessage ("Starting blob generation");
      // NOLOGGING is passed to Oracle as part of the table definition.
      String createUserBLOBTableSql = 
      "CREATE TABLE " + userTableName + " (partition_id number, sampling_id number, blob BLOB) " +
      " NOLOGGING";

      // A new table has no blobs for any sampling id, so no delete or existence check is needed on
      // this branch.
      if (!tableExists(con, userTableName ))
      {
        logInfoMessage ("User data table " + userTableName + " does not exist");
         logInfoMessage ("Creating User data table " + userTableName);
         stmt = con.prepareStatement (createUserBLOBTableSql);
         rs = stmt.executeQuery();
         stmt.close();
         con.commit();
      }
      else 
      {
        // With delete set, every blob of this sampling id is removed before regeneration.
        if (delete)
        {
          
          logInfoMessage ("Deleting rows for sampling ID = " + samplingId + " in " + userTableName);
          stmt = con.prepareStatement ("DELETE FROM " + userTableName +
                                          " WHERE sampling_id = ? ");
          stmt.setInt (1, samplingId);
          rs = stmt.executeQuery();
          stmt.close();
          con.commit();
        }
        else            // Check if blobs exists.  If exists tell user to 
                        // set delete parameter to true
        {
          // Without delete, an existing blob for this sampling id stops the whole run before any
          // partition is written.
          int numBlobs = 0;
          stmt = con.prepareStatement ("SELECT count(*) FROM " + userTableName + " WHERE sampling_id = ? ");
          stmt.setInt (1, samplingId);
          rs = stmt.executeQuery();

          if (rs.next()) numBlobs = rs.getInt(1);
          stmt.close();

          if (numBlobs > 0)
          {
             logInfoMessage ("Blobs exist for sampling ID = " + samplingId + " in " + userTableName);
             logInfoMessage ("Set overwrite to TRUE to regenerate blobs");
             // The finally block still closes the log on this early return.
             return;
          }
        }
      }

      // Seven series, as in writeTemporalUserDataForOnePartition.
      int num_series = 7;
      float kmh_to_mps = 0.2777778F;

      // Find the partition_table name for NDM_Traffic network
      stmt = con.prepareStatement ("SELECT partition_table_name " +
         "FROM  user_sdo_network_metadata  " +
         "WHERE upper(network) = ? ");

      // Network names are matched case-insensitively by uppercasing both sides.
      stmt.setString(1, NDMTrafficNetworkNameForQuery.toUpperCase());
      rs = stmt.executeQuery();
         
      // If the network has no metadata row, getString throws, and the catch logs and throws Error.
      rs.next();
      String partitionTableName = rs.getString(1);
      stmt.close();
      rs.close();
           
      // Count partitions
      partitionTableName  = Util.checkSQLName(partitionTableName, 128);    // check for SQL injection 
      // Partitions are processed in ascending id order, once per distinct id.
      stmt = con.prepareStatement ("SELECT distinct partition_id " +
      "FROM " + partitionTableName + " ORDER BY partition_id " );

      rs = stmt.executeQuery();

      int pid= 0;
      int x = 0;
      while (rs.next())
      {
          x = x + 1;
          pid = rs.getInt(1);
          System.out.println(x + ":  PID = " + pid);
        logInfoMessage ("Creating user data for partition " + pid);
        long bef_time = System.currentTimeMillis();
        // Each call closes logFile in its finally block, so the next line reopens it.
        writeTemporalUserData(con, userDataFile, userTableName, linkTableName, 
            num_series, samplingId, pid, kmh_to_mps, dataVersion);
        logFile = new FileWriter(userDataFile,true);
        long aft_time = System.currentTimeMillis();
        logInfoMessage ("Time : " + (aft_time - bef_time) / 1000 + "  sec.");
        System.out.println ("Time : " + (aft_time - bef_time) / 1000 + "  sec.");
        Runtime.getRuntime().gc();
        long f = Runtime.getRuntime().freeMemory();
        long t = Runtime.getRuntime().totalMemory();
      }

      rs.close();
      stmt.close();

      // Closes and reopens the writer before partition zero; the callee closes it again on entry.
      logFile.close();
      logFile = new FileWriter(userDataFile,true);
  
      // Partition 0 holds the links of link level 2
      long bef_time = System.currentTimeMillis();
      // Partition 0 is generated last, from the link level 2 links, whatever ids the partition
      // table holds.
      writeTemporalUserDataForPartitionZero(con, userDataFile, userTableName, 
          linkTableName, num_series, samplingId, 0, kmh_to_mps, dataVersion);
      // Reopened because writeTemporalUserDataForPartitionZero closed it.
      logFile = new FileWriter(userDataFile,true);
      long aft_time = System.currentTimeMillis();
      logInfoMessage("Time : " + (aft_time - bef_time) / 1000 + "  sec.");

      Runtime.getRuntime().gc();

      aft_time = System.currentTimeMillis();     // end time
      // Measured from before the version table setup, so it covers the whole run.
      logInfoMessage ("Total Time taken  = " + (aft_time - before_time) / 1000 + " sec");
    }
    catch (Exception p_e) 
    { 
      // An Error from logErrorMessage is not caught here, so it leaves the method after the
      // finally block runs.
      p_e.printStackTrace();
      logErrorMessage(p_e); 
    }
    finally
    {
       try { logFile.close(); } catch (Exception e) { e.printStackTrace(); }
    }
  }   // end writeTemporalUserDataForAllPartition method

   //----------------------------------------------------------------------------
   // Print error message 
   //----------------------------------------------------------------------------
   protected static void logErrorMessage(Exception p_e)
   {
      // The String variant adds its own prefix, so the logged line reads "[ERROR] [ERROR]
      // Exception thrown : " followed by the message.
      logErrorMessage("[ERROR] Exception thrown : \n        " + 
         p_e.getMessage());
   }

   /**
    * Always throws Error after logging, so code after a call does not run and catch (Exception)
    * blocks in callers do not catch it.
    */
   protected static void logErrorMessage(String p_msg)
   { 
     // writeDate true puts a timestamp line before each error message.
     logMessage("[ERROR] " + p_msg, true);
     throw new Error("User data generation failed!");
   }

   protected static void logInfoMessage(String p_msg)
   { logMessage("[INFO] " + p_msg, false); }

   protected static void logMessage(String p_msg) { logMessage(p_msg, false); }

   /**
    * Flushes after every message so the log holds everything written up to a failure; a null or
    * closed writer leads to an Error.
    */
   protected static void logMessage(String p_msg, boolean writeDate)
  {
    try
    {
      // Date.toString() formats the timestamp in the JVM default time zone.
      if (writeDate) logFile.write((new Date()).toString() + "\n");
      logFile.write(p_msg+"\n");
      logFile.flush();
    }
    catch (Exception e)
    { 
      e.printStackTrace();
      throw new Error("Failure in writing to log file"); 
    }
  }

}
