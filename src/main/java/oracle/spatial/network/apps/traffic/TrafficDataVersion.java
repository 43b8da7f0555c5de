package oracle.spatial.network.apps.traffic;

/**
 * The version of the traffic user data format, written into every traffic BLOB header and into
 * NDM_TRAFFIC_DATA_VERSION.
 */
public class TrafficDataVersion
{
  private static final String VERSION = "1.0";

  private TrafficDataVersion() {}

  public static String getTrafficDataVersion()
  {
    return VERSION;
  }
}
