// Stand-in: the network API's goal-node filter of a search.
package oracle.spatial.network.lod;

public interface LODGoalNode
{
  boolean isGoal(LogicalNetNode node);

  /** The user-data categories the search loads before it runs. */
  int[] getUserDataCategories();
}
