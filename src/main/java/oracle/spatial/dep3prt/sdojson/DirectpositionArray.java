/*
 * Stores an ordered array of positions built from raw ordinate arrays, a slice of a flat ordinate
 * array, a depth-1 CoordTree or a list, and writes it to JSON as an array of positions.
 * getDirectpositionArray returns the stored array itself, and set replaces entries in place.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectpositionArray {
	private Directposition[] directpositions;
	
	public DirectpositionArray(Directposition[] directpositions, boolean shallowCopy) {
		// With shallowCopy the array is copied but the positions are shared; otherwise the
		// caller's array itself is kept.
		if(shallowCopy) this.directpositions=Arrays.copyOf(directpositions, directpositions.length);
		else this.directpositions=directpositions;
	}
	public DirectpositionArray(double[]... points) { 
		directpositions=new Directposition[points.length];
		for(int i=0;i<points.length;++i) {
			directpositions[i]=new Directposition(points[i]);
		}
	}
	public DirectpositionArray(double[] coords, int start, int end, int dim) { 
		// end is the offset of the last point's first ordinate: start 0, end 4 and dim 2 give 3
		// points at offsets 0, 2 and 4, reading coords[0] to coords[5].
		directpositions=new Directposition[(end-start)/dim+1];
		for(int i=0,offset=start;offset<=end;offset+=dim,++i) {
			double[] p=new double[dim];
			for(int j=0;j<dim;++j) {
				p[j]=coords[offset+j];
			}
			directpositions[i]=new Directposition(p);
		}
	}
	public DirectpositionArray(CoordTree ct, boolean forceDouble) { 
		// In trees from parseCoordinates depth 1 means every child is a leaf, so the cast below
		// holds; [[1,2],[3,4]] gives two positions.
		if(ct.depth()!=1) throw new IllegalArgumentException("Malformed DirectpositionArray");
		CoordTree.CoordTreeInternal cti=(CoordTree.CoordTreeInternal)ct;
		ArrayList<CoordTree> children=cti.getChildren();
		directpositions=new Directposition[children.size()];
		for(int i=0;i<children.size();++i) {
			CoordTree.CoordTreeArray cta=(CoordTree.CoordTreeArray)children.get(i);
			double[] d=cta.getCoords();
			if(forceDouble) d=Arrays.copyOf(d, d.length);
			directpositions[i]=new Directposition(d);
		}
	}
	public DirectpositionArray(CoordTree ct) { this(ct,false); }
	public DirectpositionArray(List<Directposition> directpositions) { 
		this.directpositions=directpositions.toArray(new Directposition[0]);
	}
	public int size() { return directpositions.length; }
	public Directposition get(int index) { return directpositions[index];}
	public void set(int index, Directposition directposition) { directpositions[index]=directposition;}

	@JsonValue
	public Directposition[] getDirectpositionArray() {
		return directpositions;
	}
}
