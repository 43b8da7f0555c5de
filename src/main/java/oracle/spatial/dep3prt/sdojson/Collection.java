/*
 * Declares a geometry made of member geometries that can be listed, counted, fetched by index and
 * queried for each member's type.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize
public interface Collection extends Geometry {
	public List<Geometry> geometries();
	public int geometryCount();
	public Geometry getGeometry(int index);
	public GeometryType elementType(int index);
}
