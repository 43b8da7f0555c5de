/*
 * Writes geometry objects as nested JSON through a Jackson generator. serialize is the entry
 * point. serializeGeom opens one object and writes the rsid, srid and dimension fields only for
 * the root geometry. It then writes a field name chosen by type and hands the body to a serializeX
 * helper, which writes its own object or array. serializeSurfaceName is the exception: it writes
 * both the name and the value, so it must run inside an object that is already open. Nested
 * members such as segments, polygons, boundaries, collection members, control points and knots go
 * back through jgen.writeObject, and so to whatever serializer the mapper has for their runtime
 * type.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class GeometrySerializer extends StdSerializer<Geometry> {

	public GeometrySerializer() {
		this(null);
	}

	public GeometrySerializer(Class<Geometry> t) {
		super(t);
	}
	@Override
	public void serialize(Geometry value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		// Passes true so that a root geometry gets its header fields. A nested Line written
		// through writeObject also arrives here with true, so it is the root-geometry check in
		// serializeGeom that keeps such members from repeating those fields.
		serializeGeom(true, value, jgen);
	}

	/**
	 * With allowRsidSrid false the geometry is written with no header fields at all. The outer
	 * object started below is closed after the switch, so every case must leave the generator at
	 * the same nesting depth it found.
	 */
	public void serializeGeom(boolean allowRsidSrid, Geometry value, JsonGenerator jgen) throws IOException, JsonProcessingException {

		// Normal geometry object
		Rsid rsid;
		RsidRef ref = null;
		Object compactDescription = null;
		// For a GeomObject the rsid comes from its shared RsidRef, which also names the root
		// geometry. For any other Geometry, ref stays null and no header fields are written.
		if (value instanceof GeomObject) {
			GeomObject obj = (GeomObject)value;
			ref = obj.rsidRef;
			rsid = ref.getRsid();
		} else {
			rsid = value.getRsid();
		}

		boolean geometry_with_srid = false;
		jgen.writeStartObject();
		// The rsid/srid fields are only written on the top-level object
		if (allowRsidSrid && ref != null && ref.getRootGeometry() == value) {
			if (rsid != null) {
				Integer srid = rsid.srid();
				String jsonRsid = rsid.jsonRsid();
				// rsid is written only when it is non-empty and is not just the srid in decimal
				// form. With srid 4326 and rsid "4326" only "srid":4326 appears, while an rsid
				// whose text differs from the srid is written beside it.
				if (jsonRsid != null && !jsonRsid.equals("") &&
						!(srid != null && jsonRsid.equals(srid+""))) {
					// {"srid": 54321, "point": {} }
					geometry_with_srid = true;
					jgen.writeObjectField("rsid", jsonRsid);
				}
				if (srid != null) {
					geometry_with_srid = true;
					jgen.writeObjectField("srid", srid);
				}
			}
			// With coordinate dimension 3 and spatial dimension 2, both fields are written. With
			// both equal to 3, only spatialdimension is written; with both equal to 2, neither is.
			if (value.coordinateDimension() != value.spatialDimension()) {
				geometry_with_srid = true;
				jgen.writeObjectField("coordinatedimension", value.coordinateDimension());
				jgen.writeObjectField("spatialdimension", value.spatialDimension());
			} else if (value.spatialDimension() != 2) {
				geometry_with_srid = true;
				// Default is 2D, so only need to specify spatial dimension if different
				jgen.writeObjectField("spatialdimension", value.spatialDimension());
			}
		}
		boolean hasCompactDescription = value.hasCompactDescription();
		switch(value.getType()) {
		case POINT:
			jgen.writeFieldName("point");
			this.serializePoint((Point)value, jgen);
			break;
		case MULTIPOINT:
			// Written as a GeometryCollection holding the Multipoint
			jgen.writeFieldName("geometrycollection");
			// Produces {"geometrycollection":{"geometries":[{"multipoint":{...}}]}}. The three
			// start calls here are matched, in reverse order, by the three end calls below.
			jgen.writeStartObject();
			jgen.writeFieldName("geometries");
			jgen.writeStartArray();
			jgen.writeStartObject();
			jgen.writeFieldName("multipoint");
			serializeMultipoint((Multipoint)value, jgen);
			jgen.writeEndObject();
			jgen.writeEndArray();
			jgen.writeEndObject();
			break;
		case CURVE:
			jgen.writeFieldName("compoundcurve");
			serializeCompoundCurve((Curve)value, jgen);
			break;
		case LINE:
			// Only Rectangle and Circle have a writer among the compact descriptions, and they are
			// told apart by class.
			if (hasCompactDescription) {
				if (value instanceof Rectangle) {
					jgen.writeFieldName("rectangle");
					this.serializeRectangle((Rectangle)value, jgen);
				} else if (value instanceof Circle) {
					jgen.writeFieldName("circle");
					this.serializeCircle((Circle) value, jgen);
				}
				// Will we ever get other compact descriptions for lines?
			} else {
				Line line = (Line)value;
				// Each segment needs to describe its interpolation, and we switch
				// over those
				switch(line.getInterpolation()) {
				case LINE:
					jgen.writeFieldName("line");
					this.serializeLine((Line)value, jgen);
					break;
				case CIRCULAR:
					jgen.writeFieldName("circulararc");
					serializeCirculararc((Line)value,jgen);
					break;
				case GEODESIC:
				case NURBS:
					// Geodesic and NURBS interpolations are rejected for a Line. NURBS curves
					// reach this serializer through the SPLINECURVE case instead.
					throw new IllegalArgumentException("Internal error, interpolation " + line.getInterpolation() + " unexpected");
				default:
					// Presumably compact description, just write the object
				}
			}
			break;
		case SPLINECURVE:
			jgen.writeFieldName("nurbscurve");
			this.serializeNurbs((Nurbscurve)value, jgen);
			break;
		case POLYGON:
			jgen.writeFieldName("polygon");
			this.serializePolygon((Polygon)value, jgen);
			break;
		case SURFACE:
			// No field name is written here, because serializeSurfaceName writes its own "box" or
			// "surface" name.
			this.serializeSurfaceName((Surface)value, jgen);
			break;
		case SOLID:
			jgen.writeFieldName("solid");
			this.serializeSolid((Solid)value, jgen);
			break;
		case MULTISOLID:
			jgen.writeFieldName("compositesolid");
			this.serializeMultisolid((Multisolid)value, jgen);
			break;
		case COLLECTION:
			jgen.writeFieldName("geometrycollection");
			this.serializeCollection((Collection)value, jgen);
			break;
		case EMPTY:
			// Just write a shell object for GeometryCollection
			jgen.writeObjectField("collection", new Geometry[0]);
			break;
		default:
			throw new IllegalStateException("Unknown GeometryType in GeometrySerializer: " + value.getType());
		} // switch
		jgen.writeEndObject();
	}

	public void serializePoint(Point pt, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		// optimized and orientation are written only when they are non-null. directposition is
		// always written, and comes out as JSON null if it is null.
		if (pt.isOptimized() != null)
			jgen.writeObjectField("optimized", pt.isOptimized());
		jgen.writeObjectField("directposition", pt.directposition());
		if (pt.orientation() != null)
			jgen.writeObjectField("orientation", pt.orientation());
		jgen.writeEndObject();
	}

	public void serializeMultipoint(Multipoint multi, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeObjectField("datapoints", multi.datapoints());
		jgen.writeEndObject();
	}

	/**
	 * Writes a bare array of segments, each through the mapper's serializer for its runtime type,
	 * so a Line segment comes back through serialize as an object of its own.
	 */
	public void serializeCompoundCurve(Curve curve, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartArray();
		for (Segment segment : curve.segments()) {
			jgen.writeObject(segment);
		}
		jgen.writeEndArray();
	}

	/**
	 * Each surface gets its own wrapping object because serializeSurfaceName writes a field name
	 * and needs an open object to put it in.
	 */
	public void serializeSolid(Solid s, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeArrayFieldStart("surfaces");
		for (Surface surface : s.surfaces()) {
			jgen.writeStartObject();
			serializeSurfaceName(surface, jgen);
			jgen.writeEndObject();
		}
		jgen.writeEndArray();
		jgen.writeEndObject();
	}

	public void serializeMultisolid(Multisolid ms, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeArrayFieldStart("solids");
		for (Solid solid : ms.solids()) {
			// "solids":[
			// {"solid":{"surfaces":[{...
			// },{...
			// }]}},{...}
			// ]
			jgen.writeStartObject();
			jgen.writeFieldName("solid");
			// serializeSolid writes the value for the "solid" field just named, giving one
			// single-field object per solid.
			serializeSolid(solid, jgen);
			jgen.writeEndObject();
		}
		jgen.writeEndArray();
		jgen.writeEndObject();
	}
	/**
	 * Writes a field name followed by its value, so callers must have an object open. A compact
	 * surface is handled only when it is an Axisorientedbox, written as "box" with its extreme
	 * corners as datapoints. Any other compact surface fails the assertion when assertions are
	 * enabled, and otherwise writes nothing.
	 */
	public void serializeSurfaceName(Surface s, JsonGenerator jgen) throws IOException, JsonProcessingException {
		if (s.hasCompactDescription()) {
			if (s instanceof Axisorientedbox) {
				Axisorientedbox box = (Axisorientedbox)s;
				jgen.writeFieldName("box");
				jgen.writeStartObject();
				jgen.writeObjectField("datapoints", box.extremecorners());
				jgen.writeEndObject();
			} else {
				assert false : "Unrecognized compact description for Surface " + s.getClass();
			}
		} else {
			jgen.writeFieldName("surface");
			jgen.writeStartObject();
			jgen.writeArrayFieldStart("polygons");
			for (Polygon poly : s.polygons()) {
				jgen.writeObject(poly);
			}
			jgen.writeEndArray();
			jgen.writeEndObject();
		}
	}

	public void serializeLine(Line lineStr, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeObjectField("datapoints", lineStr.getDatapoints());
		jgen.writeEndObject();
	}

	/**
	 * Writes the same datapoints shape as serializeLine; an arc is told apart only by the
	 * "circulararc" field name the caller writes.
	 */
	public void serializeCirculararc(Line lineStr, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeObjectField("datapoints", lineStr.getDatapoints());
		jgen.writeEndObject();
	}

	public void serializeRectangle(Rectangle rect, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeObjectField("datapoints", rect.extremecorners());
		jgen.writeEndObject();
	}

	public void serializeCircle(Circle circle, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		// A CircleImpl built from a center and radius keeps that form. Any other circle is written
		// as the first three datapoints of its first segment, which must therefore hold at least
		// three points.
		if ((circle instanceof CircleImpl) && ((CircleImpl)circle).specifiedCenterRadius()) {
			jgen.writeObjectField("center", circle.center());
			jgen.writeObjectField("radius", circle.radius());
		} else {
			DirectpositionArray datapoints = circle.segment(0).datapoints();
			jgen.writeObjectField("datapoints", new DirectpositionArray(new Directposition[] {datapoints.get(0), datapoints.get(1), datapoints.get(2)}, false));
		}
		jgen.writeEndObject();
	}

	public void serializePolygon(Polygon poly, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeFieldName("boundary");
		jgen.writeStartArray();
		// Boundaries are written in index order, from 0 to boundaryCount()-1; a polygon with no
		// boundaries gives "boundary":[].
		for (int i = 0; i < poly.boundaryCount(); i++) {
			jgen.writeObject(poly.boundary(i));
		}
		jgen.writeEndArray();
		jgen.writeEndObject();
	}

	public void serializeCollection(Collection gc, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeFieldName("geometries");
		jgen.writeStartArray();
		// Each member goes through the mapper, so it uses whatever serializer its runtime type
		// has.
		for (int i = 0; i < gc.geometryCount(); i++) {
			jgen.writeObject(gc.getGeometry(i));
		}
		jgen.writeEndArray();
		jgen.writeEndObject();
	}

	/**
	 * Writes {"degree":n,"controlpoints":[...],"knots":[...]}. A KnotImpl knot appears as
	 * {"value":...,"multiplicity":...}, which is the shape KnotDeserializer reads back.
	 */
	public void serializeNurbs(Nurbscurve nurbs, JsonGenerator jgen) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeFieldName("degree");
		jgen.writeNumber(nurbs.degree());
		jgen.writeFieldName("controlpoints");
		jgen.writeStartArray();
		for (int i = 0; i < nurbs.numControlpoints(); i++) {
			jgen.writeObject(nurbs.controlpoint(i));
		}
		jgen.writeEndArray();
		jgen.writeFieldName("knots");
		jgen.writeStartArray();
		for (int i = 0; i < nurbs.numKnots(); i++) {
			jgen.writeObject(nurbs.knot(i));
		}
		jgen.writeEndArray();
		jgen.writeEndObject();
	}

}
