/*
 * A Multisolid over the list passed in, which must be non-null and non-empty. That same list is
 * kept and returned by solids(), not copied.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize
public class MultisolidImpl extends GeomObject implements Multisolid {

	private List<Solid> solids;

	public MultisolidImpl(List<Solid> solids, RsidRef rsid) {
		if (solids == null || solids.size() == 0)
			throw new IllegalArgumentException("Multisolid requires a non-empty set of solids");
		this.solids = solids;
		setRsidRef(rsid);
		// Other classes compute it from datapoints, compactdescription, etc...
		setCoordinateDimension(actualCoordinateDimension());

	}

	@Override
	int actualCoordinateDimension() {
		// Takes the dimension from the first solid, which must be a GeomObject.
		return ((GeomObject)(this.solids.get(0))).actualCoordinateDimension();
	}

	@Override
	public List<Solid> solids() {
		return this.solids;
	}

	@Override
	public int numSolids() {
		return this.solids.size();
	}

	@Override
	public Solid solid(int i) {
		return this.solids.get(i);
	}


}
