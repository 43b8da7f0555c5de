// Stand-in: the network API's interface of plug-ins configured by their configuration element.
package oracle.spatial.network.lod;

import org.w3c.dom.Element;

public interface XMLConfigurable
{
  String getXMLSchema();

  void init(Element element);
}
