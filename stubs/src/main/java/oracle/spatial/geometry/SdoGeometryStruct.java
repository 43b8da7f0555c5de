// Stand-in: the database's SDO_GEOMETRY object value, stored serialized in the SDO_GEOMETRY columns.
package oracle.spatial.geometry;

import java.io.Serializable;
import java.sql.Struct;
import java.util.Map;

/**
 * The five attributes of an SDO_GEOMETRY value: gtype, srid (0 when none), point (double[] or
 * null), elemInfo (int[]) and ordinates (double[]).
 */
public class SdoGeometryStruct implements Struct, Serializable {

	private static final long serialVersionUID = 1L;

	private final int gtype;
	private final int srid;
	private final double[] point;
	private final int[] elemInfo;
	private final double[] ordinates;

	public SdoGeometryStruct(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
		this.gtype = gtype;
		this.srid = srid;
		this.point = point;
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	@Override
	public String getSQLTypeName() {
		return "MDSYS.SDO_GEOMETRY";
	}

	@Override
	public Object[] getAttributes() {
		return new Object[] { gtype, srid, point, elemInfo, ordinates };
	}

	@Override
	public Object[] getAttributes(Map<String, Class<?>> map) {
		return getAttributes();
	}
}
