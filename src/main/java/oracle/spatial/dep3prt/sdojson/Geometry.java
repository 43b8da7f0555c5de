/*
 * Declares what every geometry reports: Rsid, spatial, coordinate and topological dimensions, and
 * type. Emptiness comes from the EMPTY type, and compact description is false unless overridden.
 * Jackson reads and writes it through GeometryDeserializer and GeometrySerializer with no type
 * tag.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonTypeInfo(use=JsonTypeInfo.Id.NONE)
@JsonDeserialize(using=GeometryDeserializer.class)
@JsonSerialize(using=GeometrySerializer.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface Geometry {

	@JsonIgnore Rsid getRsid();

	@JsonIgnore int spatialDimension();
	
	@JsonIgnore int coordinateDimension();
	
	@JsonIgnore int topologicalDimension();
	
	@JsonIgnore default boolean isEmpty() {
		return getType()==GeometryType.EMPTY;
	}

	@JsonIgnore default boolean hasCompactDescription() {
		return false;
	}
	
	@JsonIgnore
	GeometryType getType();
	
}
