/*
 * Tests the version-2 generator and holds the fixtures that the version-1 test imports: exec,
 * createLinkTable, blobs, query, HEX and HEADER_1. loadRun1Input fills an H2 database in Oracle
 * mode with a small two-partition network. The first test starts the program through main with
 * command-line arguments and captures this run's part of its log. It then compares the written
 * blobs by hex offset, adds an empty partition and runs again. The second test calls the generator
 * as a library to check how a link with a NULL weekday speed affects the next link.
 */
package oracle.spatial.network.apps.traffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.spatial.network.lod.LODNetworkManager;

/** The version-2 generator's main on a fresh stand-in database. */
class TrafficUserDataGeneratorVersion2Test
{
  /**
   * Uppercase hex lets blob dumps compare directly with the uppercase literals in both test
   * classes.
   */
  static final HexFormat HEX = HexFormat.of().withUpperCase();
  /**
   * These are 18 bytes. The four bytes at offset 10 read 00000001 as written here, matching
   * partition 1; the tests find 00000002 there for partition 2 and 00000000 for partition 0.
   */
  static final String HEADER_1 = "00000003" + "0031002E0030" + "00000001" + "00000007";

  @TempDir Path dir;

  /** Creates the generator's input (network HERE_SF_NET, links 101-103 and boundary link 301). */
  static void loadRun1Input(Connection c) throws SQLException
  {
    // Nodes 1 and 2 are in partition 1 and node 3 is in partition 2. Links 101 and 103 are
    // internal, 102 crosses from partition 1 to 2, and 103 is the only level-2 link. Link 301,
    // inside partition 2, comes from ndm_tp_data_invariant with one speed per weekday instead of
    // series.
    exec(c, "INSERT INTO user_sdo_network_metadata (network, partition_table_name) VALUES ('HERE_SF_NET', 'HERE_SF_NET_PART')",
        "CREATE TABLE here_sf_net_part (node_id NUMBER, partition_id NUMBER)",
        "INSERT INTO here_sf_net_part VALUES (1, 1), (2, 1), (3, 2)",
        createLinkTable("links_with_pids"),
        link(101, 1, 1, 1, "ARRAY[0,50,36,45]"), link(102, 1, 2, 1, "ARRAY[0,40,36,30]"),
        link(103, 2, 2, 2, "ARRAY[0,70,36,65]"),
        "CREATE TABLE ndm_tp_data_invariant (link_id NUMBER, snode_pid NUMBER, enode_pid NUMBER, link_level NUMBER,"
            + " sampling_id NUMBER, sunday_speed NUMBER, monday_speed NUMBER, tuesday_speed NUMBER,"
            + " wednesday_speed NUMBER, thursday_speed NUMBER, friday_speed NUMBER, saturday_speed NUMBER)",
        "INSERT INTO ndm_tp_data_invariant VALUES (301, 2, 2, 1, 1, 30, 31, 32, 33, 34, 35, 36)");
  }

  /** A link table with seven speed series, as both generators read it. */
  static String createLinkTable(String name)
  {
    StringBuilder series = new StringBuilder();
    for (int i = 1; i <= 7; i++)
      series.append(", speed_series_").append(i).append(" sdo_number_array");
    // The seven columns speed_series_1 to speed_series_7 follow spweekday and spweekend in this
    // order, which the INSERTs without column lists rely on.
    return "CREATE TABLE " + name + " (link_id NUMBER, snode_pid NUMBER, enode_pid NUMBER, link_level NUMBER,"
        + " sampling_id NUMBER, spweekday NUMBER, spweekend NUMBER" + series + ")";
  }

  private static String link(int id, int from, int to, int level, String array)
  {
    // Every row gets sampling id 1, weekday speed 50, weekend speed 60 and the same array in all
    // seven series. For example, link(101, 1, 1, 1, "ARRAY[0,50,36,45]") appends that array seven
    // times.
    return "INSERT INTO links_with_pids VALUES (" + id + ", " + from + ", " + to + ", " + level + ", 1, 50, 60"
        + (", " + array).repeat(7) + ")";
  }

  static void exec(Connection c, String... sql) throws SQLException
  {
    // All statements share one Statement and run in order; the first one that fails throws and
    // skips the rest.
    try (Statement s = c.createStatement())
    {
      for (String q : sql)
        s.execute(q);
    }
  }

  /** The blobs of a table as hex, keyed "partition,sampling". */
  static Map<String, String> blobs(Connection c, String table) throws SQLException
  {
    // A TreeMap keeps keys in string order, so keySet().toString() gives a stable text such as
    // [0,1, 1,1, 2,1].
    Map<String, String> m = new TreeMap<>();
    try (Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT partition_id, sampling_id, blob FROM " + table))
    {
      while (rs.next())
        m.put(rs.getInt(1) + "," + rs.getInt(2), HEX.formatHex(rs.getBlob(3).getBytes(1, (int) rs.getBlob(3).length())));
    }
    return m;
  }

  static String query(Connection c, String sql) throws SQLException
  {
    // Columns of a row are joined by commas and each row ends with a semicolon, so one row holding
    // 1.0 gives "1.0;".
    StringBuilder b = new StringBuilder();
    try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql))
    {
      while (rs.next())
      {
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          b.append(i > 1 ? "," : "").append(text(rs.getObject(i)));
        b.append(';');
      }
    }
    return b.toString();
  }

  /** Numbers in plain notation, arrays as [a b ...]. */
  private static String text(Object o) throws SQLException
  {
    if (o instanceof BigDecimal)
      return ((BigDecimal) o).toPlainString();
    if (!(o instanceof Array))
      return String.valueOf(o);
    StringJoiner j = new StringJoiner(" ", "[", "]");
    for (Object e : (Object[]) ((Array) o).getArray())
      j.add(text(e));
    return j.toString();
  }

  /** Runs the main program and returns what it appended to its log. */
  static String runMain(String url, String user, String password) throws Exception
  {
    // main writes to this fixed path, which may already hold earlier runs. The size taken before
    // the run marks where this run's text begins.
    Path log = Paths.get("/tmp/ud.log");
    long before = Files.exists(log) ? Files.size(log) : 0;
    TrafficUserDataGeneratorVersion2.main(new String[] {"-dbUrl", url, "-dbUser", user, "-dbPassword", password,
        "-networkName", "here_sf_net"});
    return Files.readString(log).substring((int) before);
  }

  @Test
  void writesOneBlobPerPartitionAndSamplingIdAndAnEmptyBlobForAPartitionWithoutLinks() throws Exception
  {
    String url = "jdbc:h2:" + dir.resolve("traffic") + ";MODE=Oracle";
    try (Connection c = LODNetworkManager.getConnection(url, "here_sf", "pw"))
    {
      loadRun1Input(c);
      String log = runMain(url, "here_sf", "pw");
      Map<String, String> b = blobs(c, "TEST_TRAFFIC_BLOBS");
      // Six blobs: partitions 0, 1 and 2, each for sampling ids 1 and 2.
      assertEquals(6, b.size(), b.keySet().toString());
      String p1 = b.get("1,1");
      // 262 = 22 bytes (HEADER_1 plus the link count) + 120 for link 101 (0x65) + 120 for link
      // 102.
      assertEquals(262 * 2, p1.length());
      assertTrue(p1.startsWith(HEADER_1 + "00000002" + "0000000000000065" + "000100000001000000320024002DFC19"), p1);
      assertEquals("0000000000000066", p1.substring(2 * 142, 2 * 150)); // link 102 after 22 + 120 bytes
      String p2 = b.get("2,1");
      assertEquals(354 * 2, p2.length());
      // Bytes 10 to 14, which read 00000001 in HEADER_1 for partition 1, read 00000002 here.
      assertEquals("00000002", p2.substring(2 * 10, 2 * 14));
      // Hex offset 44 is byte 22, the first record: link 103 (0x67).
      assertEquals("0000000000000067", p2.substring(44, 60));
      // Link 301 (0x12D) follows at byte 142 = 22 + 120. Link 102 then starts at byte 234 = 142 +
      // 92 and ends at 354 = 234 + 120.
      assertTrue(p2.substring(2 * 142).startsWith("000000000000012D" + "0001000000010000001EFC19"), p2);
      assertEquals("0000000000000066", p2.substring(2 * 234, 2 * 242));
      // 142 = 22 + 120, the size of one link record after the start of the blob.
      assertEquals(142 * 2, b.get("0,1").length());
      assertEquals("00000000", b.get("0,1").substring(2 * 10, 2 * 14));
      // The concatenation is empty only if all three values are empty strings; a missing key would
      // add the text null.
      assertEquals("", b.get("1,2") + b.get("2,2") + b.get("0,2"));
      assertEquals("1.0;", query(c, "SELECT data_version FROM ndm_traffic_data_version"));
      assertTrue(log.contains(
          "[INFO] Partition ID : 2; Internal links :: 2; In-boundary Links :: 1; Out-boundary links :: 0;"), log);

      // Node 4 puts a partition 3 into the network that has no links at all.
      exec(c, "INSERT INTO here_sf_net_part VALUES (4, 3)");
      log = runMain(url, "here_sf", "pw");
      assertTrue(log.contains("[INFO] No internal links in partition 3") && log.contains("[INFO] No links in Partition 3"), log);
      Map<String, String> again = blobs(c, "TEST_TRAFFIC_BLOBS");
      // Two more blobs, both empty, belong to partition 3; after removing them, every other blob
      // must equal the first run's.
      assertEquals(8, again.size());
      assertEquals("", again.remove("3,1") + again.remove("3,2"));
      assertEquals(b, again);
    }
  }

  @Test
  void takesTheWeekdayAndWeekendSpeedsOfALinkAfterOneWithANullSpeed() throws Exception
  {
    String url = "jdbc:h2:" + dir.resolve("traffic") + ";MODE=Oracle";
    try (Connection c = LODNetworkManager.getConnection(url, "here_sf", "pw"))
    {
      loadRun1Input(c);
      // Every series holds the same four values. Links 201 and 202 are both level 2 inside
      // partition 1, and 201 has a NULL weekday speed.
      String series = ", ARRAY[0,40,36,30]".repeat(7);
      exec(c, "INSERT INTO links_with_pids VALUES (201, 1, 1, 2, 1, NULL, 60" + series + "),"
          + " (202, 1, 1, 2, 1, 50, 60" + series + ")");
      // Unlike version 1, the call takes the weekday-speed table NDM_TP_DATA_INVARIANT before the
      // output table.
      new TrafficUserDataGeneratorVersion2(0, 287).writeTemporalUserDataForAllPartition(c, dir.resolve("v2.log").toString(),
          "HERE_SF_NET", 1, "LINKS_WITH_PIDS", "NDM_TP_DATA_INVARIANT", "V2_USER_DATA", true);

      // Link 202 after link 201 (NULL weekday speed): Sunday keeps 60 (3C), Monday 50 (32), in partition 1 and 0.
      String link202 = "00000000000000CA" + "0001" + "00000001" + "00000028" + "0024001E" + "0000003C" + "FC19"
          + "0002" + "00000001" + "00000028" + "0024001E" + "00000032" + "FC19";
      Map<String, String> b = blobs(c, "V2_USER_DATA");
      assertTrue(b.get("1,1").contains(link202) && b.get("0,1").contains(link202), b.toString());
    }
  }
}
