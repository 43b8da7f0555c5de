package oracle.spatial.dep3prt.sdojson;

/**
 * Marks a segment that may not be part of a CurveImpl.
 */
public interface TransientSegment extends Segment {
}
