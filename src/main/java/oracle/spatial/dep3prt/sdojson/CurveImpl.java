/*
 * Represents a curve as a fixed list of segments that must join end to end, and passes its RsidRef
 * down to each segment. The coordinate dimension and first position come from the first segment
 * and the last position from the last one.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@JsonDeserialize
public class CurveImpl extends GeomObject implements Curve {
	private List<Segment> segments;
	
	public CurveImpl(Segment[] segmentArray, RsidRef rsidRef) {
		// The list is a read-only view backed by the caller's array, so changes to that array
		// still show through.
		this.segments=Collections.unmodifiableList(Arrays.asList(segmentArray));
		// Runs before the checks below and reads segment 0, so an empty array fails here with
		// IndexOutOfBoundsException.
		setCoordinateDimension(actualCoordinateDimension());
		
		for(Segment s : segmentArray)
			if(s instanceof TransientSegment)
				throw new IllegalStateException("Internal error (unexpected TransientSegment). Possible nested compoundcurve");
		
		for(int i=1;i<segmentArray.length;++i) {
			// Ends must match exactly: a segment ending at (1,2) followed by one starting at
			// (1,2.0000001) is rejected.
			if(!segmentArray[i-1].lastPosition().equals(segmentArray[i].firstPosition()))
				throw new IllegalArgumentException("Curve must consist of end-to-end contiguous segments");
		}

		setRsidRef(rsidRef);
	}
	@Override
	public Directposition firstPosition() {
		return segments.get(0).firstPosition();
	}
	@Override
	public Directposition lastPosition() {
		return segments.get(numSegments()-1).lastPosition();
	}
	@Override
	public int numSegments() {
		return segments.size();
	}
	@Override
	public Segment segment(int index) {
		return segments.get(index);
	}
	@Override
	public List<Segment> segments() {
		return segments;
	}
	@Override
	public GeometryType getType() {
		return GeometryType.CURVE;
	}
	@Override
	void setRsidRef(RsidRef rsidRef) {
		super.setRsidRef(rsidRef);
		for(Geometry g : segments) ((GeomObject)g).setRsidRef(this.rsidRef);
	}
	@Override
	int actualCoordinateDimension() {
		return segments.get(0).firstPosition().ordsLength();
	}
}
