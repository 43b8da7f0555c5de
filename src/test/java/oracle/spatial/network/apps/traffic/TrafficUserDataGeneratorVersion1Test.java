/*
 * Runs TrafficUserDataGeneratorVersion1 directly against an H2 database in Oracle mode. Each test
 * first builds network metadata, a partition table and a link table with the helpers of
 * TrafficUserDataGeneratorVersion2Test, then reads the written blobs back as uppercase hex keyed
 * by partition and sampling id. The first test checks the byte layout per partition. It then runs
 * again with the overwrite flag off and checks the log message and that the blobs did not change.
 * The second test checks the record of a link whose first series element is NULL.
 */
package oracle.spatial.network.apps.traffic;

import static oracle.spatial.network.apps.traffic.TrafficUserDataGeneratorVersion2Test.HEADER_1;
import static oracle.spatial.network.apps.traffic.TrafficUserDataGeneratorVersion2Test.blobs;
import static oracle.spatial.network.apps.traffic.TrafficUserDataGeneratorVersion2Test.createLinkTable;
import static oracle.spatial.network.apps.traffic.TrafficUserDataGeneratorVersion2Test.exec;
import static oracle.spatial.network.apps.traffic.TrafficUserDataGeneratorVersion2Test.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.spatial.network.lod.LODNetworkManager;

/** The version-1 generator as a library call. */
class TrafficUserDataGeneratorVersion1Test
{
  /**
   * JUnit gives each test method a fresh directory, so both tests build the database file v1db
   * from scratch.
   */
  @TempDir Path dir;

  @Test
  void writesTheVersion1LayoutAndKeepsExistingBlobsWithoutDelete() throws Exception
  {
    String url = "jdbc:h2:" + dir.resolve("v1db") + ";MODE=Oracle";
    String log = dir.resolve("v1.log").toString();
    try (Connection c = LODNetworkManager.getConnection(url, "u", "p"))
    {
      // Node 1 is in partition 1 and node 2 in partition 2. Link 11 stays inside partition 1 at
      // level 1. Link 12 runs from partition 1 to partition 2 at level 2, with a NULL weekday
      // speed and a NULL first series.
      exec(c, "INSERT INTO user_sdo_network_metadata (network, partition_table_name) VALUES ('TRAFFIC_NET', 'TRAFFIC_NET_PART')",
          "CREATE TABLE traffic_net_part (node_id NUMBER, partition_id NUMBER)",
          "INSERT INTO traffic_net_part VALUES (1, 1), (2, 2)",
          createLinkTable("link_speeds"),
          "INSERT INTO link_speeds (link_id, snode_pid, enode_pid, link_level, sampling_id, spweekday, spweekend,"
              + " speed_series_1) VALUES (11, 1, 1, 1, 1, 50, 60, ARRAY[30,30,45,20]), (12, 1, 2, 2, 1, NULL, 40, NULL)");
      TrafficUserDataGeneratorVersion1 generator = new TrafficUserDataGeneratorVersion1(0, 3);
      // The last argument is the overwrite flag, as the log text checked below names it; true
      // writes the blobs afresh.
      generator.writeTemporalUserDataForAllPartition(LODNetworkManager.getConnection(url, "u", "p"), log,
          "TRAFFIC_NET", 1, "LINK_SPEEDS", "V1_USER_DATA", true);

      Map<String, String> b = blobs(c, "V1_USER_DATA");
      // blobs returns a TreeMap, so keys sort as strings (0,1 then 1,1 then 2,1), and only
      // sampling id 1 appears.
      assertEquals("[0,1, 1,1, 2,1]", b.keySet().toString());
      String p1 = b.get("1,1");
      // Lengths count two hex digits per byte: 218 = 22 bytes of HEADER_1 (18) plus the link
      // count, then 104 for link 11 and 92 for link 12.
      assertEquals(218 * 2, p1.length());
      // After the 18-byte HEADER_1 come the link count 2 and link 11 written as 0xB.
      assertTrue(p1.startsWith(HEADER_1 + "00000002" + "000000000000000B"
          + "0001" + "00000001" + "0001001E" + "0002002D" + "00030014" + "0000003C" + "FC19"), p1);
      // Link 12 (0xC) starts at byte 126 = 22 + 104.
      String link12 = p1.substring(2 * 126);
      assertTrue(link12.startsWith("000000000000000C" + "0001000000000000" + "0028FC19"
          + "0002" + "00000000" + "00000000" + "FC19"), link12);
      // 114 = 22 + 92: partition 2 holds only the record of link 12, and it matches the tail of
      // partition 1's blob.
      assertEquals(114 * 2, b.get("2,1").length());
      assertTrue(b.get("2,1").endsWith(link12), b.get("2,1"));
      // Partition 0 also ends with the record of link 12, the level-2 link.
      assertTrue(b.get("0,1").endsWith(link12), b.get("0,1"));
      assertEquals("1.0;", query(c, "SELECT data_version FROM ndm_traffic_data_version"));

      // Second run with overwrite false: the generator logs that sampling id 1 already has blobs,
      // and the table must stay equal to the map read above.
      generator.writeTemporalUserDataForAllPartition(LODNetworkManager.getConnection(url, "u", "p"), log,
          "TRAFFIC_NET", 1, "LINK_SPEEDS", "V1_USER_DATA", false);
      String text = Files.readString(Path.of(log));
      assertTrue(text.contains("[INFO] Blobs exist for sampling ID = 1 in V1_USER_DATA")
          && text.contains("[INFO] Set overwrite to TRUE to regenerate blobs"), text);
      assertEquals(b, blobs(c, "V1_USER_DATA"));
    }
  }

  @Test
  void writesTheFallbackSpeedForANullFirstElement() throws Exception
  {
    String url = "jdbc:h2:" + dir.resolve("v1db") + ";MODE=Oracle";
    try (Connection c = LODNetworkManager.getConnection(url, "u", "p"))
    {
      exec(c, "INSERT INTO user_sdo_network_metadata (network, partition_table_name) VALUES ('TRAFFIC_NET', 'TRAFFIC_NET_PART')",
          "CREATE TABLE traffic_net_part (node_id NUMBER, partition_id NUMBER)",
          "INSERT INTO traffic_net_part VALUES (1, 1)",
          createLinkTable("link_speeds"),
          "INSERT INTO link_speeds (link_id, snode_pid, enode_pid, link_level, sampling_id, spweekday, spweekend,"
              + " speed_series_1) VALUES (13, 1, 1, 2, 1, 50, 60, ARRAY[NULL,30,30,20])");
      // This call gets the test's own connection c rather than a newly opened one.
      new TrafficUserDataGeneratorVersion1(0, 3).writeTemporalUserDataForAllPartition(c, dir.resolve("v1.log").toString(),
          "TRAFFIC_NET", 1, "LINK_SPEEDS", "V1_USER_DATA", true);

      // Partition 1 (internal link) and partition 0 (link level 2) both start series 1 with the weekend speed 60.
      String series1 = "000000000000000D" + "0001" + "00000001" + "0001003C" + "0001001E" + "00030014" + "0000003C" + "FC19";
      Map<String, String> b = blobs(c, "V1_USER_DATA");
      assertTrue(b.get("1,1").contains(series1) && b.get("0,1").contains(series1), b.toString());
    }
  }
}
