/*
 * A Multipoint backed by one DirectpositionArray that must hold at least one position; the first
 * position gives the coordinate dimension. NON_NULL leaves out null properties when Jackson writes
 * this class as a bean.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MultipointImpl extends GeomObject implements Multipoint {

	private DirectpositionArray datapoints;

	public MultipointImpl(DirectpositionArray datapoints, RsidRef rsid) {
		if (datapoints == null || datapoints.size() == 0)
			throw new IllegalArgumentException("Multipoint requires a non-empty list of coordinates");
		this.datapoints = datapoints;
		setRsidRef(rsid);
		setCoordinateDimension(actualCoordinateDimension());
	}

	public MultipointImpl(CoordTree tree, RsidRef rsid) {
		// Converts the coordinate tree first, so the emptiness check in the main constructor
		// applies to the converted array.
		this(new DirectpositionArray(tree, false), rsid);
	}

	public DirectpositionArray datapoints() {
		return this.datapoints;
	}

	public int numDatapoints() {
		return this.datapoints.size();
	}

	public Directposition datapoint(int i) {
		return this.datapoints.get(i);
	}

	@Override
	int actualCoordinateDimension() {
		return this.datapoints.get(0).ordsLength();
	}
}
