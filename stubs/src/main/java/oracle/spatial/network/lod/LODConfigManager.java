// Stand-in: the network API's configuration manager, holding each network's configuration element.
package oracle.spatial.network.lod;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads {@code <LODConfigs>} documents whose {@code <networkConfig networkName="…">} children hold
 * one {@code <userDataIO category="c" class="…">} element per user-data category.
 */
public class LODConfigManager
{
  private final Map<String, Element> configs = new HashMap<>();

  /** Stores each networkConfig element under its upper-cased network name, replacing an older one. */
  public void loadConfig(InputStream in) throws LODNetworkException
  {
    if (in == null)
      throw new LODNetworkException("No configuration to load");
    Element root;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new LODNetworkException("Configuration does not parse: " + e);
    }
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && "networkConfig".equals(n.getLocalName()))
        configs.put(((Element) n).getAttribute("networkName").toUpperCase(), (Element) n);
    }
  }

  /** The stored element of that network, null when none was loaded. */
  public Element getConfig(String networkName)
  {
    return configs.get(networkName.toUpperCase());
  }
}
