/*
 * Packs each partition's service nodes and links into per-partition BLOB rows, and builds a table
 * of transfer links between routes of a multimodal network.
 * writePreInterRouteLinkUserDataForAllPartition first builds a node-details table and a temporary
 * link table tagged with start and end partition ids. It then recreates the user-data table and
 * calls writePreInterRouteLinkUserData once per partition, which reads those two tables and
 * streams one binary record into a new row. createInterRouteLinks runs separately: it loads an LOD
 * configuration, lists routes and their nodes, and for every ordered pair of distinct routes runs
 * withinCost searches bounded by RestrictLinksToSpecifiedLinksConstraint and GoalNodeFilter,
 * batching the found paths into a freshly created link table. The two inner classes share the
 * static userDataCategories array.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODGoalNode;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.SpatialPath;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class MMInterRouteLinkGenerator {
	private static final Logger logger = Logger
			.getLogger(MMInterRouteLinkGenerator.class.getName());

	private static int NUMRECORDLIMIT = 100;

	/**
	 * User-data category index that the link constraint reads link types from; it is also handed
	 * to GoalNodeFilter.
	 */
	private static int MM_IR_LINK_USERDATA_CATEGORY = 1;
	/**
	 * Shared array of categories {0, MM_IR_LINK_USERDATA_CATEGORY}, returned as-is by both inner
	 * classes' getUserDataCategories, so any change to it affects both.
	 */
	private static final int[] userDataCategories = {
			0, MM_IR_LINK_USERDATA_CATEGORY };

	/**
	 * Maps a level name, compared case-insensitively, to a numeric global logger level. Any
	 * unrecognised string, including null, gets the same level as ERROR.
	 */
	private static void setLogLevel(String levelStr) {
		if ("FATAL".equalsIgnoreCase(levelStr)) {
			Logger.setGlobalLevel(9);
		} else if ("ERROR".equalsIgnoreCase(levelStr)) {
			Logger.setGlobalLevel(7);
		} else if ("WARN".equalsIgnoreCase(levelStr)) {
			Logger.setGlobalLevel(5);
		} else if ("INFO".equalsIgnoreCase(levelStr)) {
			Logger.setGlobalLevel(4);
		} else if ("DEBUG".equalsIgnoreCase(levelStr)) {
			Logger.setGlobalLevel(3);
		} else if ("FINEST".equalsIgnoreCase(levelStr)) {
			Logger.setGlobalLevel(0);
		} else {
			Logger.setGlobalLevel(7);
		}
	}

	/**
	 * Reads every row of the given node table whose partition_id matches and wraps each as a
	 * MultimodalNode. Any exception is printed and the vector is returned as filled so far, so a
	 * failure can yield a partial or empty result rather than an error.
	 */
	private static Vector getNodesInPartition(Connection conn,
			String serviceNodeTableName, int partitionId) {
		Vector nodeVector = new Vector();
		HashMap parkAndRideStations = new HashMap();
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

        try
        {
			serviceNodeTableName = Util.enquoteTableName(conn, serviceNodeTableName);
        	PreparedStatement serviceNodesStmt = conn
					.prepareStatement("SELECT node_id, route_id, direction_id, node_type "
							+ " FROM " + serviceNodeTableName
							+ " WHERE partition_id = ?");
			serviceNodesStmt.setInt(1, partitionId);
			ResultSet serviceNodesRset = serviceNodesStmt
					.executeQuery();
			long nodeId = 0;
			int routeId = 0;
			int directionId = 0;
			int nodeType = -1;
			while (serviceNodesRset.next()) {
				nodeId = serviceNodesRset.getLong(1);
				routeId = serviceNodesRset.getInt(2);
				directionId = serviceNodesRset.getInt(3);
	            nodeType = serviceNodesRset.getInt(4);
					nodeVector.add(new MultimodalNode(nodeId, routeId,
							directionId, nodeType));
			}
			serviceNodesRset.close();
			serviceNodesStmt.close();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
		return nodeVector;
	}

	/**
	 * Links whose start and end partitions are both partitionId, read from a table carrying
	 * snode_pid and enode_pid columns like the temporary link table built in
	 * writePreInterRouteLinkUserDataForAllPartition. Errors are printed and the vector collected
	 * so far is returned.
	 */
	private static Vector getInternalLinksInPartition(Connection conn,
			String linkTableName, int partitionId) {
		Vector internalLinks = new Vector();
		try {
			linkTableName = Util.enquoteTableName(conn, linkTableName);
			PreparedStatement internalLinksStmt = conn
					.prepareStatement("SELECT l.link_id,l.link_type, l.cost, l.route_id "
							+ " FROM " + linkTableName + " l "
							+ " WHERE "
							+ " l.snode_pid = l.enode_pid AND "
							+ " l.snode_pid = ?");
			internalLinksStmt.setInt(1, partitionId);
			ResultSet internalLinksRset = internalLinksStmt.executeQuery();
			long linkId = 0;
			int linkType = -1;
			double linkCost = 0.0;
			int linkRouteId = -1;
			while (internalLinksRset.next()) {
				linkId = internalLinksRset.getLong(1);
				linkType = internalLinksRset.getInt(2);
				linkCost = internalLinksRset.getDouble(3);
				linkRouteId = internalLinksRset.getInt(4);
					internalLinks.add(new MultimodalLink(linkId, linkType,
							linkCost, linkRouteId));
			}
			internalLinksStmt.close();
			internalLinksRset.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return internalLinks;
	}

	/**
	 * Links leaving the partition: start partition is partitionId, end partition differs. Together
	 * with the internal and in-boundary queries, each link touching the partition lands in exactly
	 * one of the three vectors.
	 */
	private static Vector getBoundaryOutLinksForPartition(Connection conn,
			String linkTableName, int partitionId) {
		Vector outBoundaryLinks = new Vector();
		try {
			linkTableName = Util.enquoteTableName(conn, linkTableName);
			PreparedStatement outLinksStmt = conn
					.prepareStatement("SELECT l.link_id,l.link_type, l.cost, l.route_id "
							+ " FROM " + linkTableName + " l "
							+ " WHERE " + " l.snode_pid <> l.enode_pid AND "
							+ " l.snode_pid = ? ");
			outLinksStmt.setInt(1, partitionId);
			ResultSet outLinksRset = outLinksStmt.executeQuery();

			long linkId = 0;
			int linkType = -1;
			double linkCost = 0.0;
			int linkRouteId = -1;
			while (outLinksRset.next()) {
				linkId = outLinksRset.getLong(1);
				linkType = outLinksRset.getInt(2);
				linkCost = outLinksRset.getDouble(3);
				linkRouteId = outLinksRset.getInt(4);
				outBoundaryLinks.add(new MultimodalLink(linkId, linkType,
						linkCost, linkRouteId));
			}
			outLinksStmt.close();
			outLinksRset.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outBoundaryLinks;
	}

	/**
	 * Links entering the partition: end partition is partitionId, start partition differs. A link
	 * with neither end in the partition appears in none of the three vectors.
	 */
	private static Vector getBoundaryInLinksForPartition(Connection conn,
			String linkTableName, int partitionId) {
		Vector inBoundaryLinks = new Vector();
		try {
			linkTableName = Util.enquoteTableName(conn, linkTableName);
			PreparedStatement inLinksStmt = conn
					.prepareStatement("SELECT l.link_id,l.link_type, l.cost, l.route_id "
							+ " FROM " + linkTableName + " l "
							+ " WHERE " + " l.snode_pid <> l.enode_pid AND "
							+ " l.enode_pid = ? ");
			inLinksStmt.setInt(1, partitionId);
			ResultSet inLinksRset = inLinksStmt.executeQuery();

			long linkId = 0;
			int linkType = -1;
			double linkCost = 0.0;
			int linkRouteId = -1;
			while (inLinksRset.next()) {
				linkId = inLinksRset.getLong(1);
				linkType = inLinksRset.getInt(2);
				linkCost = inLinksRset.getDouble(3);
				linkRouteId = inLinksRset.getInt(4);
				inBoundaryLinks.add(new MultimodalLink(linkId, linkType,
						linkCost, linkRouteId));
			}
			inLinksRset.close();
			inLinksStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inBoundaryLinks;
	}

	/**
	 * Writes one BLOB row for a partition in this layout: int partitionId, int node count, then
	 * per node long id, int route, int direction, int type (20 bytes), then int link count, then
	 * per link long id, int type, double cost, int route (24 bytes). Links go internal first, then
	 * out-boundary, then in-boundary. Example: 3 nodes, 2 internal links and 1 out link give
	 * 4+4+60+4+72 = 144 bytes. Any failure is printed and the row is rolled back; nothing is
	 * rethrown.
	 */
	public void writePreInterRouteLinkUserData(Connection conn,
			String owner, String prefix,
			String interRouteLinkUserDataTableName,

			String serviceNodeTableName,

			String linkTableName,

			int partitionId) {
		int serviceNodes = 0;
		int links = 0;
		Struct interRoutesLink_stru = null;

		try {
			Util.checkSQLName(owner, 128);
			Util.checkSQLName(prefix, 128);

			interRouteLinkUserDataTableName = Util.enquoteTableName(conn,
					interRouteLinkUserDataTableName);
			linkTableName = Util.enquoteTableName(conn,
					linkTableName);
			serviceNodeTableName = Util.enquoteTableName(conn,
					serviceNodeTableName);

			PreparedStatement prepStmt = null;
			Blob blob = null;
			OutputStream fos = null;
			DataOutputStream dos = null;

			Vector serviceNodeVector = new Vector();
			Vector internalLinksForPartition = new Vector();
			Vector outLinksForPartition = new Vector();
			Vector inLinksForPartition = new Vector();

			// All four reads finish before the transaction starts; each one swallows its own
			// errors, so an unreadable table shows up here only as an empty vector.
			serviceNodeVector = getNodesInPartition(conn,
					serviceNodeTableName, partitionId);
			internalLinksForPartition = getInternalLinksInPartition(conn,
					linkTableName, partitionId);
			outLinksForPartition = getBoundaryOutLinksForPartition(conn,
					linkTableName, partitionId);
			inLinksForPartition = getBoundaryInLinksForPartition(conn,
					linkTableName, partitionId);

			// Auto-commit is turned off so that the empty-BLOB insert and the stream writes commit
			// together, and the rollback in the catch removes the row if anything fails midway.
			conn.setAutoCommit(false);

			// The row is inserted with an empty BLOB first; the content is written afterwards
			// through a locator fetched with FOR UPDATE.
			prepStmt = conn
					.prepareStatement("INSERT INTO "
							+ interRouteLinkUserDataTableName
							+ " (partition_id, blob) " + " VALUES "
							+ " (?, EMPTY_BLOB())");

			prepStmt.setInt(1, partitionId);
			int rowcount = prepStmt.executeUpdate();
			System.out.println(rowcount + " row(s) updated");
			prepStmt.close();

			// FOR UPDATE locks the new row and returns a writable locator. Because the caller
			// recreates the table and visits each partition once, this query is expected to find
			// exactly one row.
			prepStmt = conn
					.prepareStatement("SELECT blob FROM "
							+ interRouteLinkUserDataTableName
							+ " WHERE partition_id = ? "
							+ " FOR UPDATE");
			prepStmt.setInt(1, partitionId);
			ResultSet rset = prepStmt.executeQuery();
			rset.next();
			blob =  rset.getBlob(1);
			prepStmt.close();

			// JDBC BLOB positions are 1-based, so writing starts at the first byte.
			fos = blob.setBinaryStream(1L);
			dos = new DataOutputStream(fos);
			dos.writeInt(partitionId);

			// An empty partition is only reported; a count of 0 is still written and no node
			// records follow.
			if ((serviceNodeVector == null) || (serviceNodeVector.size() == 0)) {
				System.out.println("No service nodes in partition " + partitionId);
			}

			System.out.println("Partition ID : " + partitionId
					+ "; Nodes :: " + serviceNodeVector.size());
			// The count precedes the records so a reader knows how many fixed-size node entries to
			// read.
			dos.writeInt(serviceNodeVector.size());
			
			System.out
					.println("***Generating user data information for nodes in partition "
							+ partitionId + "***");
			if(serviceNodeVector.size()>0)
			{
			for (int currentNode = 0; currentNode < serviceNodeVector.size(); currentNode++) {
				MultimodalNode multimodalNode = (MultimodalNode) serviceNodeVector
						.elementAt(currentNode);

				// write value to blob.
				dos.writeLong(multimodalNode.getNodeID());
				dos.writeInt(multimodalNode.getRouteNumber());
				dos.writeInt(multimodalNode.getDirectionId());
				dos.writeInt(multimodalNode.getNodeType());
				serviceNodes++;
			}
			}

			// Internal Links
			if ((internalLinksForPartition == null)
					|| (internalLinksForPartition.size() == 0)) {
				// Throwing here ends this partition after the node section and before the link
				// count is written. The catch below prints it and rolls the partition's row back,
				// and the caller moves on to the next partition.
				dos.close();
				throw new Exception("No internal links in partition "
						+ partitionId);
			}

			// The link count covers all three vectors and is written before any link record,
			// matching the order of the three loops below.
			int totalLinks = internalLinksForPartition.size()
					+ outLinksForPartition.size()
					+ inLinksForPartition.size();
			System.out.println("Partition ID : " + partitionId
					+ "; Internal links :: " + internalLinksForPartition.size()
					+ "; In-boundary Links :: " + inLinksForPartition.size()
					+ "; Out-boundary links :: " + outLinksForPartition.size()
					+ "; Total :: " + totalLinks);
			// Written only after the internal-link check passes, so a rejected partition never
			// gets a link section.
			dos.writeInt(totalLinks);

			System.out
					.println("***Generating user data information for Links for partition "
							+ partitionId + "***");
			if(internalLinksForPartition.size()>0)
			{
			for (int currentLink = 0; currentLink < internalLinksForPartition
					.size(); currentLink++) {
				MultimodalLink multimodalLink = (MultimodalLink) internalLinksForPartition
						.elementAt(currentLink);

				dos.writeLong(multimodalLink.getLinkId());
				dos.writeInt(multimodalLink.getLinkType());
				dos.writeDouble(multimodalLink.getCost());
				dos.writeInt(multimodalLink.getRouteId());

				links++;

			}
			}

			// out links for this partition
			if(outLinksForPartition.size()>0)
			{
			for (int currentLink = 0; currentLink < outLinksForPartition.size(); currentLink++) {
				MultimodalLink multimodalLink = (MultimodalLink) outLinksForPartition
						.elementAt(currentLink);

				dos.writeLong(multimodalLink.getLinkId());
				dos.writeInt(multimodalLink.getLinkType());
				dos.writeDouble(multimodalLink.getCost());
				dos.writeInt(multimodalLink.getRouteId());

				links++;

			}
			}

			// in links for this partition
			if(inLinksForPartition.size()>0)
			{
			for (int currentLink = 0; currentLink < inLinksForPartition.size(); currentLink++) {
				MultimodalLink multimodalLink = (MultimodalLink) inLinksForPartition
						.elementAt(currentLink);

				dos.writeLong(multimodalLink.getLinkId());
				dos.writeInt(multimodalLink.getLinkType());
				dos.writeDouble(multimodalLink.getCost());
				dos.writeInt(multimodalLink.getRouteId());

				links++;

			}
			}

			// Closing the data stream flushes its buffered bytes into the BLOB before commit; the
			// commit then makes the row visible and releases the FOR UPDATE lock.
			dos.close();
			fos.close();
			rset.close();

			conn.commit();

		}

		catch (Exception e) {
			// The rollback discards this partition's row. The exception is not rethrown, so the
			// per-partition loop in the caller continues with the next id.
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException re) {
				re.printStackTrace();
			}
		}

	}

	/**
	 * Looks up the name in TAB, which lists only the current schema's tables and views: a quoted
	 * name as written between its quotes, any other upper-cased. Any failure, including a name
	 * rejected by checkSQLName, yields false.
	 */
	private static boolean tableExists(Connection connection, String tableName) {
		boolean ret = false;
		try {
			tableName = Util.checkSQLName(tableName, 128);
			// All double quotes are stripped, not just the outer pair, before the name is compared
			// with TAB.
			tableName = tableName.startsWith("\"") ? tableName.replace("\"", "") : tableName.toUpperCase();
			PreparedStatement ps = connection
					.prepareStatement("SELECT COUNT(*) FROM TAB WHERE TNAME = ? ");
			ps.setString(1, tableName);
			ResultSet rs = ps.executeQuery();
			// COUNT(*) returns one row, so the result is just whether the count is non-zero.
			if (rs.next()) {
				if (rs.getInt(1) != 0) {
					ret = true;
				}
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Builds the inputs for writePreInterRouteLinkUserData and drives it over every partition. In
	 * order it looks up the stop-map and service-node table names, rebuilds NODE_DETAILS,
	 * recreates the user-data table, rebuilds the temporary link table, loops over the distinct
	 * partition ids, and finally drops the temporary link table. Exceptions inside the main block
	 * are printed and not rethrown, so a failure can leave the tables half-built.
	 */
	public void writePreInterRouteLinkUserDataForAllPartition( 

			Connection conn,

			String owner,
			String prefix,

			String serviceNodeTableName,

			String linkTableName,

			String partitionTableName,

			long gatewayFactor, long cls, long cmps,
			long stopType,

			String interRoutesLinkUserDataTable)
		throws SQLException
	{

		String debugMode = "ERROR";

		String ownerName = owner;

		String owner_net = Util.checkSQLName(owner, 128);
		prefix = Util.checkSQLName(prefix, 128);

		linkTableName = Util.enquoteTableName(conn,
				linkTableName);
		serviceNodeTableName = Util.enquoteTableName(conn,
				serviceNodeTableName);
		partitionTableName = Util.enquoteTableName(conn,
				partitionTableName);

		interRoutesLinkUserDataTable = Util.enquoteTableName(conn,
				interRoutesLinkUserDataTable);

		// Default names, replaced below when multimodal_component_metadata has a row for this
		// network and subnetwork.
		String stopNodeMapTableName = prefix + "_STOP_NODE_ID_MAP";
		String serviceNodeTable = prefix + "_SERVICE_NODE$";


		String serviceLinkTableName = prefix + "_SERVICE_LINK$";
		String connectLinkTableName = prefix + "_CONNECT_LINK$";

		Connection localConnSR3 = conn;

		Vector q2Vector = new Vector();

		try {

			PreparedStatement prepStmt = localConnSR3
					.prepareStatement("SELECT stop_node_map_table_name, service_node_table_name "
							+ " FROM multimodal_component_metadata "
							+ " WHERE upper(network_name) = ?"
							+ " AND upper(subnetwork_name) = ?");
			// Metadata names are compared upper-cased on both sides, so the lookup ignores case.
			// With no matching row the unquoted defaults stay in use.
			prepStmt.setString(1, owner_net.toUpperCase());
			prepStmt.setString(2, prefix.toUpperCase());
			ResultSet rset = prepStmt.executeQuery();
			if (rset.next()) {
				stopNodeMapTableName = rset.getString(1);
				stopNodeMapTableName = Util.enquoteTableName(conn, stopNodeMapTableName);				
				serviceNodeTable = rset.getString(2);
				serviceNodeTable = Util.enquoteTableName(conn, serviceNodeTable);
			}
			rset.close();
			prepStmt.close();
			prepStmt = null;

			long millis = 1000000000000L;
			String node_details_table = "NODE_DETAILS";

			// NODE_DETAILS has a fixed name, so each run drops and rebuilds it in the connection's
			// schema. It is left in place after the run.
			if (tableExists(conn, "NODE_DETAILS")) {
				prepStmt = conn.prepareStatement("DROP TABLE NODE_DETAILS PURGE");
				rset = prepStmt.executeQuery();
				rset.close();
				prepStmt.close();
				prepStmt = null;
			}

			prepStmt = conn
					.prepareStatement("CREATE TABLE " + node_details_table
							+ " (node_id number, route_id number, direction_id number, "
							+ " stop_id number, node_type number, partition_id number) NOLOGGING");
			rset = prepStmt.executeQuery();
			rset.close();
			prepStmt.close();
			prepStmt = null;

			// Keeps only nodes with node_type 2 and joins each one to the stop map through
			// mod(node_id, gatewayFactor) - cls. Example: gatewayFactor 1000, cls 0 and node 5042
			// give 42, which must equal the stop map's node_id. The binds are set by position: :a,
			// :b, then the node type.
			prepStmt = conn.prepareStatement(
					"INSERT /*+ APPEND */ INTO "
							+ node_details_table
							+ " (node_id, route_id, direction_id, stop_id, partition_id, node_type) "
							+ " SELECT t1.node_id, t1.route_id, t2.direction_id, t2.stop_id,"
							+ " t3.partition_id, t1.node_type "
							+ " FROM "
							+ serviceNodeTableName + " t1, "
							+ stopNodeMapTableName + " t2, "
							+ partitionTableName + " t3 "
							+ " WHERE mod(t1.node_id,:a)-:b = t2.node_id AND "
							+ " t1.node_id = t3.node_id AND "
							+ " t1.node_type=?");
			prepStmt.setLong(1, gatewayFactor);
			prepStmt.setLong(2, cls);
			prepStmt.setInt(3, 2);

			rset = prepStmt.executeQuery();
			rset.close();
			prepStmt.close();
			prepStmt = null;

			prepStmt = localConnSR3
					.prepareStatement("SELECT service_link_table_name, connect_link_table_name "
							+ " FROM multimodal_component_metadata "
							+ " WHERE upper(network_name) = ?"
							+ " AND upper(subnetwork_name) = ?");
			prepStmt.setString(1, owner_net.toUpperCase());
			prepStmt.setString(2, prefix.toUpperCase());
			rset = prepStmt.executeQuery();
			if (rset.next()) {
				serviceLinkTableName = rset.getString(1);
				serviceLinkTableName = Util.enquoteTableName(conn, serviceLinkTableName);
				connectLinkTableName = rset.getString(2);
				connectLinkTableName = Util.enquoteTableName(conn, connectLinkTableName);
			}
			rset.close();
			prepStmt.close();
			prepStmt = null;


			// Dropping and recreating the user-data table means each partition starts without a
			// row, which the FOR UPDATE select in writePreInterRouteLinkUserData relies on to find
			// a single row.
			if (tableExists(conn, interRoutesLinkUserDataTable)) {
				System.out.println("User Data blob Table does exists.");
				System.out.println("Dropping user data table");
				prepStmt = conn.prepareStatement("drop table "
						+ interRoutesLinkUserDataTable + " purge");
				rset = prepStmt.executeQuery();
				localConnSR3.commit();
				rset.close();
				prepStmt.close();
				prepStmt = null;
			}

			prepStmt = conn
					.prepareStatement("CREATE TABLE "
							+ interRoutesLinkUserDataTable
							+ " (partition_id number, blob BLOB)");
			rset = prepStmt.executeQuery();
			localConnSR3.commit();
			rset.close();
			prepStmt.close();
			prepStmt = null;

			// Named after the owner, so concurrent runs for the same owner would collide on this
			// table.
			String temp_link_table = owner_net + "_MM_TEMP_LINK$";
			if (tableExists(conn, temp_link_table)) {
				prepStmt = conn.prepareStatement("DROP TABLE "
						+ temp_link_table + " PURGE");
				rset = prepStmt.executeQuery();
				localConnSR3.commit();
				rset.close();
				prepStmt.close();
				prepStmt = null;
			}

			prepStmt = conn.prepareStatement("CREATE TABLE "
					+ temp_link_table
					+ " (link_id number, link_type number, start_node_id number,"
					+ " end_node_id number, cost number, route_id number, "
					+ " snode_pid number, enode_pid number) "
					+ " NOLOGGING");
			rset = prepStmt.executeQuery();
			localConnSR3.commit();
			rset.close();
			prepStmt.close();
			prepStmt = null;

			// Tags every link with the partition of its start node (t2) and of its end node (t3).
			// Being inner joins, links with an endpoint missing from the partition table are left
			// out.
			prepStmt = conn
					.prepareStatement("INSERT INTO "
							+ temp_link_table
							+ " (link_id, link_type, start_node_id, "
							+ " end_node_id, cost, route_id, snode_pid, enode_pid) "
							+ " SELECT t1.link_id,t1.link_type,t1.start_node_id,t1.end_node_id, "
							+ " t1.cost,t1.route_id, t2.partition_id, t3.partition_id "
							+ " FROM " + linkTableName
							+ " t1, " + partitionTableName
							+ " t2, " + partitionTableName
							+ " t3 "
							+ " WHERE t1.start_node_id = t2.node_id AND"
							+ " t1.end_node_id = t3.node_id");
			rset = prepStmt.executeQuery();
			localConnSR3.commit();
			rset.close();
			prepStmt.close();
			prepStmt = null;

			// Partitions are processed in ascending order, and each call commits or rolls back its
			// own row independently.
			prepStmt = conn.prepareStatement("SELECT distinct partition_id "
					+ " FROM " + partitionTableName
					+ " ORDER BY partition_id");
			rset = prepStmt.executeQuery();

			// Passes NODE_DETAILS and the temporary link table, not the caller's original tables,
			// which served only to fill those two. The callee also turns auto-commit off on this
			// shared connection and leaves it off.
			while (rset.next()) {
				writePreInterRouteLinkUserData(conn, owner_net, prefix,
						interRoutesLinkUserDataTable, node_details_table,
						temp_link_table, rset.getInt(1));
			}
			rset.close();
			prepStmt.close();
			prepStmt = null;

			// Only the temporary link table is dropped; NODE_DETAILS and the user-data table
			// remain.
			if (tableExists(conn, temp_link_table)) {
				prepStmt = conn.prepareStatement("DROP TABLE "
						+ temp_link_table + " PURGE");
				rset = prepStmt.executeQuery();
				localConnSR3.commit();
				rset.close();
				prepStmt.close();
				prepStmt = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the distinct route ids in ascending order as boxed Integers, which
	 * createInterRouteLinks casts back. The route table comes from metadata, defaulting to
	 * subnetworkName + "_ROUTE$". Errors are printed and the routes collected so far are returned.
	 */
	public static Vector findAllRoutes(Connection conn, String networkName,
			String subnetworkName) {
		Vector routeVector = new Vector();
		int routeId = -1;
		try {
			networkName = Util.checkSQLName(networkName, 128);
			subnetworkName = Util.checkSQLName(subnetworkName, 128);
			String routeTableName = subnetworkName + "_ROUTE$";

			PreparedStatement prepStmt = conn
					.prepareStatement("SELECT route_table_name"
							+ " FROM multimodal_component_metadata "
							+ " WHERE upper(network_name) = ?"
							+ " AND upper(subnetwork_name) = ?");
			prepStmt.setString(1, networkName.toUpperCase());
			prepStmt.setString(2, subnetworkName.toUpperCase());
			ResultSet rset = prepStmt.executeQuery();
			if (rset.next()) {
				routeTableName = rset.getString(1);
				System.out.println("Route table : " + routeTableName);
			}
			rset.close();
			prepStmt.close();
			prepStmt = null;

			routeTableName = Util.checkSQLName(routeTableName, 128);

			prepStmt = conn.prepareStatement("SELECT distinct route_id"
					+ " FROM " + routeTableName
					+ " ORDER BY route_id ");
			rset = prepStmt.executeQuery();
			while (rset.next()) {
				routeId = rset.getInt(1);
				routeVector.add(routeId);
			}
			rset.close();
			prepStmt.close();
			prepStmt = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return routeVector;
	}

	/**
	 * Returns the node ids on one route as boxed Longs. The node table name comes from
	 * user_sdo_network_metadata, defaulting to networkName + "_NODE$". Errors are printed and
	 * whatever was gathered is returned.
	 */
	public static Vector findAllNodesInRoute(Connection conn,
			String networkName, int routeId) {
		Vector nodesVector = new Vector();
		try {
			networkName = Util.checkSQLName(networkName, 128);
			String logicalNodeTableName = networkName + "_NODE$";

			PreparedStatement prepStmt = conn
					.prepareStatement("SELECT node_table_name"
							+ " FROM user_sdo_network_metadata "
							+ " WHERE upper(network) = ?");
			prepStmt.setString(1, networkName.toUpperCase());
			ResultSet rset = prepStmt.executeQuery();
			if (rset.next()) {
				logicalNodeTableName = rset.getString(1);
			}
			rset.close();
			prepStmt.close();
			prepStmt = null;

			logicalNodeTableName = Util.checkSQLName(logicalNodeTableName, 128);

			prepStmt = conn.prepareStatement("SELECT node_id"
					+ " FROM " + logicalNodeTableName
					+ " WHERE route_id = ? ");
			prepStmt.setInt(1, routeId);
			rset = prepStmt.executeQuery();
			while (rset.next()) {
				long nodeId = rset.getLong(1);
				nodesVector.add(nodeId);
			}
			rset.close();
			prepStmt.close();
			prepStmt = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return nodesVector;
	}

	/**
	 * Rebuilds the transfer-link table for a network. For each ordered pair of distinct routes, it
	 * searches from every node of the start route within stopWaitCost for nodes of the end route.
	 * It stores each qualifying path's ends, cost and geometry, and puts routeTransferCost in
	 * column s. Any failure is rethrown wrapped in SQLException, but rows committed before the
	 * failure remain.
	 */
	public static void createInterRouteLinks(Connection conn, String owner,
			String prefix,
			String lodNetworkName,
			String logicalLinkTableName, int stopWaitCost,
			double routeTransferCost)
			throws SQLException {

		String configXMLFileLocation = "oracle/spatial/network/apps/multimodal/LODConfigs.xml";
		String debugMode = "ERROR";

		owner = Util.checkSQLName(owner, 128);
		prefix = Util.checkSQLName(prefix, 128);
		logicalLinkTableName = Util.enquoteTableName(conn,
				logicalLinkTableName);

		lodNetworkName = Util.checkSQLName(lodNetworkName, 128);

		String serviceNodeTableName = prefix + "_SERVICE_NODE$";
		String serviceLinkTableName = prefix + "_LINK$";
		String serviceParitionTable = prefix + "_PART$";

		InputStream is = null;

		NetworkIO io = null;
		NetworkAnalyst anlst = null;
		long network_id = 0;

		try {
			//Setting the debug mode
			setLogLevel(debugMode);

			is = ClassLoader.getSystemResourceAsStream(configXMLFileLocation);

			// The configuration is loaded from the classpath through the system class loader
			// before any network IO is created, so the cached IO below is built under it.
			LODNetworkManager.getConfigManager().loadConfig(is);
			is.close();

			System.out.println(lodNetworkName);
			// The same name is passed for both network arguments of the cached IO.
			io = LODNetworkManager.getCachedNetworkIO(conn,
					lodNetworkName, lodNetworkName, null);
			anlst = LODNetworkManager.getNetworkAnalyst(io);

			PreparedStatement ps = null;
			ResultSet rs = null;
			if (tableExists(conn, logicalLinkTableName)) {
				ps = conn.prepareStatement("DROP TABLE "
						+ logicalLinkTableName + " PURGE");
				rs = ps.executeQuery();
				logger.info("Existing inter route links table dropped.");
				rs.close();
				ps.close();
				ps = null;
			}

			logger.info("***Creating inter route links table***");
			// Column s receives the constant routeTransferCost for every row; cost holds the
			// path's own cost.
			ps = conn.prepareStatement("CREATE TABLE "
					+ logicalLinkTableName
					+ "(link_id number, start_node_id number,end_node_id number,"
					+ " start_route_id number, end_route_id number, cost number,"
					+ "geometry mdsys.sdo_geometry, s number) " + " NOLOGGING");
			rs = ps.executeQuery();
			ps.close();
			ps = null;

			System.out.println("*****BEGIN: Creating inter route links*****");
			//CREATE ALL TRANSFER LINKS
			long linkId = 0;
			int linkCount = 0;

				try {
					//Making commit explicit
					conn.setAutoCommit(false);
					Vector linkTypes = null;

					
					// link types the search may follow
					linkTypes = new Vector();
					// The constraint lets the search follow only links whose category data lists
					// one of these types; links with no such data are also followed.
					linkTypes.add(1);
					linkTypes.add(3);
					RestrictLinksToSpecifiedLinksConstraint constraint = new RestrictLinksToSpecifiedLinksConstraint(
							linkTypes, MM_IR_LINK_USERDATA_CATEGORY);

					anlst.resetCostCalculators();
					
					long partLimit = 0;
					Struct st_geom = null;

					// Ids are assigned by incrementing before each insert, so the first link gets
					// 1 and the final value equals the number of rows added.
					linkId = linkCount;

					
					// The owner is used as the network name and the prefix as the subnetwork name
					// in the metadata lookup.
					Vector routesVector = findAllRoutes(conn, owner, prefix);
					
					PreparedStatement insertLinksStmt = conn.prepareStatement(
							"INSERT /*+ APPEND */ INTO " + logicalLinkTableName +
							" (link_id, start_node_id, end_node_id," +
							" start_route_id, end_route_id, cost, geometry, s)" +
							" VALUES " +
							" (?,?,?,?,?,?,?,?) ");
					
					JGeometry geom = null;
					int startRouteId = 0;
					System.out.println("linkCount linkStartNodeId linkEndNodeId startRouteId linkCost");
					// Start-route nodes are fetched once per start route, but end-route nodes are
					// refetched for every pair.
					for(int i = 0; i < routesVector.size(); i++)
					{
						startRouteId = ((Integer)routesVector.elementAt(i)).intValue();
						System.out.println("Route : "+startRouteId);
						Vector startNodesVector = findAllNodesInRoute(conn, lodNetworkName, 
								startRouteId);
						
						// The inner loop covers every route and skips only the start route itself,
						// so both directions are searched. Example: 4 routes give 4 × 3 = 12
						// ordered pairs.
						for(int j = 0; j < routesVector.size(); j++)
						{
							int endRouteId = ((Integer)routesVector.elementAt(j)).intValue();
							System.out.println(startRouteId+" --> "+endRouteId);
							if(startRouteId != endRouteId)
							{
							Vector endNodesVector = findAllNodesInRoute(conn, lodNetworkName, 
									endRouteId);
							for(int startNodeIndex = 0; startNodeIndex < startNodesVector.size(); startNodeIndex++)
							{
								// A fresh filter is built for each start node, each holding a copy
								// of the end route's node list.
								GoalNodeFilter goalNodeFilter = new GoalNodeFilter(endNodesVector, MM_IR_LINK_USERDATA_CATEGORY);
								long start_node_id = ((Long)startNodesVector.elementAt(startNodeIndex)).longValue();
								// Searches outward from the start node, limited by stopWaitCost,
								// following only links the constraint allows and stopping at
								// end-route nodes the filter accepts.
								LogicalSubPath[] maxCostLinkList = anlst.withinCost(new PointOnNet(start_node_id),
										stopWaitCost, constraint, goalNodeFilter);
								if (maxCostLinkList != null && maxCostLinkList.length > 0)
								{
									// The first result's cost is the baseline; later results are
									// kept only when no more expensive. Example: costs 5, 3, 7
									// keep the paths costing 5 and 3 and drop 7.
									double originalCost = maxCostLinkList[0].getCosts()[0];
									LogicalSubPath maxLkSp = null;
									for (int ii = 0; ii < maxCostLinkList.length; ii++) 
									{
										maxLkSp = maxCostLinkList[ii];
										// Do not add more expensive paths.
										if (maxCostLinkList[ii].getCosts()[0] <= originalCost) 
										{
											linkId = linkId + 1;
											// The stored start node, end node, geometry and cost
											// come from the spatial path read back for the
											// subpath, not from the subpath itself.
											SpatialPath sp = io.readSpatialPath(
													maxLkSp.getReferencePath());
											long snode_id = sp.getStartNodeId();
											long enode_id = sp.getEndNodeId();
											geom = sp.getGeometry();
											double linkCost = sp.getCosts()[0];
											// A path without geometry is inserted with a null
											// geometry.
											if (geom != null)
											st_geom = JGeometry.storeJS(geom, conn);
											else st_geom = null;
											
											insertLinksStmt.setLong(1, linkId);
											insertLinksStmt.setLong(2, snode_id);
											insertLinksStmt.setLong(3, enode_id);
											insertLinksStmt.setInt(4, startRouteId);
											insertLinksStmt.setInt(5, endRouteId);
											insertLinksStmt.setDouble(6, linkCost);
											insertLinksStmt.setObject(7, st_geom);
											insertLinksStmt.setDouble(8, routeTransferCost);
											insertLinksStmt.addBatch();
											
											
										}
									}
								}
							}

							}
							
							// The batch is sent here only when linkId is a multiple of 1000 after
							// a pair finishes; for example, 2000 flushes but 2003 waits. The
							// commit runs after every pair either way.
							if(linkId % 1000 == 0)
								insertLinksStmt.executeBatch();
	// Have to make commit explicit in this case
							conn.commit();
							
						}
						// Any rows still batched for this start route are sent and committed
						// before the next start route.
						insertLinksStmt.executeBatch();
						conn.commit();
						
					}
					
					insertLinksStmt.executeBatch();
					conn.commit();
					
					// This closes the result set from the CREATE TABLE call, which stayed open
					// through the loops.
					rs.close();
					rs = null;
					insertLinksStmt.close();
					insertLinksStmt = null;
					System.out.println();

					conn.commit();
					// Because linkId rises once per batched row, it reports the number of transfer
					// links written.
					logger.info("Number of transfer links : " + linkId);
					logger.info("*****END: Finding Transfer Links*****");
				} catch (Exception e1) {
					e1.printStackTrace();
					throw e1;
				}

		} catch (Exception e) {
			e.printStackTrace();
			// Every failure reaches the caller as SQLException. Pairs already committed stay in
			// the table.
			throw new SQLException(e);
		}

	}

	public static void main(String[] args) {

	}

	/**
	 * Search constraint that decides per step whether the next link may be followed. A missing
	 * next link is allowed. Otherwise the first value of the link's data in the given category is
	 * read as an Integer and allowed only if it is in the list. Example: data [3] with list {1, 3}
	 * passes, [2] is blocked. Links without data in that category are followed. It never marks
	 * nodes as partially expanded and carries no user objects.
	 */
	private static class RestrictLinksToSpecifiedLinksConstraint implements LODNetworkConstraint {

		private int userDataCategory = -1;
		Vector requiredLinkTypes = new Vector();

		public RestrictLinksToSpecifiedLinksConstraint(Vector requiredLinkTypes, int userDataCategory) {
			this.userDataCategory = userDataCategory;
			// The type list is copied, so later changes to the caller's vector do not change what
			// the constraint allows.
			this.requiredLinkTypes.addAll(requiredLinkTypes);
		}

		public boolean isSatisfied(LODAnalysisInfo info) {
			int linkType = 0;
			LogicalLink link = info.getNextLink();
			if (link == null) {
				return true;
			}
			linkType = 0;
			if (link.getCategorizedUserData().getUserData(userDataCategory) != null) {
				linkType = ((Integer) link.getCategorizedUserData().getUserData(userDataCategory).get(0)).intValue();

				return this.requiredLinkTypes.contains(linkType);
			} else {
				//If the link type is unknown then we want to continue analysis.
				return true;
			}
		}

		public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info) {
			return false;
		}

		public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info) {
			return false;
		}

		public int getNumberOfUserObjects() {
			return 0;
		}

		public int[] getUserDataCategories() {
			return userDataCategories;
		}

		public void setNetworkAnalyst(NetworkAnalyst nanlst) {
		}

		public void reset() {
		}
	}

	/**
	 * Goal test for the search: a node is a goal when its id is in the copied list, which is
	 * scanned linearly on each call. A null node is also treated as a goal.
	 */
	public static class GoalNodeFilter implements LODGoalNode {

		private int userDataCategory = -1;
		Vector goalNodes = new Vector();

		public GoalNodeFilter(Vector goalNodes, int userDataCategory) {
			this.userDataCategory = userDataCategory;
			this.goalNodes.addAll(goalNodes);
		}

		public boolean isGoal(LogicalNetNode node) {

			boolean isGoal = false;
			if (node == null) {
				return true;
			}
			if (goalNodes.contains( node.getId() )) {
					isGoal = true;
			}

			return isGoal;
		}

		public int[] getUserDataCategories() {
			return userDataCategories;
		}

		public void setNetworkAnalyst(NetworkAnalyst nanlst) {
		}
	}
}
