/*
 * A collection made only of curves, reported as GeometryType COLLECTION with topological dimension
 * 1. The curves array is held as given and exposed both by index and as a fixed-size list view.
 * JsonTypeInfo NONE keeps Jackson from adding a type id when it writes this class.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Arrays;
import java.util.List;

@JsonTypeInfo(use= JsonTypeInfo.Id.NONE)
public class MulticurveImpl extends GeomObject implements Collection {

	@JsonProperty("curves")
	private Curve[] curves;

	public MulticurveImpl(Curve[] curves, RsidRef rsid) {
		if (curves.length < 1)
			throw new IllegalArgumentException("Multicurve can not be created empty");
		// curves must be assigned before setRsidRef is called, because the override below walks
		// this array.
		this.curves = curves;
		setRsidRef(rsid);
		setCoordinateDimension(actualCoordinateDimension());
	}

	@Override
	public GeometryType getType() {
		return GeometryType.COLLECTION;
	}

	@Override
	public int topologicalDimension() {
		return 1;
	}

	@Override
	public List<Geometry> geometries() {
		return Arrays.asList(this.curves);
	}


	@Override
	public int geometryCount() {
		return this.curves.length;
	}

	@Override
	public Geometry getGeometry(int i) {
		return this.curves[i];
	}

	@Override
	public GeometryType elementType(int i) {
		return this.curves[i].getType();
	}

	/**
	 * Points every curve at the same RsidRef as the collection, so each curve must be a
	 * GeomObject.
	 */
	@Override
	void setRsidRef(RsidRef rsid) {
		super.setRsidRef(rsid);
		for (Curve curve : this.curves)
			((GeomObject)curve).setRsidRef(this.rsidRef);
	}

	@Override
	int actualCoordinateDimension() {
		return ((GeomObject)this.curves[0]).actualCoordinateDimension();
	}
}
