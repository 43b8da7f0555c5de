/*
 * Tests TrafficDataValidator on an H2 database "orcl" in a fresh temporary directory for each
 * test; the system property set before each test lets main's own connection open the same files as
 * url. Main reads tp_user_data blobs and splits them into a speed table and a per-weekday table,
 * appending to test_val.log in the working directory. The range and single-partition methods take
 * table names and a log path. Setup and result checks use the exec and query helpers of the
 * version 2 generator's test.
 */
package oracle.spatial.network.apps.traffic;

import static oracle.spatial.network.apps.traffic.TrafficUserDataGeneratorVersion2Test.exec;
import static oracle.spatial.network.apps.traffic.TrafficUserDataGeneratorVersion2Test.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.spatial.network.lod.LODNetworkManager;

/** The validator's main on the stand-in database orcl. */
class TrafficDataValidatorTest
{
  private static final String SPEEDS = "SELECT link_id, partition_id, sampling_id, spweekday, spweekend,"
      + " speed_series_1, speed_series_2, speed_series_7 FROM plsql_test_tr_data ORDER BY partition_id, link_id";
  private static final String WEEKDAYS = "SELECT link_id, partition_id, sampling_id, spweekday, spweekend,"
      + " sunday_speed, monday_speed, tuesday_speed, wednesday_speed, thursday_speed, friday_speed, saturday_speed"
      + " FROM plsql_test_tr_data_const ORDER BY partition_id, link_id";

  /**
   * A new directory for each test, so no tables carry over between tests.
   */
  @TempDir Path dir;
  private String url;

  @BeforeEach
  void pointStandInAtTempDir()
  {
    // Set before each test and cleared after, so main always connects to this test's database.
    System.setProperty("oracle.jdbc.standin.dir", dir.toString());
    url = "jdbc:h2:" + dir.resolve("orcl") + ";MODE=Oracle";
  }

  @AfterEach
  void reset()
  {
    System.clearProperty("oracle.jdbc.standin.dir");
  }

  /** Runs the main program and returns what it appended to test_val.log (in the working directory). */
  private static String runMain() throws Exception
  {
    Path log = Paths.get("test_val.log");
    // The log's size before the run is kept so only the text this run appended is returned; a log
    // that did not exist before is deleted afterwards.
    boolean existed = Files.exists(log);
    long before = existed ? Files.size(log) : 0;
    TrafficDataValidator.main(new String[0]);
    String added = Files.readString(log).substring((int) before);
    if (!existed)
      Files.delete(log);
    return added;
  }

  /** A blob for the partition: link 7 with pattern 1 = 0, 55; link 8 with pattern 1 = 0, 30, 1, 40. */
  private static String blob(int partitionId)
  {
    // Only the partition id varies, formatted as 8 hex digits: blob(2) puts 00000002 where blob(1)
    // puts 00000001.
    return String.format("X'000000030031002E0030%08X00000001000000020000000000000007"
        + "00010000000100000037FC1900000000000000080001000000010000001E00010028FC19'", partitionId);
  }

  @Test
  void splitsTheBlobIntoSpeedAndWeekdayRowsAndSkipsEmptyAndForeignBlobs() throws Exception
  {
    try (Connection c = LODNetworkManager.getConnection(url, "traffic_user", "<password>"))
    {
      // Partition 2's blob is empty and partition 3 holds a blob that names partition 1.
      exec(c, "CREATE TABLE tp_user_data (partition_id NUMBER, sampling_id NUMBER, blob BLOB)",
          "INSERT INTO tp_user_data VALUES (1, 1, " + blob(1) + "), (2, 1, X''), (3, 1, " + blob(1) + ")");
      String log = runMain();
      // Link 8 goes to the speed table and link 7 to the weekday table, and only partition 1's
      // rows appear: the empty and the foreign blobs give none.
      assertEquals("8,1,1,null,null,[0 30 1 40],null,null;", query(c, SPEEDS));
      assertEquals("7,1,1,null,null,55,1,1,1,1,1,1;", query(c, WEEKDAYS));
      assertTrue(log.contains("[INFO] Version Info : 3, 1.0") && log.contains("[INFO] PID, SID = 1, 1 : Time = ")
          && log.contains("[INFO] There is no traffic blob for partition 2")
          && log.contains("[INFO] PartitonId in the Blob (1) is not the same as requested partition ID (3)"), log);
    }
  }

  @Test
  void readsTheBlobsOfTheVersion2Generator() throws Exception
  {
    try (Connection c = LODNetworkManager.getConnection(url, "traffic_user", "<password>"))
    {
      // The version 2 generator's main writes its blobs into test_traffic_blobs, which are then
      // copied to the table the validator reads.
      TrafficUserDataGeneratorVersion2Test.loadRun1Input(c);
      TrafficUserDataGeneratorVersion2Test.runMain(url, "traffic_user", "<password>");
      exec(c, "CREATE TABLE tp_user_data AS SELECT * FROM test_traffic_blobs");
      runMain();
      runMain(); // a second run drops and recreates both tables
      // Only links with both speed series 1 and 7 filled are listed.
      assertEquals("101,1;102,1;102,2;103,2;", query(c, "SELECT link_id, partition_id FROM plsql_test_tr_data"
          + " WHERE speed_series_1 IS NOT NULL AND speed_series_7 IS NOT NULL ORDER BY partition_id, link_id"));
      assertEquals("301,2,1,null,null,30,31,32,33,34,35,36;", query(c, WEEKDAYS));
    }
  }

  @Test
  void translatesAPartitionRangeIntoNewSpeedAndWeekdayTables() throws Exception
  {
    try (Connection c = LODNetworkManager.getConnection(url, "traffic_user", "<password>"))
    {
      exec(c, "CREATE TABLE tp_user_data (partition_id NUMBER, sampling_id NUMBER, blob BLOB)",
          "INSERT INTO tp_user_data VALUES (1, 1, " + blob(1) + "), (2, 1, " + blob(2) + ")");
      // Log files go to the temporary directory so nothing is left in the working directory.
      String log = dir.resolve("range.log").toString();
      for (int run = 0; run < 2; run++) // the second run drops and recreates both tables
        TrafficDataValidator.translateTrafficUserDataBlobsForPartitionRange(c, "TRAFFIC_NETWORK", "TP_USER_DATA",
            "PLSQL_TEST_TR_DATA", "PLSQL_TEST_TR_DATA_CONST", 1, 1, 1, 2000, true, log);
      // Only partition 1's rows appear, though tp_user_data also holds a blob for partition 2.
      assertEquals("8,1,1,null,null,[0 30 1 40],null,null;", query(c, SPEEDS));
      assertEquals("7,1,1,null,null,55,1,1,1,1,1,1;", query(c, WEEKDAYS));
    }
  }

  @Test
  void addsANewPartitionToAnExistingTableWithOverwriteOff() throws Exception
  {
    try (Connection c = LODNetworkManager.getConnection(url, "traffic_user", "<password>"))
    {
      exec(c, "CREATE TABLE tp_user_data (partition_id NUMBER, sampling_id NUMBER, blob BLOB)",
          "INSERT INTO tp_user_data VALUES (1, 1, " + blob(1) + "), (2, 1, " + blob(2) + ")");
      String log = dir.resolve("arrays.log").toString();
      for (int partitionId : new int[] {1, 2, 1}) // the second call for partition 1 keeps its rows
        TrafficDataValidator.translateTrafficUserData(c, "TRAFFIC_NETWORK", "TP_USER_DATA", partitionId, 1,
            "SPEED_ARRAYS", 2000, false, log);
      // Each link of each partition has one row holding its index and speed arrays; partition 1's
      // rows are not doubled by its second call.
      assertEquals("1,7,[0],[55];1,8,[0 1],[30 40];2,7,[0],[55];2,8,[0 1],[30 40];", query(c, "SELECT partition_id,"
          + " link_id, index_array_1, speed_array_1 FROM speed_arrays ORDER BY partition_id, link_id"));
    }
  }
}
