/*
 * Keeps the given polygon list and hands the shared reference on to each polygon whenever it is
 * set. The coordinate dimension is read from the first polygon, so the list must not be empty.
 * polygons() returns an unmodifiable view, while polygon(i) and polygonCount() read the list
 * directly.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Collections;
import java.util.List;

public class SurfaceImpl extends GeomObject implements Surface {
	private List<Polygon> polygons;

	public SurfaceImpl(List<Polygon> polygons, RsidRef rsidRef) {
		this.polygons=polygons;
		setRsidRef(rsidRef);
		setCoordinateDimension(actualCoordinateDimension());
	}
	@Override
	public List<Polygon> polygons() {
		return Collections.unmodifiableList(polygons);
	}
	@Override
	public Polygon polygon(int index) {
		return polygons.get(index);
	}
	@Override
	public int polygonCount() {
		return polygons.size();
	}
	@Override
	void setRsidRef(RsidRef rsidRef) {
		super.setRsidRef(rsidRef);
		for(Polygon p : polygons) ((GeomObject)p).setRsidRef(this.rsidRef);
	}
	@Override
	int actualCoordinateDimension() {
		return ((GeomObject)polygons.get(0)).actualCoordinateDimension();
	}
}
