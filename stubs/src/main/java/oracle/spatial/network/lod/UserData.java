// Stand-in: the network API's user data of one category on a node or link.
package oracle.spatial.network.lod;

public interface UserData
{
  Object get(int index);
}
