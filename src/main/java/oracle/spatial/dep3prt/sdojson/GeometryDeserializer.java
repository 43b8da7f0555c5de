/*
 * Builds geometry objects from a JSON tree. deserialize reads the root's reference and dimension
 * fields, then parse finds each object's one geometry key and dispatches on it, recursing through
 * member and members, which check each nested result against the type its parent needs. The
 * RsidRef and dimension made at the root travel down every call; only after the whole tree is
 * built does the top geometry become the root and get its spatial dimension.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reads the JSON GeometrySerializer writes. The root object may carry rsid, srid and dimension
 * fields besides its one geometry key; nested objects hold exactly one geometry key. Every geometry
 * read shares one RsidRef, whose root is the top-level geometry.
 */
public class GeometryDeserializer extends StdDeserializer<Geometry> {

	/**
	 * Skipped only on the root object; in a nested object they count as geometry keys, so they
	 * throw as unknown or as a second geometry.
	 */
	private static final Set<String> REFERENCE_FIELDS=Set.of("rsid", "srid", "coordinatedimension", "spatialdimension");

	public GeometryDeserializer() {
		super(Geometry.class);
	}

	@Override
	public Geometry deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		ObjectMapper mapper = (ObjectMapper) jp.getCodec();
		JsonNode root = mapper.readTree(jp);
		JsonNode rsid = root.get("rsid"), srid = root.get("srid");
		JsonNode coordDim = root.get("coordinatedimension"), spatialDim = root.get("spatialdimension");
		// No Rsid only when both rsid and srid are absent; e.g. only "srid":4326 gives Rsid(null,
		// 4326).
		RsidRef ref = new RsidRef(rsid == null && srid == null ? null
				: new Rsid(rsid == null ? null : rsid.asText(), srid == null ? null : srid.asInt()));
		// Only an empty geometry takes its coordinate dimension from these fields.
		int dim = coordDim != null ? coordDim.asInt() : spatialDim != null ? spatialDim.asInt() : 2;
		// dim falls back from coordinatedimension to spatialdimension to 2, e.g.
		// {"spatialdimension":3,"collection":[]} gives an EmptyGeometry of coordinate dimension 3.
		GeomObject top = (GeomObject) parse(mapper, ref, dim, root, true);
		// Needed after parsing: constructors make the first geometry built the root, which for a
		// polygon is its first boundary curve; this puts the top geometry in its place.
		ref.setRootGeometry(top);
		// Only the top geometry gets it; nested ones report their coordinate dimension as spatial
		// dimension.
		if (spatialDim != null)
			top.setSpatialDimension(spatialDim.asInt());
		return top;
	}

	/**
	 * Exactly one non-skipped key is required; none or several throw IllegalArgumentException.
	 */
	private Geometry parse(ObjectMapper mapper, RsidRef ref, int dim, JsonNode node, boolean root) throws JsonProcessingException {
		String key = null;
		for (Iterator<String> names = node.fieldNames(); names.hasNext();) {
			String name = names.next();
			if (root && REFERENCE_FIELDS.contains(name))
				continue;
			if (key != null)
				throw new IllegalArgumentException("More than one geometry in " + node);
			key = name;
		}
		if (key == null)
			throw new IllegalArgumentException("No geometry in " + node);
		JsonNode body = node.get(key);
		switch (key) {
		case "point": {
			JsonNode optimized = body.get("optimized");
			return new PointImpl(position(body, "directposition"), position(body, "orientation"),
					optimized == null ? null : optimized.asBoolean(), ref);
		}
		case "geometrycollection": {
			JsonNode geometries = body.path("geometries");
			// A multipoint is written wrapped in a collection of its own, and read back as itself.
			JsonNode first = geometries.path(0);
			// E.g. {"geometries":[{"multipoint":{...}}]} returns the MultipointImpl itself, not a
			// one-member collection.
			if (geometries.size() == 1 && first.size() == 1 && first.has("multipoint"))
				return parse(mapper, ref, dim, first, false);
			return new CollectionImpl(members(mapper, ref, dim, geometries, Geometry.class), ref);
		}
		case "multipoint":
			return new MultipointImpl(datapoints(body), ref);
		case "compoundcurve":
			return new CurveImpl(members(mapper, ref, dim, body, Segment.class).toArray(new Segment[0]), ref);
		case "line":
			return new Line(CurveInterpolation.LINE, CoordTree.parseCoordinates(body, "datapoints"), ref, null);
		case "circulararc":
			return new Line(CurveInterpolation.CIRCULAR, CoordTree.parseCoordinates(body, "datapoints"), ref, null);
		case "circle":
			// datapoints takes precedence; center and radius are read only without it.
			if (body.has("datapoints"))
				return new CircleImpl(datapoints(body), ref);
			return new CircleImpl(position(body, "center"), body.get("radius").asDouble(), ref);
		case "rectangle":
			return new RectangleImpl(datapoints(body), ref);
		case "nurbscurve": {
			// Jackson builds the curve, whose constructor gives it a reference of its own;
			// setRsidRef then swaps in the shared one.
			GeomObject nurbs = (GeomObject) mapper.treeToValue(body, Nurbscurve.class);
			nurbs.setRsidRef(ref);
			return nurbs;
		}
		case "polygon":
			return new PolygonImpl(members(mapper, ref, dim, body.path("boundary"), Curve.class), ref);
		case "surface":
			return new SurfaceImpl(members(mapper, ref, dim, body.path("polygons"), Polygon.class), ref);
		case "solid": {
			List<Surface> surfaces = new ArrayList<>();
			// path gives a missing node for an absent field, which iterates as empty, so the solid
			// gets no surfaces.
			for (JsonNode surface : body.path("surfaces")) {
				// A box is a surface of a solid only, never a geometry of its own.
				if (surface.size() == 1 && surface.has("box"))
					surfaces.add(new AxisorientedboxImpl(datapoints(surface.get("box")), ref));
				else
					surfaces.add(member(mapper, ref, dim, surface, Surface.class));
			}
			return new SolidImpl(surfaces, ref);
		}
		case "compositesolid":
			return new MultisolidImpl(members(mapper, ref, dim, body.path("solids"), Solid.class), ref);
		case "collection":
			if (!body.isArray() || body.size() != 0)
				throw new IllegalArgumentException("collection must be an empty array: " + body);
			// The root's dim reaches here even when the collection is nested.
			return new EmptyGeometry(dim, ref);
		default:
			throw new IllegalArgumentException("Unknown geometry key " + key + " in " + node);
		}
	}

	/**
	 * Parses a nested object with root false, so reference fields are not skipped, and throws when
	 * the result is not of type.
	 */
	private <T> T member(ObjectMapper mapper, RsidRef ref, int dim, JsonNode node, Class<T> type) throws JsonProcessingException {
		Geometry g = parse(mapper, ref, dim, node, false);
		if (!type.isInstance(g))
			throw new IllegalArgumentException(type.getSimpleName() + " expected, not " + node);
		return type.cast(g);
	}

	private <T> List<T> members(ObjectMapper mapper, RsidRef ref, int dim, JsonNode array, Class<T> type) throws JsonProcessingException {
		List<T> list = new ArrayList<>();
		for (JsonNode node : array)
			list.add(member(mapper, ref, dim, node, type));
		return list;
	}

	/**
	 * Null when the field is absent.
	 */
	private static Directposition position(JsonNode body, String field) {
		CoordTree tree = CoordTree.parseCoordinates(body, field);
		if (tree == null)
			return null;
		// Only a depth 0 tree is a single position; nested arrays throw.
		if (tree.depth() != 0)
			throw new IllegalArgumentException("Malformed Directposition " + body.get(field));
		return new Directposition(((CoordTree.CoordTreeArray) tree).getCoords());
	}

	private static DirectpositionArray datapoints(JsonNode body) {
		CoordTree tree = CoordTree.parseCoordinates(body, "datapoints");
		// Unlike position, an absent datapoints field throws rather than giving null.
		if (tree == null)
			throw new IllegalArgumentException("Coordinates required");
		return new DirectpositionArray(tree);
	}
}
