package oracle.spatial.dep3prt.sdojson;

/**
 * The reference system of a geometry: the rsid text as written in the JSON and the srid. The two
 * are independent; the srid is never derived from a numeric rsid.
 */
public final class Rsid {
	private final String jsonRsid;
	private final Integer srid;

	public Rsid(String jsonRsid, Integer srid) {
		this.jsonRsid=jsonRsid;
		this.srid=srid;
	}
	public Integer srid() { return srid; }
	public String jsonRsid() { return jsonRsid; }
}
