package oracle.spatial.dep3prt.sdojson;

/**
 * Base of the geometry classes: holds the shared RsidRef and the dimensions. The spatial dimension
 * is the coordinate dimension unless set apart from it.
 */
public abstract class GeomObject implements Geometry {
	RsidRef rsidRef;
	private int coordinateDimension;
	private Integer spatialDimension;

	/**
	 * A null reference becomes an empty one; a reference with no root yet gets this geometry as
	 * its root.
	 */
	void setRsidRef(RsidRef rsidRef) {
		if(rsidRef==null) rsidRef=new RsidRef(null);
		if(rsidRef.getRootGeometry()==null) rsidRef.setRootGeometry(this);
		this.rsidRef=rsidRef;
	}

	void setCoordinateDimension(int coordinateDimension) {
		this.coordinateDimension=coordinateDimension;
	}

	void setSpatialDimension(int spatialDimension) {
		this.spatialDimension=spatialDimension;
	}

	/**
	 * The coordinate dimension as found in the geometry's own data.
	 */
	abstract int actualCoordinateDimension();

	@Override
	public Rsid getRsid() {
		return rsidRef.getRsid();
	}
	@Override
	public int coordinateDimension() {
		return coordinateDimension;
	}
	@Override
	public int spatialDimension() {
		return spatialDimension!=null ? spatialDimension : coordinateDimension;
	}
}
