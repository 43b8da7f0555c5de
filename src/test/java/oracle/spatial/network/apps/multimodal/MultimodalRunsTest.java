/*
 * Runs the multimodal generators and readers against file-based H2 databases under one temporary
 * directory, then checks the tables, blobs and standard output they leave. Tests 1 to 3 share
 * database "orcl" and must run in order: the generator's test creates the METRO_BUS tables and
 * METRO_BUS_USER_DATA, the inter-route test reads them, and the reader's test copies the user data
 * under the NAVTEQ_DC_MM names. Every other test opens a database of its own name and does not
 * depend on the others. Helpers build SDO_GEOMETRY literals, run setup SQL, render result rows as
 * text and encode expected blobs with DataOutputStream, so blob checks compare whole byte arrays.
 */
package oracle.spatial.network.apps.multimodal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalPartitionImpl;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The multimodal programs on small H2 networks. The user-data generator, the inter-route jobs and
 * the user-data reader share the METRO_BUS data set in database "orcl" and run in that order; each
 * input holds one harmless mistake.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MultimodalRunsTest
{
  /**
   * Static, so one directory serves the whole class and the "orcl" files written by the first
   * ordered test are still there for the next two.
   */
  @TempDir
  static Path dir;

  /**
   * Several tests create this table but none inserts a row into it.
   */
  static final String COMPONENT_METADATA = "CREATE TABLE multimodal_component_metadata (network_name varchar2(64),"
      + " subnetwork_name varchar2(64), service_link_table_name varchar2(64), stop_node_map_table_name varchar2(64),"
      + " service_node_table_name varchar2(64), connect_link_table_name varchar2(64), route_table_name varchar2(64),"
      + " node_schedule_table_name varchar2(64), link_type_table_name varchar2(64))";

  static String line(String ordinates)
  {
    // A two-dimensional line string; the ordinates are a flat x,y list, so "0,0,60,0" gives the
    // two vertices (0,0) and (60,0).
    return "SDO_GEOMETRY(2002, NULL, NULL, SDO_ELEM_INFO_ARRAY(1,2,1), SDO_ORDINATE_ARRAY(" + ordinates + "))";
  }

  static String point(String xy)
  {
    // A two-dimensional point held in SDO_POINT_TYPE with a NULL z.
    return "SDO_GEOMETRY(2001, NULL, SDO_POINT_TYPE(" + xy + ", NULL), NULL, NULL)";
  }

  /** The connect-link input: base network NAVTEQ_DC (nodes 1, 2; links 1, 2) and the split links of a subnetwork. */
  static String[] connectLinkInput(String subNetwork)
  {
    // Split node 100 on link 1 has NULL split geometries, while split node 101 on link 2 carries
    // both halves of the link, (10,0)-(5,0) and (5,0)-(0,0); the expected connect links differ for
    // the two cases.
    return new String[] { COMPONENT_METADATA,
        "CREATE TABLE multimodal_aggr_net_metadata (network_name varchar2(64), base_link_table_name varchar2(64),"
            + " base_node_table_name varchar2(64))",
        "CREATE TABLE NAVTEQ_DC_NODE$ (node_id number, geometry sdo_geometry)",
        "INSERT INTO NAVTEQ_DC_NODE$ VALUES (1, " + point("0, 0") + "), (2, " + point("10, 0") + ")",
        "CREATE TABLE NAVTEQ_DC_LINK$ (link_id number, start_node_id number, end_node_id number, s number)",
        "INSERT INTO NAVTEQ_DC_LINK$ VALUES (1, 1, 2, 13.9), (2, 2, 1, 13.9)",
        "CREATE TABLE " + subNetwork + "_SPLIT_LINK$ (node_id number, link_id number, node_geometry sdo_geometry,"
            + " geometry_1 sdo_geometry, geometry_2 sdo_geometry)",
        "INSERT INTO " + subNetwork + "_SPLIT_LINK$ VALUES (100, 1, " + point("4, 3") + ", NULL, NULL), (101, 2, "
            + point("5, 1") + ", " + line("10,0,5,0") + ", " + line("5,0,0,0") + ")" };
  }

  String url(String name)
  {
    // The same name always resolves to the same file under the temporary directory, so a later
    // connection sees the data of an earlier one.
    return "jdbc:h2:" + dir.resolve(name) + ";MODE=Oracle";
  }

  Connection db(String name, String password, String... sql) throws SQLException
  {
    // Each statement runs in the given order on one Statement, which is closed afterwards; the
    // connection stays open and belongs to the caller.
    Connection conn = LODNetworkManager.getConnection(url(name), "mm_user", password);
    try (Statement st = conn.createStatement())
    {
      for (String s : sql)
        st.execute(s);
    }
    return conn;
  }

  /** Rows as text: numbers plain, geometries as their ordinates. */
  static List<String> rows(Connection conn, String sql) throws SQLException
  {
    List<String> rows = new ArrayList<>();
    // Each row becomes one string with columns joined by single spaces, in the order that the
    // expected strings in the tests follow.
    try (ResultSet rs = conn.createStatement().executeQuery(sql))
    {
      while (rs.next())
      {
        StringJoiner row = new StringJoiner(" ");
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        {
          Object o = rs.getObject(i);
          // Geometry structs print as their ordinate arrays; numbers go through BigDecimal so 60.0
          // prints as "60" and 13.9 stays "13.9"; a NULL column, geometry included, prints as
          // "null".
          row.add(o instanceof Struct ? Arrays.toString(JGeometry.loadJS((Struct) o).getOrdinatesArray())
              : o instanceof Number ? new BigDecimal(o.toString()).stripTrailingZeros().toPlainString()
              : String.valueOf(o));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  static Map<Integer, byte[]> blobs(Connection conn, String table) throws SQLException
  {
    // A TreeMap keeps partition ids ascending, so the key lists asserted in the tests come out in
    // numeric order; a repeated partition id keeps only its last blob.
    Map<Integer, byte[]> blobs = new TreeMap<>();
    try (ResultSet rs = conn.createStatement().executeQuery("SELECT partition_id, blob FROM " + table))
    {
      while (rs.next())
        blobs.put(rs.getInt(1), rs.getBytes(2));
    }
    return blobs;
  }

  /** The big-endian bytes of the values: Integer, Long, Short, Double, String (as chars). */
  static byte[] bytes(Object... values) throws IOException
  {
    // The Java type of each value picks its width: Integer 4 bytes, Long 8, Short 2, Double 8, and
    // each char of a String 2. So 1012L and 1012 encode differently, and any other type fails the
    // String cast.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (Object v : values)
    {
      if (v instanceof Integer) out.writeInt((Integer) v);
      else if (v instanceof Long) out.writeLong((Long) v);
      else if (v instanceof Short) out.writeShort((Short) v);
      else if (v instanceof Double) out.writeDouble((Double) v);
      else out.writeChars((String) v);
    }
    return bytes.toByteArray();
  }

  interface Job
  {
    void run() throws Exception;
  }

  static String stdout(Job job) throws Exception
  {
    // System.out is swapped for a buffer and restored in the finally block even when the job
    // throws, so a failing job cannot leave later tests printing into the buffer.
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try
    {
      job.run();
    }
    finally
    {
      System.setOut(old);
    }
    return out.toString();
  }

  /**
   * Links 12 and 13 join a node of partition 1 to a node of partition 2, so both partitions' blobs
   * end with these two records; each is link id, link type, cost and route id, 24 bytes.
   */
  static final Object[] LINKS_12_13 = { 12L, 3, 30.0, 0, 13L, 2, 5.0, 0 };

  @Test
  @Order(1)
  void userDataGeneratorWritesOneScheduleBlobPerPartition() throws Exception
  {
    // Route 7 is listed but has no node, and partition 2 has no node schedule; both are the
    // harmless gaps the run must tolerate.
    Connection conn = db("orcl", "<password>", COMPONENT_METADATA,
        "INSERT INTO user_sdo_network_metadata VALUES ('METRO_BUS', 'METRO_BUS_NODE$', 'METRO_BUS_LINK$', 'METRO_BUS_PART$')",
        "CREATE TABLE METRO_BUS_LINK$ (link_id number, link_type number, start_node_id number, end_node_id number,"
            + " cost number, route_id number, geometry sdo_geometry)",
        "INSERT INTO METRO_BUS_LINK$ VALUES (10, 1, 1012, 1013, 60, 5, " + line("0,0,60,0") + "),"
            + " (11, 1, 1014, 1015, 60, 6, " + line("60,30,120,30") + "), (12, 3, 1013, 1014, 30, 0, "
            + line("60,0,60,30") + "), (13, 2, 1012, 1014, 5, 0, " + line("0,0,60,30") + ")",
        "CREATE TABLE METRO_BUS_PART$ (node_id number, partition_id number)",
        "INSERT INTO METRO_BUS_PART$ VALUES (1012, 1), (1013, 1), (1014, 2), (1015, 2)",
        "CREATE TABLE METRO_BUS_NODE$ (node_id number, route_id number, node_type number)",
        "INSERT INTO METRO_BUS_NODE$ VALUES (1012, 5, 2), (1013, 5, 2), (1014, 6, 2), (1015, 6, 2)",
        "CREATE TABLE METRO_BUS_NODE_SCH$ (node_id number, schedule_1 sdo_string_array, schedule_2 sdo_string_array,"
            + " schedule_3 sdo_string_array, schedule_4 sdo_string_array, schedule_5 sdo_string_array,"
            + " schedule_6 sdo_string_array)",
        // unpadded and out of order: the blob holds the times normalised and sorted
        "INSERT INTO METRO_BUS_NODE_SCH$ (node_id, schedule_1) VALUES (1012, SDO_STRING_ARRAY('08:15:00', '7:5:0'))",
        "CREATE TABLE METRO_BUS_STOP_NODE_ID_MAP (node_id number, route_id number, direction_id number, stop_id number)",
        "INSERT INTO METRO_BUS_STOP_NODE_ID_MAP VALUES (2, 5, 0, 20), (3, 5, 0, 30), (4, 6, 0, 40), (5, 6, 0, 50)",
        "CREATE TABLE METRO_BUS_ROUTE$ (route_id number)",
        // route 7 has no node: it adds no inter-route link
        "INSERT INTO METRO_BUS_ROUTE$ VALUES (5), (6), (7)");

    // The network name is given in lower case; the run still finds the METRO_BUS tables.
    String out = stdout(() -> MultimodalUserDataGeneratorVersion1.main(new String[] { "-dbUrl", url("orcl"),
        "-dbUser", "mm_user", "-dbPassword", "<password>", "-networkName", "navteq_dc_mm" }));

    // Partition 1's blob starts with partition id 1, then 6, then node count 1, then node 1012's
    // record holding schedule 1's two times in sorted order and a fixed 8-character string.
    List<Object> p1 = new ArrayList<>(List.of(1, 6, 1, 1012L, 8, (short) 1, 1, "07:05:00", "08:15:00", "TTTTTTTT"));
    // Schedules 2 to 6 of node 1012 are empty; each writes its number as a short, a zero and the
    // same 8-character string.
    for (short k = 2; k <= 6; k++)
      p1.addAll(List.of(k, 0, "TTTTTTTT"));
    // The 3 is the link count for partition 1: link 10, then links 12 and 13.
    p1.addAll(List.of(3, 10L, 1, 60.0, 5));
    p1.addAll(List.of(LINKS_12_13));
    Map<Integer, byte[]> blobs = blobs(conn, "METRO_BUS_USER_DATA");
    assertEquals(2, blobs.size());
    assertArrayEquals(bytes(p1.toArray()), blobs.get(1));
    // The byte count adds up as 78 for the head and the node's first schedule, 5 times 22 for the
    // empty schedules, 28 for link 10 and 48 for links 12 and 13: 78 + 110 + 28 + 48 = 264.
    assertEquals(264, blobs.get(1).length);
    // Partition 2 has no node record (count 0), so its blob goes straight to its three links.
    assertArrayEquals(bytes(2, 6, 0, 3, 11L, 1, 60.0, 6, 12L, 3, 30.0, 0, 13L, 2, 5.0, 0), blobs.get(2));
    assertTrue(out.contains("No service nodes in partition 2"), out);
    // Of the three work tables named, METRO_BUS_LINK_PIDS and METRO_BUS_TEMP_LINK$ remain after
    // the run and METRO_BUS_SCH_PID does not.
    assertEquals(List.of("METRO_BUS_LINK_PIDS", "METRO_BUS_TEMP_LINK$"), rows(conn,
        "SELECT tname FROM TAB WHERE tname IN ('METRO_BUS_SCH_PID', 'METRO_BUS_TEMP_LINK$', 'METRO_BUS_LINK_PIDS') ORDER BY 1"));
  }

  @Test
  @Order(2)
  void interRouteJobsWriteNodeBlobsAndFollowOnlyServiceAndTransferLinks() throws Exception
  {
    // No setup SQL: this test reads the METRO_BUS tables left in "orcl" by the first test, so it
    // fails if run alone.
    Connection conn = db("orcl", "<password>");
    new MMInterRouteLinkGenerator().writePreInterRouteLinkUserDataForAllPartition(conn, "NAVTEQ_DC_MM", "METRO_BUS",
        "METRO_BUS_NODE$", "METRO_BUS_LINK$", "METRO_BUS_PART$", 1000, 10, 0, 0, "METRO_BUS_IR_USER_DATA");

    // NODE_DETAILS joins each node with its route, direction, stop, node type and partition.
    assertEquals(List.of("1012 5 0 20 2 1", "1013 5 0 30 2 1", "1014 6 0 40 2 2", "1015 6 0 50 2 2"),
        rows(conn, "SELECT node_id, route_id, direction_id, stop_id, node_type, partition_id FROM NODE_DETAILS ORDER BY 1"));
    Map<Integer, byte[]> blobs = blobs(conn, "METRO_BUS_IR_USER_DATA");
    // The inter-route blob gives partition id, node count 2, each node as id, route, direction and
    // node type, then link count 3 and the same link records as the user-data blob.
    List<Object> p1 = new ArrayList<>(List.of(1, 2, 1012L, 5, 0, 2, 1013L, 5, 0, 2, 3, 10L, 1, 60.0, 5));
    p1.addAll(List.of(LINKS_12_13));
    List<Object> p2 = new ArrayList<>(List.of(2, 2, 1014L, 6, 0, 2, 1015L, 6, 0, 2, 3, 11L, 1, 60.0, 6));
    p2.addAll(List.of(LINKS_12_13));
    assertArrayEquals(bytes(p1.toArray()), blobs.get(1));
    assertArrayEquals(bytes(p2.toArray()), blobs.get(2));
    // The run leaves no NAVTEQ_DC_MM_MM_TEMP_LINK$ behind.
    assertEquals(List.of(), rows(conn, "SELECT tname FROM TAB WHERE tname = 'NAVTEQ_DC_MM_MM_TEMP_LINK$'"));

    // Link 1 goes 1012 to 1013 to 1014 over links 10 and 12: cost 60 + 30 = 90, and its geometry
    // joins (0,0)-(60,0) with (60,0)-(60,30), keeping the shared vertex once. Link 2 uses link 12
    // alone, cost 30. Each link gets s 7.5 from the last argument.
    MMInterRouteLinkGenerator.createInterRouteLinks(conn, "NAVTEQ_DC_MM", "METRO_BUS", "METRO_BUS",
        "METRO_BUS_IR_LINK$", 100, 7.5);
    // link 13 (type 2, cost 5) is not followed: its user data from the generator's test says so
    assertEquals(List.of("1 1012 1014 5 6 90 [0.0, 0.0, 60.0, 0.0, 60.0, 30.0] 7.5",
        "2 1013 1014 5 6 30 [60.0, 0.0, 60.0, 30.0] 7.5"), rows(conn, "SELECT link_id, start_node_id, end_node_id,"
        + " start_route_id, end_route_id, cost, geometry, s FROM METRO_BUS_IR_LINK$ ORDER BY 1"));
  }

  @Test
  @Order(3)
  void userDataReaderCountsNodesAndLinksOfItsOwnPartitionsOnly() throws Exception
  {
    // Partition 3 is made up: node 9 is placed in it, and its user-data row is a copy of partition
    // 1's blob, which names partition 1 inside.
    Connection conn = db("orcl", "<password>",
        "CREATE TABLE NAVTEQ_DC_MM_USER_DATA AS SELECT * FROM METRO_BUS_USER_DATA",
        "CREATE TABLE NAVTEQ_DC_MM_PART$ AS SELECT * FROM METRO_BUS_PART$",
        "INSERT INTO NAVTEQ_DC_MM_PART$ VALUES (9, 3)",
        "INSERT INTO NAVTEQ_DC_MM_USER_DATA SELECT 3, blob FROM METRO_BUS_USER_DATA WHERE partition_id = 1");
    conn.close();
    // the reader's fixed jdbc:oracle:thin URL names database orcl in the stand-in's directory
    System.setProperty("oracle.jdbc.standin.dir", dir.toString());
    String out;
    try
    {
      // The reader is run through main with no arguments and finds its data through the system
      // property set above.
      out = stdout(() -> MultimodalUserDataIOVersion1.main(new String[0]));
    }
    finally
    {
      // Cleared in the finally block so the property never leaks into later tests, even when main
      // throws.
      System.clearProperty("oracle.jdbc.standin.dir");
    }

    // The node and link counts match the blob heads written by the first test; partition 3 gets
    // the mismatch message because its blob says partition 1. The double space after "Nodes :" and
    // the empty category name are matched exactly as printed.
    for (String line : new String[] { "Partition 1, Number of Nodes :  1, Number of Links : 3",
        "Partition 2, Number of Nodes :  0, Number of Links : 3",
        "PartitonId in the Blob (1) is not the same as requested partition ID (3)",
        "User Data loaded for category  for partition 1", "User Data loaded for category  for partition 2",
        "User Data loaded for category  for partition 3", "Time for partition 3 : " })
      assertTrue(out.contains(line), out);
  }

  @Test
  void connectLinksGeneratorJoinsSplitNodesToTheirLinks() throws Exception
  {
    Connection conn = db("cl", "pw", connectLinkInput("METRO_BUS"));
    // Each row is node, link, start node, end node, start type, end type, geometry, cost rounded
    // to four places and s. Node 100 has no split halves, so straight segments are used: from
    // (0,0) to (4,3) the cost is 5, and from (4,3) to (10,0) it is √45 ≈ 6.7082. Node 101 uses the
    // stored halves plus a step to (5,1): 5 + 1 = 6. The value 13.9 is the base link's s.
    List<String> expected = List.of("100 1 1 100 1 2 [0.0, 0.0, 4.0, 3.0] 5 13.9",
        "100 1 100 2 2 1 [4.0, 3.0, 10.0, 0.0] 6.7082 13.9", "101 2 2 101 1 2 [10.0, 0.0, 5.0, 0.0, 5.0, 1.0] 6 13.9",
        "101 2 101 1 2 1 [5.0, 1.0, 5.0, 0.0, 0.0, 0.0] 6 13.9");

    // the second run names the output table in lower case: the same table is rebuilt
    for (String table : new String[] { "TEMP_CONNECT_LINK$", "temp_connect_link$" })
    {
      // Network and subnetwork names are given in lower case, and the output table is rebuilt
      // rather than appended to, so both runs give the same four rows.
      ConnectLinksGenerator.main(new String[] { "-dbUrl", url("cl"), "-dbUser", "mm_user", "-dbPassword", "pw",
          "-networkName", "navteq_dc_mm", "-subNetworkName", "metro_bus", "-outputTable", table });
      assertEquals(expected, rows(conn, "SELECT node_id, link_id, start_node_id, end_node_id, start_node_type,"
          + " end_node_type, geometry, round(cost, 4), s FROM TEMP_CONNECT_LINK$ ORDER BY 1, 2, 3"));
    }
    // No per-network connect-link table is left after either run.
    assertEquals(List.of(), rows(conn, "SELECT tname FROM TAB WHERE tname LIKE 'NAVTEQ_DC_MM_%_CONNECT_LINK$'"));
  }

  @Test
  void transferLinksGeneratorWritesLinkBlobsOnlyForPartitionsWithInternalLinks() throws Exception
  {
    // Link 1 lies inside partition 1 and link 2 inside partition 2, while link 3 runs from node 2
    // (partition 1) to node 3 (partition 2).
    Connection conn = db("tl", "pw",
        "CREATE TABLE NAVTEQ_DC_MM_LINK$ (link_id number, link_type number, start_node_id number, end_node_id number,"
            + " cost number)",
        "INSERT INTO NAVTEQ_DC_MM_LINK$ VALUES (1, 1, 1, 2, 100), (2, 3, 3, 4, 40), (3, 3, 2, 3, 50)",
        "CREATE TABLE NAVTEQ_DC_MM_PART$ (node_id number, partition_id number)",
        "INSERT INTO NAVTEQ_DC_MM_PART$ VALUES (1, 1), (2, 1), (3, 2), (4, 2)");
    String[] args = { "-dbUrl", url("tl"), "-dbUser", "mm_user", "-dbPassword", "pw" };
    // Partition 1's blob is partition id, link count 2, then link 1 and crossing link 3, each as
    // id, type and cost (20 bytes).
    byte[] p1 = bytes(1, 2, 1L, 1, 100.0, 3L, 3, 50.0);

    MMTransferLinksGenerator.main(args);
    Map<Integer, byte[]> blobs = blobs(conn, "PRE_TLINK_USER_DATA");
    assertArrayEquals(p1, blobs.get(1));
    assertArrayEquals(bytes(2, 2, 2L, 3, 40.0, 3L, 3, 50.0), blobs.get(2));
    // The work table NAVTEQ_DC_MM_TEMP_LINK$ is still there after the run.
    assertEquals(List.of("NAVTEQ_DC_MM_TEMP_LINK$"), rows(conn, "SELECT tname FROM TAB WHERE tname = 'NAVTEQ_DC_MM_TEMP_LINK$'"));

    // without link 2 partition 2 has no internal link: its row is not committed
    conn.createStatement().execute("DELETE FROM NAVTEQ_DC_MM_LINK$ WHERE link_id = 2");
    MMTransferLinksGenerator.main(args);
    blobs = blobs(conn, "PRE_TLINK_USER_DATA");
    // The earlier partition 2 row is gone as well, so the output table is rebuilt on each run, not
    // updated row by row.
    assertEquals(List.of(1), List.copyOf(blobs.keySet()));
    assertArrayEquals(p1, blobs.get(1));
  }

  @Test
  void transferLinksReachTheNearestWalkRouteNodeWithinTheRadius() throws Exception
  {
    Connection conn = db("tr", "pw", COMPONENT_METADATA,
        "CREATE TABLE ndm_component_network_metadata (network_name varchar2(64), subnetwork_name varchar2(64),"
            + " subnetwork_id number)",
        "INSERT INTO ndm_component_network_metadata VALUES ('NAVTEQ_DC_MM', 'METRO', 1), ('NAVTEQ_DC_MM', 'WALK', 2)",
        "CREATE TABLE ndm_aggr_network_metadata (network_name varchar2(64), link_table_name varchar2(64))",
        "INSERT INTO user_sdo_network_metadata VALUES ('NAVTEQ_DC_MM', 'NAVTEQ_DC_MM_NODE$', 'NAVTEQ_DC_MM_LINK$',"
            + " 'NAVTEQ_DC_MM_PART$')",
        "CREATE TABLE METRO_SERVICE_NODE$ (node_id number)", "INSERT INTO METRO_SERVICE_NODE$ VALUES (7)",
        // route 6 has no stop: it gives no link
        "CREATE TABLE WALK_ROUTE$ (route_id number)", "INSERT INTO WALK_ROUTE$ VALUES (5), (6)",
        "CREATE TABLE WALK_NODE$ (node_id number)", "INSERT INTO WALK_NODE$ VALUES (2), (3)",
        "CREATE TABLE METRO_BUS_STOP_NODE_ID_MAP (node_id number, route_id number)",
        "INSERT INTO METRO_BUS_STOP_NODE_ID_MAP VALUES (2, 5), (3, 5)",
        "CREATE TABLE NAVTEQ_DC_MM_NODE$ (node_id number)",
        "INSERT INTO NAVTEQ_DC_MM_NODE$ VALUES (1000000000008), (2000000000003), (2000000000004)",
        "CREATE TABLE NAVTEQ_DC_MM_LINK$ (link_id number, link_type number, start_node_id number, end_node_id number,"
            + " cost number)",
        "INSERT INTO NAVTEQ_DC_MM_LINK$ VALUES (1, 3, 1000000000008, 2000000000003, 120),"
            + " (2, 3, 1000000000008, 2000000000004, 300)",
        "CREATE TABLE NAVTEQ_DC_MM_PART$ (node_id number, partition_id number)",
        "INSERT INTO NAVTEQ_DC_MM_PART$ SELECT node_id, 1 FROM NAVTEQ_DC_MM_NODE$");

    // Link 1's cost of 120 becomes the transfer link's length, and its cost is 120 / 1.33 ≈
    // 90.2256 with s 1.33; link 2, with cost 300, gives no row.
    new MMTransferLinksGenerator().createTransferLinks(conn, "NAVTEQ_DC_MM", "METRO", "WALK", "TEMP_TRANSFER_LINK$",
        250, 1.33);

    // createTransferLinks closes the connection it is given, so the result is read through a new
    // one.
    assertTrue(conn.isClosed());
    assertEquals(List.of("1 1000000000008 2000000000003 2 3 90.2256 120 1 5 null 1.33"),
        rows(db("tr", "pw"), "SELECT link_id, start_node_id, end_node_id, start_network_id, end_network_id,"
            + " round(cost, 4), length, link_level, link_type, geometry, s FROM TEMP_TRANSFER_LINK$"));
  }

  @Test
  void interRouteJobsRebuildQuotedTablesAndKeepOnlyWholePartitionsAndPathGeometries() throws Exception
  {
    Connection conn = db("ir", "pw", COMPONENT_METADATA,
        "INSERT INTO user_sdo_network_metadata VALUES ('IRN', 'IRN_NODE$', 'IRN_LINK$', 'IRN_PART$')",
        "CREATE TABLE IRN_NODE$ (node_id number, route_id number, node_type number)",
        "INSERT INTO IRN_NODE$ VALUES (1, 5, 2), (2, 5, 2), (3, 6, 2)",
        "CREATE TABLE IRN_STOP_NODE_ID_MAP (node_id number, route_id number, direction_id number, stop_id number)",
        "INSERT INTO IRN_STOP_NODE_ID_MAP VALUES (1, 5, 0, 10), (2, 5, 0, 20), (3, 6, 0, 30)",
        // partition 1 has no internal link and comes before partition 2
        "CREATE TABLE IRN_PART$ (node_id number, partition_id number)",
        "INSERT INTO IRN_PART$ VALUES (1, 2), (2, 2), (3, 1)",
        // link 2 has no geometry
        "CREATE TABLE IRN_LINK$ (link_id number, link_type number, start_node_id number, end_node_id number,"
            + " cost number, route_id number, geometry sdo_geometry)",
        "INSERT INTO IRN_LINK$ VALUES (1, 1, 1, 2, 10, 5, " + line("0,0,10,0") + "), (2, 3, 2, 3, 10, 0, NULL)",
        "CREATE TABLE IRN_ROUTE$ (route_id number)", "INSERT INTO IRN_ROUTE$ VALUES (5), (6)",
        // output tables of an earlier run, named in quotes below
        "CREATE TABLE IRN_IR_USER_DATA (partition_id number, blob BLOB)", "INSERT INTO IRN_IR_USER_DATA VALUES (9, NULL)",
        "CREATE TABLE IRN_IR_LINK$ (link_id number)", "INSERT INTO IRN_IR_LINK$ VALUES (9)");

    // The quoted output name still matches the unquoted table from the earlier run; the stale
    // partition 9 row shows whether that table was rebuilt.
    new MMInterRouteLinkGenerator().writePreInterRouteLinkUserDataForAllPartition(conn, "IRN", "IRN", "IRN_NODE$",
        "IRN_LINK$", "IRN_PART$", 1000, 0, 0, 0, "\"IRN_IR_USER_DATA\"");
    Map<Integer, byte[]> blobs = blobs(db("ir", "pw"), "IRN_IR_USER_DATA");
    // Partition 1 holds only node 3 and no internal link, so it gets no row; the earlier partition
    // 9 row is gone too.
    assertEquals(List.of(2), List.copyOf(blobs.keySet()));
    // Partition 2 has nodes 1 and 2 and two links: link 1 inside it and link 2 crossing to node 3
    // in partition 1.
    assertArrayEquals(bytes(2, 2, 1L, 5, 0, 2, 2L, 5, 0, 2, 2, 1L, 1, 10.0, 5, 2L, 3, 10.0, 0), blobs.get(2));

    MMInterRouteLinkGenerator.createInterRouteLinks(conn, "IRN", "IRN", "IRN", "\"IRN_IR_LINK$\"", 100, 7.5);
    // Link 1 runs from node 1 to node 3 over links 1 and 2, cost 10 + 10 = 20, with only link 1's
    // geometry because link 2 has none. Link 2 uses link 2 alone, so its cost is 10 and its
    // geometry NULL.
    assertEquals(List.of("1 1 3 5 6 20 [0.0, 0.0, 10.0, 0.0] 7.5", "2 2 3 5 6 10 null 7.5"), rows(conn,
        "SELECT link_id, start_node_id, end_node_id, start_route_id, end_route_id, cost, geometry, s FROM IRN_IR_LINK$"
        + " ORDER BY 1"));
  }

  @Test
  void transferLinkUserDataRebuildsAQuotedTableAndKeepsNoRowOfAPartitionWithoutInternalLinks() throws Exception
  {
    Connection conn = db("tl2", "pw",
        "CREATE TABLE NAVTEQ_DC_MM_LINK$ (link_id number, link_type number, start_node_id number, end_node_id number,"
            + " cost number)",
        // partition 1 has no internal link and comes before partition 2
        "INSERT INTO NAVTEQ_DC_MM_LINK$ VALUES (2, 3, 3, 4, 40), (3, 3, 2, 3, 50)",
        "CREATE TABLE NAVTEQ_DC_MM_PART$ (node_id number, partition_id number)",
        "INSERT INTO NAVTEQ_DC_MM_PART$ VALUES (1, 1), (2, 1), (3, 2), (4, 2)",
        "CREATE TABLE PRE_TLINK_USER_DATA (partition_id number, blob BLOB)",
        "INSERT INTO PRE_TLINK_USER_DATA VALUES (9, NULL)");

    // The quoted name must reach the unquoted PRE_TLINK_USER_DATA created above, whose stale
    // partition 9 row must vanish.
    new MMTransferLinksGenerator().writePreTransferLinkUserDataForAllPartition(conn, "NAVTEQ_DC_MM",
        "\"PRE_TLINK_USER_DATA\"");
    Map<Integer, byte[]> blobs = blobs(db("tl2", "pw"), "PRE_TLINK_USER_DATA");
    // Partition 2 has a row even though partition 1 before it had nothing to write.
    assertEquals(List.of(2), List.copyOf(blobs.keySet()));
    // Link 2 is internal to partition 2 and link 3 crosses into it from partition 1.
    assertArrayEquals(bytes(2, 2, 2L, 3, 40.0, 3L, 3, 50.0), blobs.get(2));
  }

  @Test
  void connectLinksGeneratorRunsOnTheDefaultNetworkRebuildsAQuotedTableAndThrowsItsFailures() throws Exception
  {
    Connection conn = db("cld", "pw", connectLinkInput("METRO"));
    // The metadata row names the base link and node tables that the run uses for the default
    // network MM.
    conn.createStatement().execute(
        "INSERT INTO multimodal_aggr_net_metadata VALUES ('MM', 'NAVTEQ_DC_LINK$', 'NAVTEQ_DC_NODE$')");
    String[] args = { "-dbUrl", url("cld"), "-dbUser", "mm_user", "-dbPassword", "pw" };
    String query = "SELECT node_id, link_id, start_node_id FROM TEMP_CONNECT_LINK$ ORDER BY 1, 2, 3";

    // network MM and subnetwork METRO by default, base tables from the metadata row
    ConnectLinksGenerator.main(args);
    // Each split node gives two connect links, one starting at the base node and one starting at
    // the split node.
    assertEquals(List.of("100 1 1", "100 1 100", "101 2 2", "101 2 101"), rows(conn, query));

    // a quoted output table name finds the table of the first run, which is rebuilt
    conn.createStatement().execute("DELETE FROM METRO_SPLIT_LINK$ WHERE node_id = 101");
    List<String> quoted = new ArrayList<>(List.of(args));
    quoted.addAll(List.of("-outputTable", "\"TEMP_CONNECT_LINK$\""));
    ConnectLinksGenerator.main(quoted.toArray(new String[0]));
    // Only node 100's rows remain, so the quoted name reached the first run's table and it was
    // rebuilt, not appended to.
    assertEquals(List.of("100 1 1", "100 1 100"), rows(conn, query));

    // a subnetwork without split link table fails to the caller
    assertThrows(SQLException.class,
        () -> new ConnectLinksGenerator().createConnectLinks(conn, "MM", "BUS", "TEMP_CONNECT_LINK$"));
  }

  @Test
  void userDataGeneratorKeepsNoBlobOfAPartitionWhoseScheduleDoesNotParse() throws Exception
  {
    // '7.05' does not parse as a schedule time, so partition 1, which holds node 1012, is the
    // partition expected to be dropped.
    Connection conn = db("ugbad", "pw", COMPONENT_METADATA,
        "CREATE TABLE METRO_BUS_LINK$ (link_id number, link_type number, start_node_id number, end_node_id number,"
            + " cost number, route_id number)",
        "INSERT INTO METRO_BUS_LINK$ VALUES (10, 1, 1012, 1013, 60, 5), (11, 1, 1014, 1015, 60, 6)",
        "CREATE TABLE METRO_BUS_PART$ (node_id number, partition_id number)",
        "INSERT INTO METRO_BUS_PART$ VALUES (1012, 1), (1013, 1), (1014, 2), (1015, 2)",
        "CREATE TABLE METRO_BUS_NODE_SCH$ (node_id number, schedule_1 sdo_string_array, schedule_2 sdo_string_array,"
            + " schedule_3 sdo_string_array, schedule_4 sdo_string_array, schedule_5 sdo_string_array,"
            + " schedule_6 sdo_string_array)",
        "INSERT INTO METRO_BUS_NODE_SCH$ (node_id, schedule_1) VALUES (1012, SDO_STRING_ARRAY('7.05'))");

    MultimodalUserDataGeneratorVersion1.main(new String[] { "-dbUrl", url("ugbad"), "-dbUser", "mm_user",
        "-dbPassword", "pw" });

    Map<Integer, byte[]> blobs = blobs(conn, "METRO_BUS_USER_DATA");
    assertEquals(List.of(2), List.copyOf(blobs.keySet()));
    // Partition 2 has no node record and one link (11), since no link here joins the two
    // partitions.
    assertArrayEquals(bytes(2, 6, 0, 1, 11L, 1, 60.0, 6), blobs.get(2));
  }

  @Test
  void userDataReaderLeavesAPartitionWithoutBlobRowUnloaded() throws Exception
  {
    // UD is created empty, so partition 1 has no blob row.
    Connection conn = db("iobad", "pw", "CREATE TABLE UD (partition_id number, blob BLOB)");
    LogicalPartitionImpl partition = new LogicalPartitionImpl("NAVTEQ_DC_MM", 1, 1);

    new MultimodalUserDataIOVersion1(conn, 1, "UD").readUserData(partition);

    // With no row to read, category 1 stays unloaded for the partition and no exception reaches
    // the test.
    assertFalse(partition.isUserDataCategoryLoaded(1));
  }
}
