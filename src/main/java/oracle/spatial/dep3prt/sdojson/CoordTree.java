/*
 * Parses a nested JSON coordinate array into a tree whose leaves hold number arrays and whose
 * inner nodes hold child trees, and writes such a tree back with the same nesting. Depth is 0 for
 * a leaf and one more than the deepest child for an inner node, so [[1,2],[3,4]] has depth 1 and 4
 * ordinates. The private constructor leaves the two nested subclasses as the only kinds, which the
 * base methods and the serializer's casts rely on.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;

public class CoordTree {
	private CoordTree() {}
	
	int depth() { throw new IllegalStateException("Internal error: Not subclassed"); }
	long numOrdinates() { throw new IllegalStateException("Internal error: Not subclassed"); }
	
	public static CoordTree parseCoordinates(JsonNode node, String fieldname) throws IllegalArgumentException {
		JsonNode val=node.get(fieldname);
		// A missing field yields null, while an explicit JSON null is a node that is not an array
		// and so reaches the exception.
		if(val==null) return null;
		return parseCoordinates(val);
	}
	public static CoordTree parseCoordinates(JsonNode node) {
		if(node.isArray()) {
			if(node.size()==0) {
				// Empty coord array
				return new CoordTreeArray(new double[] {});
			} else if(node.get(0).isNumber()) {
				// The first element's type decides the branch; later elements are read with
				// asDouble whatever their JSON type.
				double[] ords=new double[node.size()];
				for(int i=0;i<node.size();++i) {
					ords[i]=node.get(i).asDouble();
				}
				return new CoordTreeArray(ords);
			} else {
				int maxDepth=Integer.MIN_VALUE;
				ArrayList<CoordTree> children=new ArrayList<>(node.size());
				for(JsonNode child : node) {
					CoordTree childTree=parseCoordinates(child);
					// Mixed nesting keeps the deepest branch: [[1,2],[[3,4]]] has depth 2.
					maxDepth=Math.max(childTree.depth()+1, maxDepth);
					children.add(childTree);
				}
				return new CoordTreeInternal(maxDepth, children);
			}
		}
		throw new IllegalArgumentException("Unexpected json data: "+node+" class="+node.getClass());
	}
	
	public static class CoordTreeInternal extends CoordTree {
		private int depth;
		private ArrayList<CoordTree> children;
		
		private CoordTreeInternal(int depth, ArrayList<CoordTree> children) { 
			this.depth=depth;
			this.children=children;
		}
		int depth() { return depth; }
		long numOrdinates() {
			long sum=0;
			// Example: leaves [1,2] and [3,4,5] sum to 5.
			for(CoordTree child : children) sum+=child.numOrdinates();
			return sum;
		}
		public void setChildren(ArrayList<CoordTree> children) { this.children=children; }
		public ArrayList<CoordTree> getChildren() { return children; }
	}
	public static class CoordTreeArray extends CoordTree {
		private double[] coords;
		CoordTreeArray(double[] coords) { 
			this.coords=coords;
		}
		int depth() { return 0; }
		long numOrdinates() { return coords.length; }
		public void setCoords(double[] coords) { this.coords=coords; }
		public double[] getCoords() { return coords; }

	}
	public static class CoordinatesSerializer extends StdSerializer<CoordTree> {
	    public CoordinatesSerializer() { this(null); }
	    public CoordinatesSerializer(Class<CoordTree> t) { super(t); }
		@Override
		public void serialize(CoordTree value, JsonGenerator gen, SerializerProvider provider) throws IOException, JsonProcessingException {
			gen.writeStartArray();
			
			// In trees built by parseCoordinates only a CoordTreeArray has depth 0, so the cast
			// holds.
			if(value.depth()==0) {
				CoordTreeArray cta=(CoordTreeArray)value;
				for(int i=0;i<cta.coords.length;++i) gen.writeNumber(cta.coords[i]);
			
			} else {
				CoordTreeInternal cti=(CoordTreeInternal)value;
				for(CoordTree child : cti.children) {
					// Each child opens its own nested array through this same method, so the
					// output mirrors the tree; ordinates are written as doubles, so 1 comes back
					// as 1.0.
					serialize(child, gen, provider);
				}	
			}
			
			gen.writeEndArray();
		}
	}
}
