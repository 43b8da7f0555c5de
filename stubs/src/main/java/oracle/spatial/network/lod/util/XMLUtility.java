// Stand-in: the network API's XML helpers for plug-in configuration elements.
package oracle.spatial.network.lod.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtility
{
  /** Trimmed text of the first child element of parent with that local name; null when there is none. */
  public static String getFirstChildElementValue(Element parent, String namespaceURI,
                                                 String localName)
  {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && localName.equals(n.getLocalName()))
        return n.getTextContent().trim();
    }
    return null;
  }
}
