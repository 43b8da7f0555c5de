package oracle.spatial.dep3prt.sdojson;

/**
 * Shared by a geometry and all its members: the reference system (null when none) and the root
 * geometry, the only one GeometrySerializer writes the reference fields for.
 */
public final class RsidRef {
	private final Rsid rsid;
	private Geometry rootGeometry;

	public RsidRef(Rsid rsid) {
		this.rsid=rsid;
	}
	public Rsid getRsid() { return rsid; }
	public Geometry getRootGeometry() { return rootGeometry; }
	void setRootGeometry(Geometry rootGeometry) { this.rootGeometry=rootGeometry; }
}
