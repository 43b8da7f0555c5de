/*
 * Groups a non-empty list of geometries, taking its topological dimension as the highest among the
 * members and its coordinate dimension from the first member. Setting the RsidRef also pushes it
 * down to every member, so each member must be a GeomObject or the cast fails.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionImpl extends GeomObject implements Collection {
	/**
	 * Starts at -1 so any member dimension of 0 or more replaces it; a member of dimension 0 and
	 * one of dimension 1 give 1.
	 */
	private int topologicalDimension=-1;
	
	@JsonProperty
	private List<Geometry> geometries=new ArrayList<>();

	public CollectionImpl(List<Geometry> geometries, RsidRef rsidRef) {
		// The caller's list is kept as is, not copied, so later changes to it show through
		// geometries().
		this.geometries=geometries;
		if(geometries==null || geometries.size()==0) {
			throw new IllegalArgumentException("Collection must be non-empty");
		}
		
		for(Geometry g : geometries) {
			topologicalDimension=Math.max(topologicalDimension, g.topologicalDimension());
		}
		setRsidRef(rsidRef);
		setCoordinateDimension(actualCoordinateDimension());
	}

	@Override
	public int geometryCount() {
		return geometries.size();
	}

	@Override
	public Geometry getGeometry(int index) {
		return geometries.get(index);
	}

	@Override
	public GeometryType elementType(int index) {
		return geometries.get(index).getType();
	}


	@Override
	public List<Geometry> geometries() {
		return Collections.unmodifiableList(geometries);
	}
	@Override
	public int topologicalDimension() { 
		return topologicalDimension;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.COLLECTION;
	}

	@Override
	void setRsidRef(RsidRef rsidRef) {
		super.setRsidRef(rsidRef);
		for(Geometry g : geometries) {
			((GeomObject)g).setRsidRef(this.rsidRef);
		}
	}
	@Override
	int actualCoordinateDimension() {
		return ((GeomObject)(geometries.get(0))).actualCoordinateDimension();
	}
}
