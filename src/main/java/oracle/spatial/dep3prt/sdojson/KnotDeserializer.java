/*
 * Turns a JSON object into a KnotImpl. deserialize reads the whole value as a tree through the
 * parser's ObjectMapper codec and hands it to parseKnot, which checks its shape and types before
 * building the knot. Any failed check is reported as an IllegalArgumentException rather than as a
 * Jackson exception.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.io.IOException;

class KnotDeserializer extends StdDeserializer<Knot> {

	KnotDeserializer() {
		super(Geometry.class);
	}

	@Override
	public Knot deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {

		// The cast requires that the parser was created through an ObjectMapper.
		ObjectMapper mapper = (ObjectMapper) jp.getCodec();
		JsonNode root = mapper.readTree(jp);
		return parseKnot(root, jp, mapper);
	}

	private Knot parseKnot(JsonNode node, JsonParser jp, ObjectMapper codec) throws UnrecognizedPropertyException, JsonProcessingException {

		if (!node.isObject())
			throw new IllegalArgumentException("Invalid knot " + node);
		JsonNode value = node.get("value");
		JsonNode mult = node.get("multiplicity");
		if (value == null || mult == null)
			throw new IllegalArgumentException("Malformed knot, value or multiplicity missing " + node);
		// isDouble accepts only floating-point nodes, so a value written as 2 rather than 2.0 is
		// rejected, as is a multiplicity too large for an int.
		if (!value.isDouble() || !mult.isInt())
			throw new IllegalArgumentException("Malformed knot, value should be double, multiplicity should be int " + node);
		return new KnotImpl(value.asDouble(), mult.asInt());
	}
}
