// Stand-in: the network API's network metadata, only as a parameter type (callers pass null).
package oracle.spatial.network.lod;

public class NetworkMetadata
{
}
