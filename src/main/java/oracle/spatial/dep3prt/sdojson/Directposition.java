/*
 * Holds one position as an array of ordinates that is copied both when built and when read through
 * ords(), and is read from and written to JSON as a bare number array.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public final class Directposition {
	private double[] ords;
	@JsonCreator
	public Directposition(double[] ords) {
		this.ords=Arrays.copyOf(ords, ords.length);
	}
	public Directposition(double[] ords, int offset, int dim) {
		// copyOfRange pads with zeros when offset+dim runs past the end, so {1,2,3} with offset 2
		// and dim 2 gives {3,0}.
		this.ords=Arrays.copyOfRange(ords, offset, offset+dim);
	}
	@JsonValue
	public double[] ords() { return Arrays.copyOf(ords, ords.length); }
	public int ordsLength() { return ords.length; }
	@Override
	public boolean equals(Object o) {
		if(this==o) return true;
		if(!(o instanceof Directposition)) return false;
		Directposition dp=(Directposition)o;
		if(ords==null || dp.ords==null) return false;
		if(ords.length!=dp.ords.length) return false;
		for(int i=0;i<ords.length;++i) {
			// Double.compare makes NaN equal NaN and 0.0 differ from -0.0, which agrees with
			// Double.hashCode below.
			if(Double.compare(ords[i], dp.ords[i])!=0) return false;
		}
		return true;
	}
	@Override
	public int hashCode() {
		int h=0;
		for(int i=0;i<ords.length;++i) {
			h=h*307^Double.hashCode(ords[i]);
		}
		return h;	
	}
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer("[");
		for(int i=0;i<ords.length;++i) {
			if(i>0) sb.append(","); sb.append(ords[i]);
		}
		sb.append("]");
		return sb.toString();
	}
}
