/*
 * Holds an axis-aligned rectangle as its two given corners plus a derived closed ring of five
 * datapoints, and presents itself as a curve whose one segment is itself. The constructor builds
 * the ring first, then sets the shared reference and takes the coordinate dimension from the
 * ordinate count of the first corner.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Collections;
import java.util.List;

public class RectangleImpl extends GeomObject implements Rectangle {
	private DirectpositionArray extremecorners;
	private DirectpositionArray datapoints;

	/**
	 * Needs exactly two corners, ll first and ur second. The datapoints are the closed ring ll,
	 * (ur.x,ll.y), ur, (ll.x,ur.y), ll.
	 */
	public RectangleImpl(DirectpositionArray corners, RsidRef rsidRef) {
		if(corners.size()!=2) throw new IllegalArgumentException("Rectangle requires two directpositions");
		this.extremecorners=corners;
		double[] ll=corners.get(0).ords(), ur=corners.get(1).ords();
		// Each clone keeps every ordinate past x from its source corner, so with ll (0,0) and ur
		// (4,3), lr becomes (4,0) and ul becomes (0,3).
		double[] lr=ll.clone(), ul=ur.clone();
		lr[0]=ur[0];
		ul[0]=ll[0];
		this.datapoints=new DirectpositionArray(ll, lr, ur, ul, ll);
		setRsidRef(rsidRef);
		setCoordinateDimension(actualCoordinateDimension());
	}
	@Override
	public DirectpositionArray extremecorners() {
		return extremecorners;
	}
	@Override
	public CurveInterpolation interpolation() {
		return CurveInterpolation.LINE;
	}
	@Override
	public DirectpositionArray datapoints() {
		return datapoints;
	}
	@Override
	public int numDatapoints() {
		return datapoints.size();
	}
	@Override
	public Directposition datapoint(int i) {
		return datapoints.get(i);
	}
	@Override
	public Directposition firstPosition() {
		return datapoints.get(0);
	}
	@Override
	public Directposition lastPosition() {
		return datapoints.get(datapoints.size()-1);
	}
	@Override
	public int numSegments() {
		return 1;
	}
	@Override
	public Segment segment(int index) {
		// numSegments is 1, so index 0, the rectangle itself, is the only valid index.
		if(index!=0) throw new IllegalArgumentException("No such segment");
		return this;
	}
	@Override
	public List<Segment> segments() {
		return Collections.singletonList(this);
	}
	@Override
	int actualCoordinateDimension() {
		return extremecorners.get(0).ordsLength();
	}
}
