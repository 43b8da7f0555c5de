/*
 * Reads binary traffic blobs stored per partition_id and sampling_id, parses them with a
 * DataInputStream, and writes either validation summaries or speed rows back to the database. A
 * blob starts with a header: a length-prefixed char version string, the partition id, a pattern
 * count and a link count. Then, for each link, it holds a long link id, and for each pattern a
 * short id, an int and a list of shorts ended by -999. validateTrafficUserData prepares a report
 * table and hands off to the full or the basic reader. The translate entry points create or reset
 * their tables and pass each blob to a translateTrafficUserDataBlob overload, which inserts rows
 * in JDBC batches committed every batchSize links. All methods share the static logFile writer, so
 * each logging method opens it first and reopens it after callees that close or replace it.
 */
package oracle.spatial.network.apps.traffic;

import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import oracle.jdbc.OracleConnection;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * TrafficDataValidator
 * 
 * Reads user specified traffic speed data blobs from a database table and
 * provides methods to validate them and to translate them into speed tables.
 * 
 * A speed value of -999 marks the end of the value list of a pattern.
 */
public class TrafficDataValidator
{
    private static final Logger logger =
        Logger.getLogger(TrafficDataValidator.class.getName());
    /**
     * Every log method writes through this writer without a null check, so a method must open it
     * before its first log call. Methods open it in append mode, so earlier report text is kept.
     * readTemporalBlob, readTrafficUserData, readTrafficUserDataForBasics and
     * checkTablesAndSchemas close it in their finally blocks, so their callers must reopen it
     * before logging again.
     */
    private static FileWriter logFile = null;

    /** Network name to be validated */
    public static String networkName = "";

    /**
     * Returns null in every case.
     */
    public String getXMLSchema()
    {
        return null;
    }

    /**
     * Method to check the user specified traffic data for correctness and
     * completeness.
     * @param connection database connection
     * @param blobTableName user specified traffic data blob table name
     * @param targetTableName name of the table that contains the report output
     * from this method
     * @param logFileName name of the file to write the report
     * @throws SQLException operation failure
     */
    public static void readTrafficUserData(Connection connection,
        String blobTableName, int partitionId, int samplingId,
        String targetTableName, String logFileName) throws SQLException
    {
        // The values returned by Util.checkSQLName, not the raw arguments, are what reach
        // readTemporalBlob and the INSERT text below. Partition and sampling ids are bound as
        // parameters instead.
        String BLOB_TBL = Util.checkSQLName(blobTableName, 128);
        String TARGET_TBL = Util.checkSQLName(targetTableName, 128);
        Blob userDataBlob = null;

        // These three track how far parsing has gone, so the catch block can report the link, the
        // count of links read and the pattern id in use when reading or inserting fails.
        long cLinkId = 0;
        int linkCount = 0;
        short currentPattern = 0;
        try
        {
            // A writer left open by an earlier call is closed before a new one is opened on the
            // same file.
            if (logFile != null)
                logFile.close();
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);

            // readTemporalBlob closes the writer opened just above and opens and closes its own,
            // so the writer is closed when this call returns.
            userDataBlob =
                    readTemporalBlob(connection, BLOB_TBL, partitionId,
                        samplingId, logFileName);
            //It is re-opened as readTemporalBlob closes the file
            logFile = new FileWriter(logFileName, true);
            // A missing row and a zero-length blob are treated alike: an info line is logged,
            // nothing is inserted, and the finally block closes the log.
            if (userDataBlob == null || userDataBlob.length() == 0)
            {
                logInfoMessage("There is no traffic blob for partition " +
                    partitionId);
                return;
            }
            InputStream istream = userDataBlob.getBinaryStream();
            DataInputStream ds = new DataInputStream(istream);
            // <version> <partitionId> <nPatterns> <nLinks>
            int versionLen = ds.readInt();
            // The version is stored as an int count followed by that many two-byte chars, as
            // DataInputStream.readChar reads them. A count of 3 therefore consumes 4 + 6 = 10
            // bytes before the partition id.
            char[] schemaChars = new char[versionLen];
            for (int i = 0; i < versionLen; i++)
            {
                schemaChars[i] = ds.readChar();
            }
            String version = new String(schemaChars);
            logInfoMessage("Version Info : " + versionLen + ", " + version);

            // These three ints follow the version directly. lPartitionId is the partition the blob
            // says it holds and is compared with the requested one before any row is written.
            int lPartitionId = ds.readInt();
            int nPatterns = ds.readInt();
            int nLinks = ds.readInt();

            // On a mismatch the method returns after logging and leaves the target table
            // unchanged; the finally block still closes the log.
            if (partitionId != lPartitionId)
            {
                logInfoMessage("PartitonId in the Blob (" + lPartitionId +
                    ") is not the same as " + "requested partition ID (" +
                    partitionId + ")");
                return;
            }
            //validate and populate table
            String qry =
                "INSERT INTO " + TARGET_TBL +
                " (partition_id, sampling_id, link_id, " +
                "  max_speed_1, max_speed_2, max_speed_3, " +
                "  max_speed_4, max_speed_5, max_speed_6, " +
                "  max_speed_7, min_speed_1, min_speed_2, " +
                "  min_speed_3, min_speed_4, min_speed_5, " +
                "  min_speed_6, min_speed_7, " +
                "  length_1, length_2, length_3, length_4," +
                "  length_5, length_6, length_7) " +
                " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

            // Twenty-four placeholders: partition, sampling and link id, then seven max speeds,
            // seven min speeds and seven lengths, one of each for pattern slots 1 to 7.
            PreparedStatement pStmt = connection.prepareStatement(qry);

            // The batch size here is fixed at 1000 rows, not taken from a parameter as in the
            // translate methods.
            int batchSize = 1000; // Size of JDBC batches
            int numRecs = nLinks; // Number of records to be inserted
            int remainder = 0; // Is there a remainder
            // numInsTimes and remainder control the final partial flush. With 2500 links,
            // numInsTimes is 3 and remainder is 1. Two full batches run at links 1000 and 2000,
            // and the last 500 are sent when link 2500 is read with recsDone equal to 2.
            int numInsTimes = (numRecs / batchSize + 1);
            int recsDone = 0; // Number of batches executed
            if ((numRecs % batchSize) != 0)
                remainder = 1;
            long startTime, endTime, lastTime;
            startTime = System.currentTimeMillis();
            lastTime = startTime;
            // Links must be read strictly in blob order. The stream is sequential, and a link's
            // size is only known by scanning to the -999 marker of each of its patterns.
            for (int i = 0; i < nLinks; i++)
            {
                linkCount = (i + 1);
                //link id
                cLinkId = ds.readLong();
                // Defaults for slots the blob does not fill: max 0, min 32767 (Short.MAX_VALUE)
                // and length 0. A blob with nPatterns of 5 leaves slots 6 and 7 at these values.
                short max_speed_1 = 0;
                short max_speed_2 = 0;
                short max_speed_3 = 0;
                short max_speed_4 = 0;
                short max_speed_5 = 0;
                short max_speed_6 = 0;
                short max_speed_7 = 0;

                short min_speed_1 = 32767;
                short min_speed_2 = 32767;
                short min_speed_3 = 32767;
                short min_speed_4 = 32767;
                short min_speed_5 = 32767;
                short min_speed_6 = 32767;
                short min_speed_7 = 32767;

                short len_1 = 0;
                short len_2 = 0;
                short len_3 = 0;
                short len_4 = 0;
                short len_5 = 0;
                short len_6 = 0;
                short len_7 = 0;

                // Only the first seven patterns land in a slot. Later ones are still read to the
                // end of their list, which keeps the stream aligned for the next link.
                for (int npatt = 0; npatt < nPatterns; npatt++)
                {
                    currentPattern = ds.readShort();
                    // nPairs is read to move past its four bytes. The loop below finds the end of
                    // the list by the -999 marker, not by this count.
                    int nPairs = ds.readInt();

                    short val = 0;
                    short prev_val = 0;
                    // min_val starts at Short.MAX_VALUE, and is_min records whether any speed was
                    // strictly below it.
                    short min_val = 32767;
                    boolean is_min = false;
                    //read pairs
                    int cnt = 0;
                    ArrayList timestamps = new ArrayList();
                    ArrayList speeds = new ArrayList();
                    int SPD_NO_DATA = -999;

                    // Values alternate timestamp then speed, counted from 1: an odd cnt is a
                    // timestamp, an even cnt a speed. For 0, 50, 60, 40, 120, 45, -999 the
                    // timestamps are 0, 60, 120, the speeds are 50, 40, 45, and min_val is 40. On
                    // the marker, continue jumps to the while test, which then ends the loop.
                    do
                    {
                        cnt++;
                        val = ds.readShort();
                        if (val == SPD_NO_DATA)
                            continue;
                        if (cnt % 2 == 1)
                        {
                            timestamps.add(new Short(val));
                        }
                        else
                        {
                            speeds.add(new Short(val));
                            if (val < min_val)
                            {
                                min_val = val;
                                is_min = true;
                            }
                        }
                    }
                    while (val != SPD_NO_DATA); //end of list

                    //repack patterns into arrays
                    short[] lt = new short[timestamps.size()];
                    short[] lv = new short[speeds.size()];

                    // The speed count is what gets stored as the pattern's length: 3 in the
                    // example above.
                    short numElements = (short)speeds.size();
                    // Both lists are indexed by the timestamp count, so each pattern is expected
                    // to carry whole timestamp and speed pairs.
                    for (int ii = 0; ii < timestamps.size(); ii++)
                    {
                        lt[ii] = ((Short)timestamps.get(ii)).shortValue();
                        lv[ii] = ((Short)speeds.get(ii)).shortValue();
                    }
                    // If no speed fell below Short.MAX_VALUE, every speed equals it, so taking the
                    // last one gives that same value.
                    if (!is_min)
                    {
                        min_val = lv[lv.length - 1];
                    }
                    // Slot N gets pattern N's last speed as its max_speed value, its smallest
                    // speed as min_speed and its speed count as length. In the example above these
                    // are 45, 40 and 3.
                    switch (npatt + 1)
                    {
                        case 1:
                            max_speed_1 = lv[lv.length - 1];
                            min_speed_1 = min_val;
                            len_1 = numElements;
                            break;
                        case 2:
                            max_speed_2 = lv[lv.length - 1];
                            min_speed_2 = min_val;
                            len_2 = numElements;
                            break;
                        case 3:
                            max_speed_3 = lv[lv.length - 1];
                            min_speed_3 = min_val;
                            len_3 = numElements;
                            break;
                        case 4:
                            max_speed_4 = lv[lv.length - 1];
                            min_speed_4 = min_val;
                            len_4 = numElements;
                            break;
                        case 5:
                            max_speed_5 = lv[lv.length - 1];
                            min_speed_5 = min_val;
                            len_5 = numElements;
                            break;
                        case 6:
                            max_speed_6 = lv[lv.length - 1];
                            min_speed_6 = min_val;
                            len_6 = numElements;
                            break;
                        case 7:
                            max_speed_7 = lv[lv.length - 1];
                            min_speed_7 = min_val;
                            len_7 = numElements;
                            break;
                    }// end switch
                } // end of patterns
                // Partition and sampling ids are ints but are bound as longs; the link id is the
                // long read from the blob.
                pStmt.setLong(1, partitionId);
                pStmt.setLong(2, samplingId);

                pStmt.setLong(3, cLinkId);
                pStmt.setShort(4, max_speed_1);
                pStmt.setShort(5, max_speed_2);
                pStmt.setShort(6, max_speed_3);
                pStmt.setShort(7, max_speed_4);
                pStmt.setShort(8, max_speed_5);
                pStmt.setShort(9, max_speed_6);
                pStmt.setShort(10, max_speed_7);

                pStmt.setShort(11, min_speed_1);
                pStmt.setShort(12, min_speed_2);
                pStmt.setShort(13, min_speed_3);
                pStmt.setShort(14, min_speed_4);
                pStmt.setShort(15, min_speed_5);
                pStmt.setShort(16, min_speed_6);
                pStmt.setShort(17, min_speed_7);

                pStmt.setShort(18, len_1);
                pStmt.setShort(19, len_2);
                pStmt.setShort(20, len_3);
                pStmt.setShort(21, len_4);
                pStmt.setShort(22, len_5);
                pStmt.setShort(23, len_6);
                pStmt.setShort(24, len_7);

                // The row is queued in both branches. The else branch also sends and commits the
                // queue when this link completes a batch of 1000.
                if (((i + 1) % batchSize) != 0)
                {
                    // If more records to follow
                    pStmt.addBatch();
                }
                else
                {
                    pStmt.addBatch();
                    pStmt.executeBatch();
                    connection.commit();
                    recsDone++;
                    endTime = System.currentTimeMillis();
                    lastTime = endTime;
                }
                // Flush the remaining records after the last link
                if ((recsDone == (numInsTimes - 1)) && (linkCount == nLinks) &&
                    (remainder == 1))
                {
                    // Runs on the last link only when nLinks is not a multiple of 1000, sending
                    // the rows queued after the last full batch. When nLinks is an exact multiple,
                    // the else branch above has already sent them.
                    pStmt.executeBatch();
                    connection.commit();
                    recsDone++;
                }
            } //end of links

            if (pStmt != null)
                pStmt.close();
        }
        catch (Exception e)
        {
            // Failures go to standard output, not the log, with the partition, last link id, links
            // read and pattern id captured during parsing. The exception is not rethrown, so the
            // caller sees a normal return.
            System.out.println("Exception::::Partition ID = " + partitionId);
            System.out.println("Link ID = " + cLinkId);
            System.out.println("Number of links already read = " + linkCount);
            System.out.println("Current Pattern ID = " + currentPattern);
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // This runs on early returns as well. Any later logging call needs the writer
                // opened again.
                logFile.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks only the blob header. It reads the version, pattern count and link count and writes
     * them as one report row, without parsing any link data. The log handling matches
     * readTrafficUserData: the writer is reopened after readTemporalBlob and closed in finally.
     */
    public static void readTrafficUserDataForBasics(Connection connection,
        String blobTableName, int partitionId, int samplingId,
        String targetTableName, String logFileName) throws SQLException
    {
        String BLOB_TBL = Util.checkSQLName(blobTableName, 128);
        String TARGET_TBL = Util.checkSQLName(targetTableName, 128);
        Blob userDataBlob = null;

        try
        {
            if (logFile != null)
                logFile.close();
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);

            userDataBlob =
                    readTemporalBlob(connection, BLOB_TBL, partitionId,
                        samplingId, logFileName);
            //It is re-opened as readTemporalBlob closes the file
            logFile = new FileWriter(logFileName, true);
            // An absent or zero-length blob adds no row to the report table.
            if (userDataBlob == null || userDataBlob.length() == 0)
            {
                logInfoMessage("There is no traffic blob for partition " +
                    partitionId);
                return;
            }
            InputStream istream = userDataBlob.getBinaryStream();
            DataInputStream ds = new DataInputStream(istream);
            // <version> <partitionId> <nPatterns> <nLinks>
            int versionLen = ds.readInt();
            // The version is parsed as in readTrafficUserData: an int length, then that many
            // chars.
            char[] schemaChars = new char[versionLen];
            for (int i = 0; i < versionLen; i++)
            {
                schemaChars[i] = ds.readChar();
            }
            String version = new String(schemaChars);
            logInfoMessage("Version Info : " + versionLen + ", " + version);

            int lPartitionId = ds.readInt();
            int nPatterns = ds.readInt();
            int nLinks = ds.readInt();

            // The summary row is written only when the blob's own partition id matches the
            // requested one.
            if (partitionId != lPartitionId)
            {
                logInfoMessage("PartitonId in the Blob (" + lPartitionId +
                    ") is not the same as " + "requested partition ID (" +
                    partitionId + ")");
                return;
            }
            //validate and populate table
            String qry =
                "INSERT INTO " + TARGET_TBL +
                " (partition_id, sampling_id, number_of_patterns, " +
                "  number_of_links, version)  " + " VALUES (?,?,?,?,?) ";

            // The columns match the header layout created in validateTrafficUserData, whose
            // version column is varchar2(32). The target table must already have that layout.
            PreparedStatement pStmt = connection.prepareStatement(qry);

            // lPartitionId is bound here; after the check above it equals partitionId.
            pStmt.setInt(1, lPartitionId);
            pStmt.setInt(2, samplingId);
            pStmt.setInt(3, nPatterns);
            pStmt.setInt(4, nLinks);
            pStmt.setString(5, version);

            ResultSet rs = pStmt.executeQuery();
            connection.commit();
            pStmt.close();
            rs.close();
        }
        catch (Exception e)
        {
            // Failures are printed to standard error and not rethrown.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                logFile.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the blob for one partition and sampling id. It returns null when no row matches,
     * when the stored blob is null, or when the query fails. If several rows match, only the first
     * one returned is used. The shared writer is opened only for the null-blob message and is
     * closed before returning, so callers reopen it.
     */
    private static Blob readTemporalBlob(Connection connection,
        String blobTableName, int partitionId, int samplingId,
        String logFileName) throws LODNetworkException, SQLException
    {
        Blob userDataBlob = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String tableName = Util.checkSQLName(blobTableName, 128);
        // Only the table name is concatenated; partition and sampling ids are bound. The blob is
        // read from the column named blob.
        String blobQuery =
            "SELECT blob" + " FROM " + tableName + " WHERE partition_id = ? AND " +
            " sampling_id = ?";
        try
        {
            if (logFile != null)
                logFile.close();
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);
            //Read blob from the blob table
            stmt = connection.prepareStatement(blobQuery);
            stmt.setInt(1, partitionId);
            stmt.setInt(2, samplingId);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                userDataBlob = rs.getBlob(1);
                if (userDataBlob == null)
                    logInfoMessage("No blob read for partition " + partitionId);
            }
            stmt.close();
            rs.close();
        }
        catch (Exception e)
        {
            // A failed query is printed and not rethrown; the method then returns whatever was
            // read, which is null if nothing was.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                logFile.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return userDataBlob;
    }

    /**
     * Returns false when SP_HSNP or SP_HSPR is absent, after logging which one. SP_HSNP needs
     * SHP_ID, VAL_DIR, SPWEEKDAY, SPWEEKEND and PROFILE_1 up to PROFILE_n, where n is the pattern
     * count; SP_HSPR needs PROFILE_ID, TIME_SLOT and REL_SP. A missing column goes through
     * logErrorMessage, which throws an Error the catch below does not take. That path ends with
     * the Error after the finally block, not by returning false.
     */
    public boolean checkTablesAndSchemas(Connection connection,
        String networkName, int samplingId, String logFileName)
    {
        boolean retCode = true;
        try
        {
            // Seven profile columns are required unless ndm_traffic_metadata has a row for this
            // network and sampling id. In that case its number_of_patterns is used: with 5 there,
            // PROFILE_1 to PROFILE_5 are checked.
            int nPatterns = 7;
            String qry =
                "SELECT number_of_patterns FROM ndm_traffic_metadata " +
                " WHERE upper(network_name) = ? AND sampling_id = ? ";
            PreparedStatement pStmt = connection.prepareStatement(qry);

            // Both the stored name and the argument are upper-cased, so the network name matches
            // regardless of case.
            pStmt.setString(1, networkName.toUpperCase());
            pStmt.setInt(2, samplingId);

            ResultSet rs = pStmt.executeQuery();
            if (rs.next())
            {
                nPatterns = rs.getInt(1);
            }
            pStmt.close();
            rs.close();

            Util.checkSQLName(networkName, 128);
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);
            HashSet spColumns = null;
            String profileColumn = "";
            String tableName = "SP_HSNP";
            // A missing table ends the check at once with false; SP_HSPR is not looked at when
            // SP_HSNP is absent.
            if (!tableExists(connection, tableName))
            {
                logInfoMessage(tableName + " does not exist!!");
                return false;
            }

            logInfoMessage("Checking the schema of " + tableName);
            // getSchemaInfo upper-cases column names, which is why the comparisons use upper-case
            // literals.
            spColumns = getSchemaInfo(connection, tableName);
            // Each missing column sets retCode to false before calling logErrorMessage. That call
            // writes the message and then throws an Error, so the first missing column ends the
            // method and the remaining checks do not run.
            if (!spColumns.contains("SHP_ID"))
            {
                retCode = false;
                logErrorMessage(tableName + " : Column SHP_ID is missing ");
            }
            if (!spColumns.contains("VAL_DIR"))
            {
                retCode = false;
                logErrorMessage(tableName + " : Column VAL_DIR is missing ");
            }
            if (!spColumns.contains("SPWEEKDAY"))
            {
                retCode = false;
                logErrorMessage(tableName + " : Column SPWEEKDAY is missing ");
            }
            if (!spColumns.contains("SPWEEKEND"))
            {
                retCode = false;
                logErrorMessage(tableName + " : Column SPWEEKEND is missing ");
            }
            // Profile columns are numbered from 1, so i = 0 checks PROFILE_1.
            for (int i = 0; i < nPatterns; i++)
            {
                profileColumn = "PROFILE_" + (i + 1);
                if (!spColumns.contains(profileColumn))
                {
                    retCode = false;
                    logErrorMessage(tableName + " : Column " + profileColumn +
                        " is missing ");
                }
            }
            tableName = "SP_HSPR";
            if (!tableExists(connection, tableName))
            {
                logInfoMessage(tableName + " does not exist!!");
                return false;
            }

            logInfoMessage("Checking the schema of " + tableName);
            spColumns = getSchemaInfo(connection, tableName);
            if (!spColumns.contains("PROFILE_ID"))
            {
                retCode = false;
                logErrorMessage(tableName + " : Column PROFILE_ID is missing ");
            }
            if (!spColumns.contains("TIME_SLOT"))
            {
                retCode = false;
                logErrorMessage(tableName + " : Column TIME_SLOT is missing ");
            }
            if (!spColumns.contains("REL_SP"))
            {
                retCode = false;
                logErrorMessage(tableName + " : Column REL_SP is missing ");
            }
        }
        catch (Exception e)
        {
            // Only Exceptions are caught here; the Error thrown by logErrorMessage passes through
            // once the finally block has run.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                logFile.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // An Exception during the checks is printed, and the value held at that point is returned.
        return retCode;
    }

    /**
     * Collects a table's column names, upper-cased, from the metadata of a one-row query. ROWNUM =
     * 1 limits the fetch to at most one row, and the metadata describes the columns even when the
     * table is empty. Failures are printed, and the set gathered so far is returned, which may be
     * empty.
     */
    public static HashSet getSchemaInfo(Connection connection, String tableName) throws SQLException
    {
        HashSet columns = new HashSet();
        String CHK_TBL = Util.checkSQLName(tableName, 128);

        try
        {
            String qry = "SELECT * FROM " + CHK_TBL + " WHERE ROWNUM = 1";
            PreparedStatement pStmt = connection.prepareStatement(qry);
            ResultSet rset = pStmt.executeQuery();
            if (rset == null)
                return columns;
            ResultSetMetaData md = rset.getMetaData();
            String columnName;
            // JDBC column indexes start at 1
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                columnName = md.getColumnName(i);
                columns.add(columnName.toUpperCase());
            }
            rset.close();
            pStmt.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Reports whether the name appears in Oracle's TAB view for the current schema, compared in
     * upper case; any entry of that name counts. The name is bound as a parameter, so it is
     * matched as data. Any failure is printed and yields false.
     */
    private static boolean tableExists(Connection connection, String tableName)
    {
        boolean exists = false;
        try
        {
            String upperTableName = tableName.toUpperCase();
            String CHK_TBL = Util.checkSQLName(upperTableName, 128);
            String qry = "SELECT COUNT(*) FROM TAB WHERE TNAME = ? ";
            PreparedStatement pStmt = connection.prepareStatement(qry);
            pStmt.setString(1, CHK_TBL);
            ResultSet rset = pStmt.executeQuery();
            if (rset.next())
            {
                int numTabs = rset.getInt(1);
                if (numTabs != 0)
                    exists = true;
            }
            rset.close();
            pStmt.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Rebuilds the target table, then translates every blob of the given sampling id with a
     * positive partition id, in partition order, through the eight-argument
     * translateTrafficUserDataBlob. If the table exists it is dropped with PURGE, so earlier rows
     * are lost. Exceptions are printed and not rethrown, so a failure part way through leaves the
     * batches already committed in place.
     */
    public static void translateAllTrafficUserDataBlobs(Connection connection,
        String networkName, String blobTableName, String targetTableName,
        int samplingId, int batchSize, String logFileName)
    {
        Blob userDataBlob = null;
        int blobPartitionId = 0;
        int blobSamplingId = 0;
        try
        {
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);
            targetTableName = Util.checkSQLName(targetTableName, 128);
            blobTableName = Util.checkSQLName(blobTableName, 128);

            // Dropping first lets the CREATE TABLE below succeed on a rerun. Existence is checked
            // against TAB in upper case.
            if (tableExists(connection, targetTableName))
            {
                PreparedStatement pStmt =
                    connection.prepareStatement("DROP TABLE " +
                    targetTableName + " PURGE");
                ResultSet rs = pStmt.executeQuery();
                connection.commit();
                pStmt.close();
                rs.close();
            }
            //create a table
            String qry =
                "CREATE TABLE " + targetTableName +
                " (link_id number, sampling_id number, spweekday number, spweekend number, " +
                " speed_series_1 sdo_number_array,  " +
                " speed_series_2 sdo_number_array,  " +
                " speed_series_3 sdo_number_array,  " +
                " speed_series_4 sdo_number_array,  " +
                " speed_series_5 sdo_number_array,  " +
                " speed_series_6 sdo_number_array,  " +
                " speed_series_7 sdo_number_array) " + " NOLOGGING";

            // The layout has link and sampling ids, spweekday and spweekend, and seven speed
            // series. The eight-argument translateTrafficUserDataBlob fills every column except
            // spweekday and spweekend.
            PreparedStatement pStmt = connection.prepareStatement(qry);
            ResultSet rs = pStmt.executeQuery();
            connection.commit();
            pStmt.close();
            rs.close();
            //All blobs
            String blobQuery =
                "SELECT partition_id, sampling_id, blob FROM " + blobTableName +
                " WHERE partition_id > 0 AND sampling_id = ? " +
                " ORDER BY partition_id, sampling_id";

            // Partition 0 and negative ids are skipped. ORDER BY gives a stable partition sequence
            // in the log.
            pStmt = connection.prepareStatement(blobQuery);
            pStmt.setInt(1, samplingId);
            rs = pStmt.executeQuery();
            while (rs.next())
            {
                blobPartitionId = rs.getInt(1);
                blobSamplingId = rs.getInt(2);
                userDataBlob = rs.getBlob(3);
                logInfoMessage("PID, SID = " + blobPartitionId + ", " +
                    blobSamplingId);
                // A null blob is still passed on; the callee logs it again and returns without
                // inserting.
                if (userDataBlob == null)
                    logInfoMessage("No blob read for partition " +
                        blobPartitionId);
                // The callee divides the link count by batchSize, so batchSize must be above zero.
                // A zero raises an ArithmeticException there, which the callee catches and logs.
                translateTrafficUserDataBlob(connection, networkName,
                    userDataBlob, blobPartitionId, blobSamplingId,
                    targetTableName, batchSize, logFileName);
            }
            pStmt.close();
            rs.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Works like the seven-argument overload but fills two tables. translateTrafficUserDataBlob
     * sends a link whose every pattern is a single timestamp and speed pair to the weekday table,
     * and any other link to the speed table. Both tables are dropped with PURGE and recreated, so
     * each run starts with empty tables. Each blob's translation is timed in whole seconds in the
     * log.
     */
    public static void translateAllTrafficUserDataBlobs(Connection connection,
        String networkName, String blobTableName, String speedTableName,
        String weekdayTableName, int samplingId, int batchSize,
        String logFileName) throws SQLException
    {
        Blob userDataBlob = null;
        int blobPartitionId = 0;
        int blobSamplingId = 0;
        // These checked names are used in every DDL string and passed on to the callee, which
        // checks them again.
        String NETW_NAME = Util.checkSQLName(networkName, 128);
        String BLOB_TBL = Util.checkSQLName(blobTableName, 128);
        String SPEED_TABLE = Util.checkSQLName(speedTableName, 128);
        String WEEKDAY_TABLE = Util.checkSQLName(weekdayTableName, 128);
        try
        {
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);

            if (tableExists(connection, SPEED_TABLE))
            {
                PreparedStatement pStmt =
                    connection.prepareStatement("DROP TABLE " + SPEED_TABLE +
                    " PURGE");
                ResultSet rs = pStmt.executeQuery();
                connection.commit();
                pStmt.close();
                rs.close();
            }
            if (tableExists(connection, WEEKDAY_TABLE))
            {
                PreparedStatement pStmt =
                    connection.prepareStatement("DROP TABLE " + WEEKDAY_TABLE +
                    " PURGE");
                ResultSet rs = pStmt.executeQuery();
                connection.commit();
                pStmt.close();
                rs.close();
            }
            //create a table
            String createQry =
                "CREATE TABLE " + SPEED_TABLE +
                " (link_id number, partition_id number, " +
                " sampling_id number, spweekday number, spweekend number, " +
                " speed_series_1 sdo_number_array,  " +
                " speed_series_2 sdo_number_array,  " +
                " speed_series_3 sdo_number_array,  " +
                " speed_series_4 sdo_number_array,  " +
                " speed_series_5 sdo_number_array,  " +
                " speed_series_6 sdo_number_array,  " +
                " speed_series_7 sdo_number_array) " +
                " varray speed_series_1 store as LOB (nocache nologging) " +
                " varray speed_series_2 store as LOB (nocache nologging) " +
                " varray speed_series_3 store as LOB (nocache nologging) " +
                " varray speed_series_4 store as LOB (nocache nologging) " +
                " varray speed_series_5 store as LOB (nocache nologging) " +
                " varray speed_series_6 store as LOB (nocache nologging) " +
                " varray speed_series_7 store as LOB (nocache nologging) " +
                " NOLOGGING";

            // Each speed_series varray is stored as a LOB with nocache nologging. The
            // seven-argument table has the same series columns without this clause.
            PreparedStatement pStmt = connection.prepareStatement(createQry);
            ResultSet rs = pStmt.executeQuery();
            connection.commit();
            pStmt.close();
            rs.close();
            //constant speed weekday table
            createQry =
                    "CREATE TABLE " + WEEKDAY_TABLE +
                    " (link_id number, partition_id number, " +
                    " sampling_id number, spweekday number, spweekend number, " +
                    " sunday_speed number,  " + " monday_speed number,  " +
                    " tuesday_speed number,  " + " wednesday_speed number,  " +
                    " thursday_speed number,  " + " friday_speed number,  " +
                    " saturday_speed number) " + " NOLOGGING";

            // One number column per weekday. The callee fills sunday_speed from pattern 1 through
            // saturday_speed from pattern 7.
            PreparedStatement weekdayStatement =
                connection.prepareStatement(createQry);
            rs = weekdayStatement.executeQuery();
            connection.commit();
            weekdayStatement.close();
            rs.close();
            //All blobs
            String blobQuery =
                "SELECT partition_id, sampling_id, blob FROM " + BLOB_TBL +
                " WHERE partition_id > 0 AND sampling_id = ? " +
                " ORDER BY partition_id, sampling_id";

            // Same filter as the other overload: the sampling id is bound, partition ids must be
            // above zero, and rows come in partition order.
            pStmt = connection.prepareStatement(blobQuery);
            pStmt.setInt(1, samplingId);
            rs = pStmt.executeQuery();
            while (rs.next())
            {
                blobPartitionId = rs.getInt(1);
                blobSamplingId = rs.getInt(2);
                userDataBlob = rs.getBlob(3);
                if (userDataBlob == null)
                    logInfoMessage("No blob read for partition " +
                        blobPartitionId);
                // The timing covers only the callee's parsing and inserts and is logged in whole
                // seconds, so a blob taking 1999 ms logs 1 sec.
                long startTime = System.currentTimeMillis();
                translateTrafficUserDataBlob(connection, NETW_NAME,
                    userDataBlob, blobPartitionId, blobSamplingId,
                    SPEED_TABLE, WEEKDAY_TABLE, batchSize, logFileName);
                long endTime = System.currentTimeMillis();
                logInfoMessage("PID, SID = " + blobPartitionId + ", " +
                    blobSamplingId + " : Time = " +
                    ((endTime - startTime) / 1000) + " sec");
            }
            pStmt.close();
            rs.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Translates the blobs of one sampling id whose partition id lies between minPartitionId and
     * maxPartitionId inclusive into the speed and weekday tables. With createTable true, existing
     * tables are dropped and recreated. With createTable false, tables and rows are kept and new
     * rows are appended, so translating the same range twice inserts its rows twice.
     */
    public static void translateTrafficUserDataBlobsForPartitionRange(Connection connection,
        String networkName, String blobTableName, String speedTableName,
        String weekdayTableName, int minPartitionId, int maxPartitionId, int samplingId,
        int batchSize, boolean createTable, String logFileName) throws SQLException
    {
        Blob userDataBlob = null;
        int blobPartitionId = 0;
        int blobSamplingId = 0;
        String NETW_NAME = Util.checkSQLName(networkName, 128);
        String BLOB_TBL = Util.checkSQLName(blobTableName, 128);
        String SPEED_TABLE = Util.checkSQLName(speedTableName, 128);
        String WEEKDAY_TABLE = Util.checkSQLName(weekdayTableName, 128);
        try
        {
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);

            // The drops happen only when createTable is set. Otherwise existing rows are kept and
            // new ones are appended, and each table is created only if absent.
            if (tableExists(connection, SPEED_TABLE) && createTable)
            {
                PreparedStatement pStmt =
                    connection.prepareStatement("DROP TABLE " + SPEED_TABLE +
                    " PURGE");
                ResultSet rs = pStmt.executeQuery();
                connection.commit();
                pStmt.close();
                rs.close();
            }
            if (tableExists(connection, WEEKDAY_TABLE) && createTable)
            {
                PreparedStatement pStmt =
                    connection.prepareStatement("DROP TABLE " + WEEKDAY_TABLE +
                    " PURGE");
                ResultSet rs = pStmt.executeQuery();
                connection.commit();
                pStmt.close();
                rs.close();
            }
            // Created with the same columns as in the eight-argument
            // translateAllTrafficUserDataBlobs but without its LOB storage clause. Both layouts
            // accept the callee's inserts.
            if (!tableExists(connection, SPEED_TABLE))
            {
                //create a table
                String createQry =
                    "CREATE TABLE " + SPEED_TABLE +
                    " (link_id number, partition_id number, " +
                    " sampling_id number, spweekday number, spweekend number, " +
                    " speed_series_1 sdo_number_array,  " +
                    " speed_series_2 sdo_number_array,  " +
                    " speed_series_3 sdo_number_array,  " +
                    " speed_series_4 sdo_number_array,  " +
                    " speed_series_5 sdo_number_array,  " +
                    " speed_series_6 sdo_number_array,  " +
                    " speed_series_7 sdo_number_array) " + " NOLOGGING";

                PreparedStatement pStmt = connection.prepareStatement(createQry);
                ResultSet rs = pStmt.executeQuery();
                connection.commit();
                pStmt.close();
                rs.close();
            }
            if (!tableExists(connection, WEEKDAY_TABLE))
            {
                //constant speed weekday table
                String createQry =
                    "CREATE TABLE " + WEEKDAY_TABLE +
                    " (link_id number, partition_id number, " +
                    " sampling_id number, spweekday number, spweekend number, " +
                    " sunday_speed number,  " + " monday_speed number,  " +
                    " tuesday_speed number,  " + " wednesday_speed number,  " +
                    " thursday_speed number,  " + " friday_speed number,  " +
                    " saturday_speed number) " + " NOLOGGING";

                PreparedStatement pStmt = connection.prepareStatement(createQry);
                ResultSet rs = pStmt.executeQuery();
                connection.commit();
                pStmt.close();
                rs.close();
            }
            //All blobs
            String blobQuery =
                "SELECT partition_id, sampling_id, blob FROM " + BLOB_TBL +
                " WHERE partition_id > 0 AND sampling_id = ? AND " +
                " partition_id >= ? AND partition_id <= ? " +
                " ORDER BY partition_id, sampling_id";

            // The partition_id > 0 test and the range both apply, so a minPartitionId of 0 or
            // below behaves as 1.
            PreparedStatement pStmt = connection.prepareStatement(blobQuery);
            pStmt.setInt(1, samplingId);
            pStmt.setInt(2, minPartitionId);
            pStmt.setInt(3, maxPartitionId);

            ResultSet rs = pStmt.executeQuery();
            while (rs.next())
            {
                blobPartitionId = rs.getInt(1);
                blobSamplingId = rs.getInt(2);
                userDataBlob = rs.getBlob(3);
                logInfoMessage("PID, SID = " + blobPartitionId + ", " +
                    blobSamplingId);
                if (userDataBlob == null)
                    logInfoMessage("No blob read for partition " +
                        blobPartitionId);
                long startTime = System.currentTimeMillis();
                // The callee receives the raw weekday table name and runs it through
                // Util.checkSQLName itself.
                translateTrafficUserDataBlob(connection, NETW_NAME,
                    userDataBlob, blobPartitionId, blobSamplingId,
                    SPEED_TABLE, weekdayTableName, batchSize, logFileName);
                long endTime = System.currentTimeMillis();
                logInfoMessage("Time = " + ((endTime - startTime) / 1000) +
                    " sec");
            }
            pStmt.close();
            rs.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parses one blob and inserts one row per link into a table with link_id, sampling_id and
     * seven speed_series columns. Each column holds one pattern's whole value list, timestamps and
     * speeds interleaved, as an SDO_NUMBER_ARRAY. The writer is replaced on entry and left open on
     * return, so callers can keep logging. Rows are sent and committed every batchSize links, with
     * a final partial batch on the last link.
     */
    public static void translateTrafficUserDataBlob(Connection connection,
        String networkName, Blob userDataBlob, int partitionId,
        int samplingId, String targetTableName, int batchSize, String logFileName)
    {
        long cLinkId = 0;
        int linkCount = 0;
        short currentPattern = 0;
        try
        {
            if (logFile != null)
                logFile.close();
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);
            // The blob is checked before the table name, so a null or empty blob returns without
            // touching the database.
            if (userDataBlob == null || userDataBlob.length() == 0)
            {
                logInfoMessage("There is no traffic blob for partition " +
                    partitionId);
                return;
            }
            targetTableName = Util.checkSQLName(targetTableName, 128);
            InputStream istream = userDataBlob.getBinaryStream();
            DataInputStream ds = new DataInputStream(istream);
            // <version> <partitionId> <nPatterns> <nLinks>
            int versionLen = ds.readInt();
            char[] schemaChars = new char[versionLen];
            for (int i = 0; i < versionLen; i++)
            {
                schemaChars[i] = ds.readChar();
            }
            String version = new String(schemaChars);
            logInfoMessage("Version Info : " + versionLen + ", " + version);

            int lPartitionId = ds.readInt();
            int nPatterns = ds.readInt();
            int nLinks = ds.readInt();
            // The link count and the partition id found in the blob are logged before the check,
            // so a mismatch can be seen in the log.
            logInfoMessage("PID = " + partitionId + " : Number of links = " +
                nLinks + " From blob " + lPartitionId);
            if (partitionId != lPartitionId)
            {
                logInfoMessage("PartitonId in the Blob (" + lPartitionId +
                    ") is not the same as " + "requested partition ID (" +
                    partitionId + ")");
                return;
            }
            //validate and populate table
            String qry =
                "INSERT INTO " + targetTableName +
                " (link_id, sampling_id, speed_series_1, speed_series_2, " +
                " speed_series_3, speed_series_4, speed_series_5, " +
                " speed_series_6, speed_series_7) " +
                " VALUES (?,?,?,?,?,?,?,?, ?) ";

            // Nine placeholders: link id, sampling id and one array for each of the seven pattern
            // slots.
            PreparedStatement pStmt = connection.prepareStatement(qry);

            // The batch bookkeeping is the same as in readTrafficUserData but sized by batchSize.
            // With 4500 links and a batchSize of 2000, numInsTimes is 3 and remainder is 1, and
            // the last 500 rows are sent when link 4500 is read.
            int numRecs = nLinks; // Number of records to be inserted
            int remainder = 0; // Is there a remainder
            int numInsTimes = (numRecs / batchSize + 1);
            int recsDone = 0; // Number of batches executed
            long lastTime;
            if ((numRecs % batchSize) != 0)
                remainder = 1;
            long startTime, endTime;
            startTime = System.currentTimeMillis();
            lastTime = startTime;
            for (int i = 0; i < nLinks; i++)
            {
                linkCount = (i + 1);
                //link id
                cLinkId = ds.readLong();
                // A slot the blob does not fill stays null and is passed to createARRAY as null.
                short[] spw1_values = null;
                short[] spw2_values = null;
                short[] spw3_values = null;
                short[] spw4_values = null;
                short[] spw5_values = null;
                short[] spwe1_values = null;
                short[] spwe2_values = null;
                for (int npatt = 0; npatt < nPatterns; npatt++)
                {
                    // The pattern id is kept only for the failure message; slots are chosen by
                    // position, not by this id.
                    currentPattern = ds.readShort();
                    int nPairs = ds.readInt();
                    short val = 0;
                    int cnt = 0;
                    // Every value except the marker is kept in one list in stream order. A list of
                    // 0, 50, 60, 40, -999 therefore becomes the array 0, 50, 60, 40, with no split
                    // into timestamps and speeds.
                    ArrayList values = new ArrayList();
                    int SPD_NO_DATA = -999;
                    do
                    {
                        cnt++;
                        val = ds.readShort();
                        if (val == SPD_NO_DATA)
                            continue;
                        values.add(new Short(val));
                    }
                    while (val != SPD_NO_DATA); //end of list

                    //repack patterns into arrays
                    short[] lv = new short[values.size()];
                    for (int ii = 0; ii < values.size(); ii++)
                    {
                        lv[ii] = ((Short)values.get(ii)).shortValue();
                    }
                    int numElements = lv.length;
                    // Positions 1 to 5 fill spw1 to spw5, and positions 6 and 7 fill spwe1 and
                    // spwe2, which bind to speed_series_1 through speed_series_7 in that order.
                    // Positions past 7 are read and dropped.
                    switch (npatt + 1)
                    {
                        case 1:
                            spw1_values = new short[numElements];
                            System.arraycopy(lv, 0, spw1_values, 0,
                                numElements);
                            break;
                        case 2:
                            spw2_values = new short[numElements];
                            System.arraycopy(lv, 0, spw2_values, 0,
                                numElements);
                            break;
                        case 3:
                            spw3_values = new short[numElements];
                            System.arraycopy(lv, 0, spw3_values, 0,
                                numElements);
                            break;
                        case 4:
                            spw4_values = new short[numElements];
                            System.arraycopy(lv, 0, spw4_values, 0,
                                numElements);
                            break;
                        case 5:
                            spw5_values = new short[numElements];
                            System.arraycopy(lv, 0, spw5_values, 0,
                                numElements);
                            break;
                        case 6:
                            spwe1_values = new short[numElements];
                            System.arraycopy(lv, 0, spwe1_values, 0,
                                numElements);
                            break;
                        case 7:
                            spwe2_values = new short[numElements];
                            System.arraycopy(lv, 0, spwe2_values, 0,
                                numElements);
                            break;
                    }// end switch
                } // end of patterns
                pStmt.setLong(1, cLinkId);
                pStmt.setLong(2, samplingId);

                // createARRAY comes from OracleConnection, so the connection passed in must be
                // one. Otherwise this cast throws ClassCastException, which the catch logs with
                // the current link.
                pStmt.setObject(3, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        spw1_values));
                pStmt.setObject(4, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        spw2_values));
                pStmt.setObject(5, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        spw3_values));
                pStmt.setObject(6, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        spw4_values));
                pStmt.setObject(7, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        spw5_values));
                pStmt.setObject(8, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        spwe1_values));
                pStmt.setObject(9, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        spwe2_values));

                // The row is queued every time. Every batchSize links the queue is sent, committed
                // and cleared, and the link count, batch count and free and total heap sizes are
                // logged.
                if (((i + 1) % batchSize) != 0)
                {
                    // If more records to follow
                    pStmt.addBatch();
                }
                else
                {
                    pStmt.addBatch();
                    pStmt.executeBatch();
                    connection.commit();
                    pStmt.clearBatch();
                    recsDone++;
                    endTime = System.currentTimeMillis();
                    lastTime = endTime;
                    logInfoMessage("" + linkCount + "  " + recsDone);
                    Runtime rt = Runtime.getRuntime();
                    long freeMem = rt.freeMemory();
                    long totalMem = rt.totalMemory();
                    logInfoMessage("Free, total " + freeMem + "    " +
                        totalMem);
                }
                // Flush the remaining records after the last link
                if ((recsDone == (numInsTimes - 1)) && (linkCount == nLinks) &&
                    (remainder == 1))
                {
                    // On the last link, and only when nLinks is not a multiple of batchSize, this
                    // sends the rows queued after the last full batch.
                    pStmt.executeBatch();
                    connection.commit();
                    pStmt.clearBatch();
                    logInfoMessage("" + linkCount + "  " + recsDone);
                    Runtime rt = Runtime.getRuntime();
                    long freeMem = rt.freeMemory();
                    long totalMem = rt.totalMemory();
                    logInfoMessage("Free, total " + freeMem + "    " +
                        totalMem);
                    recsDone++;
                }
            } //end of links
            pStmt.close();
        }
        catch (Exception e)
        {
            // Any failure is printed and logged with the link and pattern reached. Rows from
            // batches already committed stay in the table.
            e.printStackTrace();
            logInfoMessage("Exception Link ID = " + cLinkId +
                " Number of links read = " + linkCount + " Current pattern = " +
                currentPattern);
        }
    }

    /**
     * Parses one blob and sends each link to one of two tables. A link whose every pattern has
     * exactly two values, one timestamp and one speed, becomes a weekday-table row holding up to
     * seven speeds. Any other link becomes a speed-table row holding each pattern's values as an
     * SDO_NUMBER_ARRAY. Each statement batches on its own row count; after the last link both are
     * executed once more and committed, so partial batches are sent.
     */
    public static void translateTrafficUserDataBlob(Connection connection,
        String networkName, Blob userDataBlob, int partitionId,
        int samplingId, String speedTableName, String weekdayTableName,
        int batchSize, String logFileName) throws SQLException
    {
        String NETW_NAME = Util.checkSQLName(networkName, 128);
        String SPEED_TABLE = Util.checkSQLName(speedTableName, 128);
        String WEEKDAY_TABLE = Util.checkSQLName(weekdayTableName, 128);
        long cLinkId = 0;
        int linkCount = 0;
        short currentPattern = 0;
        PreparedStatement pStmt = null;
        PreparedStatement weekdayStatement = null;
        try
        {
            // As in the other overload, the writer is replaced here and left open on return.
            if (logFile != null)
                logFile.close();
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);
            if (userDataBlob == null || userDataBlob.length() == 0)
            {
                logInfoMessage("There is no traffic blob for partition " +
                    partitionId);
                return;
            }
            InputStream istream = userDataBlob.getBinaryStream();
            DataInputStream ds = new DataInputStream(istream);
            // <version> <partitionId> <nPatterns> <nLinks>
            int versionLen = ds.readInt();
            char[] schemaChars = new char[versionLen];
            for (int i = 0; i < versionLen; i++)
            {
                schemaChars[i] = ds.readChar();
            }
            String version = new String(schemaChars);
            logInfoMessage("Version Info : " + versionLen + ", " + version);

            int lPartitionId = ds.readInt();
            int nPatterns = ds.readInt();
            int nLinks = ds.readInt();

            // A mismatch returns before either statement is prepared, so the finally block finds
            // both null.
            if (partitionId != lPartitionId)
            {
                logInfoMessage("PartitonId in the Blob (" + lPartitionId +
                    ") is not the same as " + "requested partition ID (" +
                    partitionId + ")");
                return;
            }
            //validate and populate table
            String qry =
                "INSERT INTO " + SPEED_TABLE +
                " (link_id, sampling_id, partition_id, speed_series_1, speed_series_2, " +
                " speed_series_3, speed_series_4, speed_series_5, " +
                " speed_series_6, speed_series_7) " +
                " VALUES (?,?,?,?,?,?,?,?,?,?) ";

            // Each statement has ten placeholders: link, sampling and partition id, then seven
            // arrays for the speed table or seven speeds for the weekday table.
            pStmt = connection.prepareStatement(qry);
            qry =
                    "INSERT INTO " + WEEKDAY_TABLE +
                    " (link_id, sampling_id, partition_id, sunday_speed, monday_speed," +
                    " tuesday_speed, wednesday_speed, thursday_speed," +
                    " friday_speed, saturday_speed) " +
                    " VALUES (?,?,?,?,?,?,?,?,?,?) ";

            weekdayStatement = connection.prepareStatement(qry);
            int numRecs = nLinks; // Number of records to be inserted
            int remainder = 0; // flag: set if the last batch is not full
            int numInsTimes =
                (numRecs / batchSize + 1); // used to decide the last statement execution
            int recsDone = 0; // Number of batches executed
            if ((numRecs % batchSize) != 0)
                remainder = 1;
            long startTime, endTime, lastTime;
            startTime = System.currentTimeMillis();
            lastTime = startTime;

            // Separate counters let each statement send a batch when its own row count reaches a
            // multiple of batchSize. Example: batchSize 2000, with 3000 links going to the speed
            // table and 1000 to the weekday table. The speed statement sends once inside the loop;
            // the weekday rows wait for the calls after the loop.
            int speedRowCount = 0;
            int weekdayRowCount = 0;
            int lastWeekdayFlag = 0;
            int spwPatternCount = 0;
            for (int i = 0; i < nLinks; i++)
            {
                linkCount = (i + 1);
                //link id
                cLinkId = ds.readLong();
                short[] spw1_values = null;
                short[] spw2_values = null;
                short[] spw3_values = null;
                short[] spw4_values = null;
                short[] spw5_values = null;
                short[] spwe1_values = null;
                short[] spwe2_values = null;
                // Weekday speeds default to 1 for patterns the blob does not provide. A link in a
                // blob with nPatterns of 5 therefore writes 1 for friday_speed and saturday_speed.
                short le_cs = 1;
                short le_seas = 1;
                short mon_seas = 1;
                short tue_seas = 1;
                short wed_seas = 1;
                short thu_seas = 1;
                short fri_seas = 1;

                // true while every pattern of the link holds a single constant speed
                boolean isSameWeekdayProfile = true;
                for (int npatt = 0; npatt < nPatterns; npatt++)
                {
                    currentPattern = ds.readShort();
                    int nPairs = ds.readInt();
                    short val = 0;
                    int cnt = 0;
                    // All values except the marker are kept in stream order, so a two-value list
                    // holds one timestamp followed by one speed.
                    ArrayList values = new ArrayList();
                    int SPD_NO_DATA = -999;
                    do
                    {
                        cnt++;
                        val = ds.readShort();
                        if (val == SPD_NO_DATA)
                            continue;
                        values.add(new Short(val));
                    }
                    while (val != SPD_NO_DATA); //end of list

                    //repack patterns into arrays
                    short[] lv = new short[values.size()];
                    for (int ii = 0; ii < values.size(); ii++)
                    {
                        lv[ii] = ((Short)values.get(ii)).shortValue();
                    }

                    int numElements = lv.length;

                    // A two-value pattern leaves the flag as it was. Any other length, including
                    // an empty list, clears it for the rest of the link.
                    if (numElements == 2)
                        isSameWeekdayProfile = isSameWeekdayProfile;
                    else
                        isSameWeekdayProfile = false;

                    // For a two-value pattern only lv[1], the speed, is kept; its timestamp is
                    // dropped. Patterns 1 to 7 map to le_cs, le_seas, then mon_seas through
                    // fri_seas, bound as sunday_speed through saturday_speed in that order. Such a
                    // pattern is not copied into its spw array, so if the link goes to the speed
                    // table, that slot is null there.
                    if (numElements == 2)
                    {
                        switch (npatt + 1)
                        {
                            case 1:
                                le_cs = lv[1];
                                break;
                            case 2:
                                le_seas = lv[1];
                                break;
                            case 3:
                                mon_seas = lv[1];
                                break;
                            case 4:
                                tue_seas = lv[1];
                                break;
                            case 5:
                                wed_seas = lv[1];
                                break;
                            case 6:
                                thu_seas = lv[1];
                                break;
                            case 7:
                                fri_seas = lv[1];
                                break;
                        }// end switch
                    }
                    else
                    {
                        // Patterns of any other length keep their whole list, with positions 6 and
                        // 7 in spwe1 and spwe2.
                        switch (npatt + 1)
                        {
                            case 1:
                                spw1_values = new short[numElements];
                                System.arraycopy(lv, 0, spw1_values, 0,
                                    numElements);
                                break;
                            case 2:
                                spw2_values = new short[numElements];
                                System.arraycopy(lv, 0, spw2_values, 0,
                                    numElements);
                                break;
                            case 3:
                                spw3_values = new short[numElements];
                                System.arraycopy(lv, 0, spw3_values, 0,
                                    numElements);
                                break;
                            case 4:
                                spw4_values = new short[numElements];
                                System.arraycopy(lv, 0, spw4_values, 0,
                                    numElements);
                                break;
                            case 5:
                                spw5_values = new short[numElements];
                                System.arraycopy(lv, 0, spw5_values, 0,
                                    numElements);
                                break;
                            case 6:
                                spwe1_values = new short[numElements];
                                System.arraycopy(lv, 0, spwe1_values, 0,
                                    numElements);
                                break;
                            case 7:
                                spwe2_values = new short[numElements];
                                System.arraycopy(lv, 0, spwe2_values, 0,
                                    numElements);
                                break;
                        }// end switch
                    }
                } // end of patterns

                // Example: with seven patterns each holding 0, 55, -999, the link gets a weekday
                // row with every day at 55 and no speed row. If pattern 3 instead held four
                // values, the link would get only a speed row, and every slot except 3 would be
                // null.
                if (isSameWeekdayProfile)
                {
                    weekdayRowCount++;
                    weekdayStatement.setLong(1, cLinkId);
                    weekdayStatement.setLong(2, samplingId);
                    weekdayStatement.setInt(3, partitionId);

                    weekdayStatement.setShort(4, le_cs);
                    weekdayStatement.setShort(5, le_seas);
                    weekdayStatement.setShort(6, mon_seas);
                    weekdayStatement.setShort(7, tue_seas);
                    weekdayStatement.setShort(8, wed_seas);
                    weekdayStatement.setShort(9, thu_seas);
                    weekdayStatement.setShort(10, fri_seas);

                    // Batching follows weekdayRowCount, so only weekday rows count toward this
                    // statement's batches.
                    if (((weekdayRowCount) % batchSize) != 0)
                    {
                        // If more records to follow
                        weekdayStatement.addBatch();
                    }
                    else
                    {
                        weekdayStatement.addBatch();
                        weekdayStatement.executeBatch();
                        connection.commit();
                        // recsDone counts the full batches of both statements together.
                        recsDone++;
                    }
                }
                else
                {
                    speedRowCount++;
                    pStmt.setLong(1, cLinkId);
                    pStmt.setLong(2, samplingId);
                    pStmt.setInt(3, partitionId);

                    pStmt.setObject(4,
                            ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                            spw1_values));
                    pStmt.setObject(5,
                            ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                            spw2_values));
                    pStmt.setObject(6,
                            ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                            spw3_values));
                    pStmt.setObject(7,
                            ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                            spw4_values));
                    pStmt.setObject(8,
                            ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                            spw5_values));
                    pStmt.setObject(9,
                            ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                            spwe1_values));
                    pStmt.setObject(10,
                            ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                            spwe2_values));

                    if (((speedRowCount) % batchSize) != 0)
                    {
                        // If more records to follow
                        pStmt.addBatch();
                    }
                    else
                    {
                        pStmt.addBatch();
                        pStmt.executeBatch();
                        connection.commit();
                        recsDone++;
                        endTime = System.currentTimeMillis();
                        lastTime = endTime;
                    }
                }
                // Flush the remaining records after the last link
                if ((recsDone == (numInsTimes - 1)) && (linkCount == nLinks) &&
                    (remainder == 1))
                {
                    // recsDone mixes the batches of both statements, so whether this runs depends
                    // on how the links split between the tables. The calls after the loop send
                    // whatever is still queued in either case.
                    pStmt.executeBatch();
                    weekdayStatement.executeBatch();
                    connection.commit();
                    recsDone++;
                }
                lastWeekdayFlag = (isSameWeekdayProfile ? 1 : 0);
            } //end of links
            // Sends the rows queued since each statement's last full batch and commits them.
            pStmt.executeBatch();
            weekdayStatement.executeBatch();
            connection.commit();
            pStmt.close();
            weekdayStatement.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logInfoMessage("Exception Link ID = " + cLinkId +
                " Number of links read = " + linkCount + " Current pattern = " +
                currentPattern);
        }
        finally
        {
            // Statements already closed in the try are skipped; statements left open after a
            // failure are closed here.
            if (pStmt != null && !pStmt.isClosed())
                pStmt.close();
            if (weekdayStatement != null && !weekdayStatement.isClosed())
                weekdayStatement.close();
        }
    }

    /**
     * Translates one partition's blob into a table of paired arrays: for each pattern slot, an
     * index_array of the timestamps and a speed_array of the speeds, split from the alternating
     * value list. An absent table is created in that layout. If rows for this partition and
     * sampling id exist, the method returns unless overwriteTable is set, in which case those rows
     * are deleted first. Failures are printed and not rethrown.
     */
    public static void translateTrafficUserData(Connection connection,
        String networkName, String blobTableName, int partitionId,
        int samplingId, String speedTableName, int batchSize, boolean overwriteTable,
        String logFileName) throws SQLException
    {
        String NETW_NAME = Util.checkSQLName(networkName, 128);
        String BLOB_TBL = Util.checkSQLName(blobTableName, 128);
        String SPEED_TABLE = Util.checkSQLName(speedTableName, 128);
        Blob userDataBlob = null;

        long cLinkId = 0;
        int linkCount = 0;
        short currentPattern = 0;

        PreparedStatement pStmt = null;
        try
        {
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);

            // readTemporalBlob closes the writer opened just above, which is why it is reopened on
            // the next line.
            userDataBlob =
                    readTemporalBlob(connection, BLOB_TBL, partitionId,
                        samplingId, logFileName);
            //It is re-opened as readTemporalBlob closes the file
            logFile = new FileWriter(logFileName, true);
            if (userDataBlob == null || userDataBlob.length() == 0)
            {
                logInfoMessage("There is no traffic blob for partition " +
                    partitionId);
                // This message also goes to standard output, unlike the same message in the other
                // readers.
                System.out.println("There is no traffic blob for partition " +
                    partitionId);
                return;
            }
            boolean rowExistsForThePartition = false;
            String qry = "";
            // An existing table is expected to have the index_array and speed_array columns used
            // by the INSERT below. The tables built by the translateAll methods have a different
            // layout.
            if (tableExists(connection, SPEED_TABLE))
            {
                // The count is limited to this partition and sampling id, so rows of other
                // partitions do not block the run.
                pStmt =
                        connection.prepareStatement("SELECT count(*) from " +
                        SPEED_TABLE + " WHERE partition_id = ? AND sampling_id = ? ");
                pStmt.setInt(1, partitionId);
                pStmt.setInt(2, samplingId);
                ResultSet rs = pStmt.executeQuery();
                int numRows = 0;
                if (rs.next())
                {
                    numRows = rs.getInt(1);
                    // A single existing row is enough to trigger the overwrite rule.
                    if (numRows > 0)
                    {
                        rowExistsForThePartition = true;
                    }
                }
                pStmt.close();
                rs.close();

                if (rowExistsForThePartition)
                {
                    // With rows for this partition and overwriteTable false, the method returns
                    // without touching the table.
                    if (overwriteTable == false)
                    {
                        logInfoMessage("Rows exist for the partitionId " +
                            partitionId + " and " + "sampling Id " + samplingId +
                            " and overwite option is not set ");
                        return;
                    }
                    // Only rows of this partition and sampling id are deleted and committed; rows
                    // of other partitions stay.
                    qry =
                            "DELETE FROM " + SPEED_TABLE + " WHERE partition_id = ? AND sampling_id = ? ";
                    PreparedStatement pStmt2 =
                        connection.prepareStatement(qry);
                    pStmt2.setInt(1, partitionId);
                    pStmt2.setInt(2, samplingId);
                    ResultSet rs2 = pStmt2.executeQuery();
                    connection.commit();
                    pStmt2.close();
                    rs2.close();
                }
            }
            else
            {
                // Three id columns plus seven index and speed array pairs give seventeen columns
                // in all.
                qry =
                        "CREATE TABLE " + SPEED_TABLE +
                        " (partition_id number, sampling_id number, link_id number,"
                        + " index_array_1 sdo_number_array, speed_array_1 sdo_number_array, "
                        + " index_array_2 sdo_number_array, speed_array_2 sdo_number_array, "
                        + " index_array_3 sdo_number_array, speed_array_3 sdo_number_array, "
                        + " index_array_4 sdo_number_array, speed_array_4 sdo_number_array, "
                        + " index_array_5 sdo_number_array, speed_array_5 sdo_number_array, "
                        + " index_array_6 sdo_number_array, speed_array_6 sdo_number_array, "
                        + " index_array_7 sdo_number_array, speed_array_7 sdo_number_array) "
                        + " NOLOGGING";

                pStmt = connection.prepareStatement(qry);
                ResultSet rs2 = pStmt.executeQuery();
                connection.commit();
                pStmt.close();
                rs2.close();
            }
            InputStream istream = userDataBlob.getBinaryStream();
            DataInputStream ds = new DataInputStream(istream);
            // <version> <partitionId> <nPatterns> <nLinks>
            int versionLen = ds.readInt();
            char[] schemaChars = new char[versionLen];
            for (int i = 0; i < versionLen; i++)
            {
                schemaChars[i] = ds.readChar();
            }
            String version = new String(schemaChars);
            logInfoMessage("Version Info : " + versionLen + ", " + version);

            int lPartitionId = ds.readInt();
            int nPatterns = ds.readInt();
            int nLinks = ds.readInt();

            // This check runs after the table has been prepared, so on a mismatch the delete or
            // create above has already been committed.
            if (partitionId != lPartitionId)
            {
                logInfoMessage("PartitonId in the Blob (" + lPartitionId +
                    ") is not the same as " + "requested partition ID (" +
                    partitionId + ")");
                return;
            }
            //validate and populate table
            qry =
                    "INSERT INTO " + SPEED_TABLE +
                    " (partition_id, sampling_id, link_id, " +
                    " index_array_1, speed_array_1, " +
                    " index_array_2, speed_array_2, " +
                    " index_array_3, speed_array_3, " +
                    " index_array_4, speed_array_4, " +
                    " index_array_5, speed_array_5, " +
                    " index_array_6, speed_array_6, " +
                    " index_array_7, speed_array_7) " +
                    " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

            // Seventeen placeholders, in the same order as the created layout.
            pStmt = connection.prepareStatement(qry);

            // Batching works as in readTrafficUserData but is sized by batchSize, which must be
            // above zero.
            int numRecs = nLinks; // Number of records to be inserted
            int remainder = 0; // Is there a remainder
            int numInsTimes = (numRecs / batchSize + 1);
            int recsDone = 0; // Number of batches executed
            if ((numRecs % batchSize) != 0)
                remainder = 1;
            long startTime, endTime, lastTime;
            startTime = System.currentTimeMillis();
            lastTime = startTime;

            for (int i = 0; i < nLinks; i++)
            {
                linkCount = (i + 1);
                //link id
                cLinkId = ds.readLong();
                short[] timestamp_values_1 = null;
                short[] speed_values_1 = null;
                short[] timestamp_values_2 = null;
                short[] speed_values_2 = null;
                short[] timestamp_values_3 = null;
                short[] speed_values_3 = null;
                short[] timestamp_values_4 = null;
                short[] speed_values_4 = null;
                short[] timestamp_values_5 = null;
                short[] speed_values_5 = null;
                short[] timestamp_values_6 = null;
                short[] speed_values_6 = null;
                short[] timestamp_values_7 = null;
                short[] speed_values_7 = null;

                for (int npatt = 0; npatt < nPatterns; npatt++)
                {
                    currentPattern = ds.readShort();
                    int nPairs = ds.readInt();
                    short val = 0;
                    int cnt = 0;
                    ArrayList timestamps = new ArrayList();
                    ArrayList speeds = new ArrayList();
                    int SPD_NO_DATA = -999;
                    // Odd positions are timestamps and even positions speeds, as in
                    // readTrafficUserData. A list of 0, 50, 60, 40, -999 gives the index array 0,
                    // 60 and the speed array 50, 40.
                    do
                    {
                        cnt++;
                        val = ds.readShort();
                        if (val == SPD_NO_DATA)
                            continue;
                        if (cnt % 2 == 1)
                        {
                            timestamps.add(new Short(val));
                        }
                        else
                        {
                            speeds.add(new Short(val));
                        }
                    }
                    while (val != SPD_NO_DATA); //end of list

                    //repack patterns into arrays
                    short[] lt = new short[timestamps.size()];
                    short[] lv = new short[speeds.size()];
                    // Both lists are indexed by the timestamp count, so each pattern must carry
                    // whole pairs.
                    for (int ii = 0; ii < timestamps.size(); ii++)
                    {
                        lt[ii] = ((Short)timestamps.get(ii)).shortValue();
                        lv[ii] = ((Short)speeds.get(ii)).shortValue();
                    }
                    int lenTS = lt.length;
                    int lenSP = lv.length;
                    // Table slot N takes pattern position N; positions past 7 are read and
                    // dropped.
                    switch (npatt + 1)
                    {
                        case 1:
                            timestamp_values_1 = new short[lenTS];
                            speed_values_1 = new short[lenSP];
                            System.arraycopy(lt, 0, timestamp_values_1, 0,
                                lenTS);
                            System.arraycopy(lv, 0, speed_values_1, 0, lenSP);
                            break;
                        case 2:
                            timestamp_values_2 = new short[lenTS];
                            speed_values_2 = new short[lenSP];
                            System.arraycopy(lt, 0, timestamp_values_2, 0,
                                lenTS);
                            System.arraycopy(lv, 0, speed_values_2, 0, lenSP);
                            break;
                        case 3:
                            timestamp_values_3 = new short[lenTS];
                            speed_values_3 = new short[lenSP];
                            System.arraycopy(lt, 0, timestamp_values_3, 0,
                                lenTS);
                            System.arraycopy(lv, 0, speed_values_3, 0, lenSP);
                            break;
                        case 4:
                            timestamp_values_4 = new short[lenTS];
                            speed_values_4 = new short[lenSP];
                            System.arraycopy(lt, 0, timestamp_values_4, 0,
                                lenTS);
                            System.arraycopy(lv, 0, speed_values_4, 0, lenSP);
                            break;
                        case 5:
                            timestamp_values_5 = new short[lenTS];
                            speed_values_5 = new short[lenSP];
                            System.arraycopy(lt, 0, timestamp_values_5, 0,
                                lenTS);
                            System.arraycopy(lv, 0, speed_values_5, 0, lenSP);
                            break;
                        case 6:
                            timestamp_values_6 = new short[lenTS];
                            speed_values_6 = new short[lenSP];
                            System.arraycopy(lt, 0, timestamp_values_6, 0,
                                lenTS);
                            System.arraycopy(lv, 0, speed_values_6, 0, lenSP);
                            break;
                        case 7:
                            timestamp_values_7 = new short[lenTS];
                            speed_values_7 = new short[lenSP];
                            System.arraycopy(lt, 0, timestamp_values_7, 0,
                                lenTS);
                            System.arraycopy(lv, 0, speed_values_7, 0, lenSP);
                            break;
                    }// end switch
                } // end of patterns
                pStmt.setLong(1, partitionId);
                pStmt.setLong(2, samplingId);
                pStmt.setLong(3, cLinkId);

                pStmt.setObject(4, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        timestamp_values_1));
                pStmt.setObject(5, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        speed_values_1));

                pStmt.setObject(6, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        timestamp_values_2));
                pStmt.setObject(7, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        speed_values_2));

                pStmt.setObject(8, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        timestamp_values_3));
                pStmt.setObject(9, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        speed_values_3));

                pStmt.setObject(10, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        timestamp_values_4));
                pStmt.setObject(11, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        speed_values_4));

                pStmt.setObject(12, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        timestamp_values_5));
                pStmt.setObject(13, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        speed_values_5));

                pStmt.setObject(14, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        timestamp_values_6));
                pStmt.setObject(15, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        speed_values_6));

                pStmt.setObject(16, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        timestamp_values_7));
                pStmt.setObject(17, ((OracleConnection)connection).createARRAY("SDO_NUMBER_ARRAY",
                        speed_values_7));

                if (((i + 1) % batchSize) != 0)
                {
                    // If more records to follow
                    pStmt.addBatch();
                }
                else
                {
                    pStmt.addBatch();
                    pStmt.executeBatch();
                    connection.commit();
                    recsDone++;
                    endTime = System.currentTimeMillis();
                    lastTime = endTime;
                }
                // Flush the remaining records after the last link
                if ((recsDone == (numInsTimes - 1)) && (linkCount == nLinks) &&
                    (remainder == 1))
                {
                    pStmt.executeBatch();
                    connection.commit();
                    recsDone++;
                }
            } //end of links
            if (pStmt != null)
                pStmt.close();
        }
        catch (Exception e)
        {
            // Unlike the blob translators, a failure here is only printed; no log line names the
            // link reached.
            e.printStackTrace();
        }
    }

    /**
     * Prepares the report table and runs one validation pass over a partition's blob. Level 1
     * writes per-link speed summaries through readTrafficUserData. Level 2, and any other value
     * after a logged warning, writes the header summary through readTrafficUserDataForBasics. With
     * overwriteTable the table is dropped and recreated in the layout for the level. Otherwise an
     * existing table keeps its layout and loses only this partition and sampling id's rows, so
     * that layout must already fit the chosen level.
     */
    public static void validateTrafficUserData(Connection connection,
        String networkName, String blobTableName, int partitionId,
        int samplingId, int validationLevel, String targetTableName,
        boolean overwriteTable, String logFileName) throws SQLException
    {
        String NETW_NAME = Util.checkSQLName(networkName, 128);
        String BLOB_TBL = Util.checkSQLName(blobTableName, 128);
        String TARGET_TBL = Util.checkSQLName(targetTableName, 128);
        String network_name_uc = "'" + NETW_NAME.toUpperCase() + "'";
        try
        {
            long startTime, endTime;
            startTime = System.currentTimeMillis();
            //Open the file in append mode
            logFile = new FileWriter(logFileName, true);
            // create target table
            boolean createTable = true;
            if (tableExists(connection, TARGET_TBL))
            {
                if (overwriteTable)
                {
                    PreparedStatement pStmt =
                        connection.prepareStatement("DROP TABLE " +
                        TARGET_TBL + " PURGE");
                    ResultSet rs = pStmt.executeQuery();
                    pStmt.close();
                    rs.close();
                }
                else
                {
                    PreparedStatement pStmt =
                        connection.prepareStatement("DELETE FROM " +
                        TARGET_TBL + " WHERE partition_id = ? AND " +
                        " sampling_id = ? ");
                    pStmt.setInt(1, partitionId);
                    pStmt.setInt(2, samplingId);
                    ResultSet rs = pStmt.executeQuery();
                    pStmt.close();
                    rs.close();
                    createTable = false;
                }
            }
            if (createTable)
            {
                String qry = "";
                // Level 1 gets the twenty-four column per-link layout. Every other level gets the
                // header layout with a varchar2(32) version column, which is also what the default
                // branch below writes into.
                if (validationLevel == 1)
                    qry =
                            "CREATE TABLE " + TARGET_TBL + " (partition_id number, sampling_id number, " +
                            " link_id number, max_speed_1 number, " +
                            " max_speed_2 number, max_speed_3 number," +
                            " max_speed_4 number, max_speed_5 number," +
                            " max_speed_6 number, max_speed_7 number," +
                            " min_speed_1 number, min_speed_2 number," +
                            " min_speed_3 number, min_speed_4 number," +
                            " min_speed_5 number, min_speed_6 number," +
                            " min_speed_7 number, length_1 number, " +
                            " length_2 number, length_3 number, " +
                            " length_4 number, length_5 number, " +
                            " length_6 number, length_7 number ) " +
                            " NOLOGGING";
                else
                    qry =
                            "CREATE TABLE " + TARGET_TBL + " (partition_id number, sampling_id number, " +
                            " number_of_patterns number, " +
                            " number_of_links number, version varchar2(32)) " +
                            " NOLOGGING";

                PreparedStatement pStmt = connection.prepareStatement(qry);
                ResultSet rs = pStmt.executeQuery();
                pStmt.close();
                rs.close();
            }

            switch (validationLevel)
            {
                case 1:
                    readTrafficUserData(connection, BLOB_TBL, partitionId,
                        samplingId, TARGET_TBL, logFileName);
                    break;

                case 2:
                    readTrafficUserDataForBasics(connection, BLOB_TBL,
                        partitionId, samplingId, TARGET_TBL, logFileName);
                    break;

                // An unknown level falls back to the basic pass, which matches the header layout
                // created above for any level other than 1.
                default:
                    logInfoMessage(validationLevel +
                        " : Invalid value for validation level");
                    logInfoMessage("Performing basic checks ...");
                    readTrafficUserDataForBasics(connection, BLOB_TBL,
                        partitionId, samplingId, TARGET_TBL, logFileName);
            }
            endTime = System.currentTimeMillis();
            // Both readers close the shared writer in their finally blocks, so it is reopened
            // before the total time is logged.
            logFile = new FileWriter(logFileName, true);
            logInfoMessage("Total time = " + ((endTime - startTime) / 1000) +
                " sec.");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Logs the exception's message and then, through the string overload, throws an Error.
     */
    protected static void logErrorMessage(Exception e)
    {
        logErrorMessage("[ERROR] Exception thrown : \n        " +
            e.getMessage());
    }

    /**
     * Writes the message after a timestamp line, then throws an Error so the caller does not
     * continue. Callers that catch only Exception do not stop this Error.
     */
    protected static void logErrorMessage(String msg)
    {
        logMessage("[ERROR] " + msg, true);
        throw new Error("User data generation failed!");
    }

    /**
     * Info lines carry the [INFO] prefix and no timestamp.
     */
    protected static void logInfoMessage(String msg)
    {
        logMessage("[INFO] " + msg, false);

    }

    /**
     * Writes the message as given, with no prefix and no timestamp.
     */
    protected static void logMessage(String msg)
    {
        logMessage(msg, false);
    }

    /**
     * Writes through the shared writer and flushes after each message, so the file is current if
     * the process stops. A failed write, including one to a closed or never-opened writer, is
     * printed and turned into an Error.
     */
    protected static void logMessage(String msg, boolean timestamp)
    {
        try
        {
            if (timestamp)
                logFile.write(new Date().toString() + "\n");
            logFile.write(msg + "\n");
            logFile.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Error("Failure in writing to log file");
        }
    }


    /**
     * Connects through LODNetworkManager and runs the eight-argument
     * translateAllTrafficUserDataBlobs for sampling id 1 with batches of 2000 rows, then prints
     * the elapsed time in milliseconds.
     */
    public static void main(String[] args)
    {
        String dsipurl = "jdbc:oracle:thin:@dbhost.example:1521:orcl";
        String dsipuser = "traffic_user";
        String dsippwd = "<password>";

        String networkName = "TRAFFIC_NETWORK";
        int samplingId = 1;
        int minPartitionID = 1;
        int maxPartitionID = 2;
        int validationLevel = 1; // 1: full checks  2 : basic checks
        int pIdCount = 10;
        int batchSize = 2000;

        String blobTableName = "TP_USER_DATA";
        String speedTableName = "PLSQL_TEST_TR_DATA";
        String weekdayTableName = "PLSQL_TEST_TR_DATA_CONST";
        String logFileName = "test_val.log";
        try
        {
            OracleConnection jdbcConn = null;
            jdbcConn =
                    LODNetworkManager.getConnection(dsipurl, dsipuser, dsippwd);
            long startTime, endTime;
            startTime = System.currentTimeMillis();
            TrafficDataValidator tdv = new TrafficDataValidator();
            tdv.translateAllTrafficUserDataBlobs(jdbcConn,
                networkName,
                blobTableName,
                speedTableName,
                weekdayTableName,
                samplingId,
                batchSize,
                logFileName);
            endTime = System.currentTimeMillis();
            System.out.println("Time = " + (endTime - startTime) + " millisec");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
