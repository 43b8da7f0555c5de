// Stand-in: the network API's analyst: cost-bounded shortest-path search over a loaded network.
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class NetworkAnalyst
{
  private final NetworkIO io;

  public NetworkAnalyst(NetworkIO io)
  {
    this.io = io;
  }

  /**
   * Link costs are the link table's cost column; this stand-in has no other cost calculator, so
   * there is nothing else to restore.
   */
  public void resetCostCalculators()
  {
  }

  /**
   * Shortest paths (Dijkstra over outgoing links) from start within maxCost, following only links
   * the constraint accepts. Every settled node other than the start that the goal accepts is one
   * result and is not expanded further. Results come in ascending cost; none when the start node
   * is not in the network.
   */
  public LogicalSubPath[] withinCost(PointOnNet start, double maxCost,
                                     LODNetworkConstraint constraint, LODGoalNode goal)
      throws LODNetworkException
  {
    io.readUserData(constraint.getUserDataCategories());
    io.readUserData(goal.getUserDataCategories());
    long startId = start.getNodeId();
    List<LogicalSubPath> results = new ArrayList<>();
    if (io.getNode(startId) == null)
      return new LogicalSubPath[0];

    record Reach(double cost, long nodeId) {}
    Map<Long, Double> costs = new HashMap<>();
    Map<Long, LogicalNetLink> reachedBy = new HashMap<>();
    Set<Long> settled = new HashSet<>();
    PriorityQueue<Reach> queue = new PriorityQueue<>((a, b) -> Double.compare(a.cost(), b.cost()));
    costs.put(startId, 0.0);
    queue.add(new Reach(0.0, startId));
    while (!queue.isEmpty())
    {
      Reach reach = queue.poll();
      if (!settled.add(reach.nodeId()))
        continue;
      if (reach.nodeId() != startId && goal.isGoal(io.getNode(reach.nodeId())))
      {
        results.add(new LogicalSubPath(path(startId, reach.nodeId(), reach.cost(), reachedBy)));
        continue;
      }
      for (LogicalNetLink link : io.getOutLinks(reach.nodeId()))
      {
        double cost = reach.cost() + link.getCost();
        Double known = costs.get(link.getEndNodeId());
        if (cost > maxCost || (known != null && known <= cost)
            || !constraint.isSatisfied(new LODAnalysisInfo(link)))
          continue;
        costs.put(link.getEndNodeId(), cost);
        reachedBy.put(link.getEndNodeId(), link);
        queue.add(new Reach(cost, link.getEndNodeId()));
      }
    }
    return results.toArray(new LogicalSubPath[0]);
  }

  /** The links from the start to endId, followed back along the links that reached each node. */
  private static LogicalPath path(long startId, long endId, double cost,
                                  Map<Long, LogicalNetLink> reachedBy)
  {
    List<Long> linkIds = new ArrayList<>();
    for (long nodeId = endId; nodeId != startId; nodeId = reachedBy.get(nodeId).getStartNodeId())
      linkIds.add(0, reachedBy.get(nodeId).getId());
    return new LogicalPath(startId, endId, new double[] { cost },
                           linkIds.stream().mapToLong(Long::longValue).toArray());
  }
}
