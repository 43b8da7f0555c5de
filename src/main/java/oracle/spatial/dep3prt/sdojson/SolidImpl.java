/*
 * Wraps a list of surfaces as a solid, handing the shared reference on to each surface and reading
 * the coordinate dimension from the first one. For that reason the list has to hold at least one
 * surface.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Collections;
import java.util.List;

public class SolidImpl extends GeomObject implements Solid {
	private List<Surface> surfaces;

	public SolidImpl(List<Surface> surfaces, RsidRef rsidRef) {
		this.surfaces=surfaces;
		setRsidRef(rsidRef);
		setCoordinateDimension(actualCoordinateDimension());
	}
	@Override
	public List<Surface> surfaces() {
		return Collections.unmodifiableList(surfaces);
	}
	@Override
	void setRsidRef(RsidRef rsidRef) {
		super.setRsidRef(rsidRef);
		for(Surface s : surfaces) ((GeomObject)s).setRsidRef(this.rsidRef);
	}
	@Override
	int actualCoordinateDimension() {
		return ((GeomObject)surfaces.get(0)).actualCoordinateDimension();
	}
}
