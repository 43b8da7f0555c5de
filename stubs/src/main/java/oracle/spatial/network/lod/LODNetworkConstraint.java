// Stand-in: the network API's link filter of a search.
package oracle.spatial.network.lod;

public interface LODNetworkConstraint
{
  /** Whether the search may follow info.getNextLink(). */
  boolean isSatisfied(LODAnalysisInfo info);

  /** The user-data categories the search loads before it runs. */
  int[] getUserDataCategories();
}
