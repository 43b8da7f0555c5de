// Stand-in: the network API's network reader: nodes, directed links, partitions, user data, path geometry.
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DbDataSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a network's node, link and partition tables on first use and keeps them. User data of a
 * category is read by the plug-in its configuration names, once per partition.
 */
public class NetworkIO
{
  private final Connection conn;
  private final String networkName;
  private final String configName;
  private final String nodeTable;
  private final String linkTable;
  private final String partitionTable;
  private Map<Long, LogicalNetNode> nodes;
  private final Map<Long, LogicalNetLink> links = new LinkedHashMap<>();
  private final Map<Long, List<LogicalNetLink>> outLinks = new HashMap<>();
  private final Set<Integer> readCategories = new HashSet<>();

  /** The table names come from user_sdo_network_metadata. */
  NetworkIO(Connection conn, String networkName, String configName) throws LODNetworkException
  {
    this.conn = conn;
    this.networkName = networkName;
    this.configName = configName;
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT node_table_name, link_table_name, partition_table_name"
        + " FROM user_sdo_network_metadata WHERE upper(network) = ?"))
    {
      ps.setString(1, networkName);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new LODNetworkException("No metadata for network " + networkName);
      nodeTable = rs.getString(1);
      linkTable = rs.getString(2);
      partitionTable = rs.getString(3);
    }
    catch (SQLException e)
    {
      throw new LODNetworkException("Network metadata of " + networkName + ": " + e);
    }
  }

  /**
   * Loads the nodes and the directed links between them; every node and link starts with empty
   * user data. A link whose start or end node is missing is dropped.
   */
  private void load() throws LODNetworkException
  {
    // On the first call, this stub reads the whole node table and the whole link table and then
    // keeps both in memory. The library's load-on-demand network API instead reads a partition
    // only when a search reaches it.
    if (nodes != null)
      return;
    Map<Long, LogicalNetNode> loaded = new LinkedHashMap<>();
    try (PreparedStatement ps = conn.prepareStatement("SELECT node_id FROM " + nodeTable))
    {
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        LogicalNetNode node = new LogicalNetNode(rs.getLong(1));
        node.setCategorizedUserData(new CategorizedUserDataImpl(0));
        loaded.put(node.getId(), node);
      }
    }
    catch (SQLException e)
    {
      throw new LODNetworkException("Nodes of " + nodeTable + ": " + e);
    }
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT link_id, start_node_id, end_node_id, cost FROM " + linkTable))
    {
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        LogicalNetLink link = new LogicalNetLink(rs.getLong(1), rs.getLong(2), rs.getLong(3),
                                                 rs.getDouble(4));
        if (!loaded.containsKey(link.getStartNodeId()) || !loaded.containsKey(link.getEndNodeId()))
          continue;
        link.setCategorizedUserData(new CategorizedUserDataImpl(0));
        links.put(link.getId(), link);
        outLinks.computeIfAbsent(link.getStartNodeId(), k -> new ArrayList<>()).add(link);
      }
    }
    catch (SQLException e)
    {
      throw new LODNetworkException("Links of " + linkTable + ": " + e);
    }
    nodes = loaded;
  }

  LogicalNetNode getNode(long id) throws LODNetworkException
  {
    load();
    return nodes.get(id);
  }

  List<LogicalNetLink> getOutLinks(long nodeId)
  {
    return outLinks.getOrDefault(nodeId, List.of());
  }

  /**
   * Reads each named category once: the configuration's userDataIO element of that category names
   * the plug-in class, which reads every partition. Categories without an element are skipped.
   */
  void readUserData(int[] categories) throws LODNetworkException
  {
    load();
    Element config = LODNetworkManager.getConfigManager().getConfig(configName);
    for (int category : categories)
    {
      if (!readCategories.add(category) || config == null)
        continue;
      Element ioElement = null;
      for (Node n = config.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if (n instanceof Element && "userDataIO".equals(n.getLocalName())
            && String.valueOf(category).equals(((Element) n).getAttribute("category")))
          ioElement = (Element) n;
      }
      if (ioElement == null)
        continue;
      LODUserDataIO io;
      try
      {
        io = (LODUserDataIO) Class.forName(ioElement.getAttribute("class"))
            .getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e)
      {
        throw new LODNetworkException("User data plug-in of category " + category + ": " + e);
      }
      if (io instanceof LODUserDataIOSDO)
      {
        ((LODUserDataIOSDO) io).setDataSource(new DbDataSource(conn, true));
        ((LODUserDataIOSDO) io).setCategoryId(category);
      }
      if (io instanceof XMLConfigurable)
        ((XMLConfigurable) io).init(ioElement);
      for (LogicalPartition partition : partitions())
        io.readUserData(partition);
    }
  }

  /** One partition per distinct partition id: its nodes and every link starting or ending in it. */
  private List<LogicalPartition> partitions() throws LODNetworkException
  {
    Map<Integer, LogicalPartitionImpl> partitions = new TreeMap<>();
    Map<Long, Integer> partitionOfNode = new HashMap<>();
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT node_id, partition_id FROM " + partitionTable))
    {
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        long nodeId = rs.getLong(1);
        int pid = rs.getInt(2);
        LogicalPartitionImpl partition = partitions.computeIfAbsent(pid,
            p -> new LogicalPartitionImpl(networkName, p, 1));
        partitionOfNode.put(nodeId, pid);
        if (nodes.containsKey(nodeId))
          partition.addNode(nodes.get(nodeId));
      }
    }
    catch (SQLException e)
    {
      throw new LODNetworkException("Partitions of " + partitionTable + ": " + e);
    }
    for (LogicalNetLink link : links.values())
    {
      for (long nodeId : new long[] { link.getStartNodeId(), link.getEndNodeId() })
      {
        Integer pid = partitionOfNode.get(nodeId);
        if (pid != null)
          partitions.get(pid).addLink(link);
      }
    }
    return new ArrayList<>(partitions.values());
  }

  /**
   * The path with its line string: the link geometries in path order, a line's first vertex left
   * out when it repeats the previous last vertex; dimensions and SRID of the first geometry.
   */
  public SpatialPath readSpatialPath(LogicalPath path) throws LODNetworkException
  {
    double[] ordinates = new double[0];
    int dims = 0;
    int srid = 0;
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT geometry FROM " + linkTable + " WHERE link_id = ?"))
    {
      for (long linkId : path.getLinkIds())
      {
        ps.setLong(1, linkId);
        ResultSet rs = ps.executeQuery();
        JGeometry geom = rs.next() ? JGeometry.loadJS((Struct) rs.getObject(1)) : null;
        rs.close();
        if (geom == null)
          continue;
        if (dims == 0)
        {
          dims = geom.getDimensions();
          srid = geom.getSRID();
        }
        double[] line = geom.getOrdinatesArray();
        int from = ordinates.length >= dims && Arrays.equals(line, 0, dims, ordinates,
            ordinates.length - dims, ordinates.length) ? dims : 0;
        int old = ordinates.length;
        ordinates = Arrays.copyOf(ordinates, old + line.length - from);
        System.arraycopy(line, from, ordinates, old, line.length - from);
      }
    }
    catch (SQLException e)
    {
      throw new LODNetworkException("Path geometry from " + linkTable + ": " + e);
    }
    return new SpatialPath(path, dims == 0 ? null
        : JGeometry.createLinearLineString(ordinates, dims, srid));
  }
}
