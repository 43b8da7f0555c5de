package oracle.spatial.dep3prt.sdojson;

import java.util.List;

public class PolygonImpl extends GeomObject implements Polygon {
	private List<Curve> boundaries;

	/**
	 * The list is kept, not copied, and must be non-empty: the coordinate dimension is read from
	 * its first curve.
	 */
	public PolygonImpl(List<Curve> boundaries, RsidRef rsidRef) {
		if(boundaries==null || boundaries.size()==0)
			throw new IllegalArgumentException("Polygon requires a non-empty list of boundaries");
		this.boundaries=boundaries;
		setRsidRef(rsidRef);
		setCoordinateDimension(actualCoordinateDimension());
	}
	@Override
	public int boundaryCount() {
		return boundaries.size();
	}
	@Override
	public Curve boundary(int i) {
		return boundaries.get(i);
	}
	@Override
	void setRsidRef(RsidRef rsidRef) {
		super.setRsidRef(rsidRef);
		for(Curve c : boundaries) ((GeomObject)c).setRsidRef(this.rsidRef);
	}
	@Override
	int actualCoordinateDimension() {
		return ((GeomObject)boundaries.get(0)).actualCoordinateDimension();
	}
}
