/*
 * Holds an axis-oriented box as an array of two extreme corners. The constructor checks that there
 * are exactly two and that both share one coordinate dimension of at least 3. ll and ur read
 * entries 0 and 1 of that array, and the coordinate dimension is taken from the first corner.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AxisorientedboxImpl extends GeomObject implements Axisorientedbox {

	private DirectpositionArray extremeCorners;
	private ArrayList<Polygon> sides=null;

	public AxisorientedboxImpl(DirectpositionArray extremecorners, RsidRef rsidRef) {
		extremeCorners=extremecorners;
		// The size check must come before ll() and ur() below, which index entries 0 and 1.
		if(extremecorners.size()!=2) 
			throw new IllegalArgumentException("Axisorientedbox requires two directpositions for construction");
		double[] ll=ll().ords(), ur=ur().ords();
		// For example (0,0,0) and (1,1,1) pass, (0,0) and (1,1) fail for being 2D, and (0,0,0)
		// with (1,1,1,0) fail for mismatched lengths.
		if(ll.length<3 || ur.length!=ll.length) 
			throw new IllegalArgumentException("AxisorientedRectangle needs two, 3D directpositions of the same coordinate dimension");
		setRsidRef(rsidRef);
		setCoordinateDimension(actualCoordinateDimension());
	}

	@Override
	int actualCoordinateDimension() {
		return extremeCorners.get(0).ordsLength();
	}
	
	private void computeSides() {
		sides=new ArrayList<>();
	}

	@Override
	public boolean hasCompactDescription() {
		return true;
	}

	@Override
	public DirectpositionArray extremecorners() {
		return extremeCorners;
	}

	@Override
	public Directposition ll() {
		return extremeCorners.get(0);
	}

	@Override
	public Directposition ur() {
		return extremeCorners.get(1);
	}

	@Override
	public List<Polygon> polygons() {
		if(sides==null) {
			computeSides();
		}
		return sides;
	}

	@Override
	public Polygon polygon(int index) {
		if(sides==null) {
			computeSides();
		}
		return null;
	}

	@Override
	public int polygonCount() {
		return 6;
	}

}
