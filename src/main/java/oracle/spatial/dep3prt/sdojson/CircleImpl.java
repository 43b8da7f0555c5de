/*
 * Builds a circle either from three points on it or from a center and radius, and in both cases
 * stores a five-point datapoints ring whose first and fifth entries match. The three-point form
 * derives center and radius from the first two ordinates of each point, while the center-radius
 * form yields only 2D datapoints. Coordinate dimension is then read from the first datapoint, and
 * the circle acts as a one-segment curve whose only segment is itself.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CircleImpl extends GeomObject implements Circle {
	private Directposition center;
	private double radius;
	private DirectpositionArray datapoints;

	/**
	 * True only when built by the center-radius constructor; read through specifiedCenterRadius().
	 */
	private final boolean specifiedCenterRadius;

	public CircleImpl(DirectpositionArray dpa, RsidRef rsidRef) {
		
		this.specifiedCenterRadius=false;
		
		if(dpa.size()!=3) throw new IllegalArgumentException("Constructor expects 3 datapoints through the circumfrence");
		
		double[] p1=dpa.get(0).ords(), p2=dpa.get(1).ords(), p3=dpa.get(2).ords();
		
		// Only ordinates 0 and 1 of each point are passed; the result is read as center x, center
		// y and radius.
		double[] arc=JGeometry.computeArc(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1]);
		if(arc==null) { 
			// No arc found: use triangle mean
			double[] mean=new double[] {(p1[0]+p2[0]+p3[0])/3,(p1[1]+p2[1]+p3[1])/3};
			center=new Directposition(mean);
			// Example: (0,0), (3,0), (0,3) give mean (1,1) and radius hypot(1,1), about 1.414,
			// measured to the first point only.
			radius=Math.hypot(mean[0]-p1[0], mean[1]-p1[1]);
		} else {
			center=new Directposition(new double[] {arc[0],arc[1]});
			radius=arc[2];
		}
		
		// Transform the datapoints to the 5-pt format.  The 5 points are the input three "circumspace" points, followed by
		// the point opposite the second one through the center, then the first point again.
		int dim=p1.length;
		double[] p4=new double[dim], p5=new double[dim];
		for(int i=0;i<dim;++i) {
			// Copying every ordinate keeps any third or higher ordinate, so p5 equals p1 in full
			// and p4 keeps p2's extra ordinates.
			p4[i]=p2[i];
			p5[i]=p1[i];
		}
		double[] c=center.ords();
		// Reflects p2 through the center in x and y: center (0,0) and p2 (0,1) give p4 (0,-1).
		p4[0]=c[0]+(c[0]-p2[0]);
		p4[1]=c[1]+(c[1]-p2[1]);

		this.datapoints=new DirectpositionArray(p1,p2,p3,p4,p5);
		
		setRsidRef(rsidRef);
		setCoordinateDimension(actualCoordinateDimension());
	}
	public CircleImpl(Directposition center, double radius, RsidRef rsidRef) {	
		// For center (10,20) and radius 5 the ring is (5,20), (10,25), (15,20), (10,15), (5,20).
		this.specifiedCenterRadius=true;
		this.center=center;
		this.radius=radius;
		// Uses the points west, north, east, south and west again, with only two ordinates, so this
		// form is 2D.
		datapoints=new DirectpositionArray(
				new double[] {center.ords()[0]-radius, center.ords()[1]},
				new double[] {center.ords()[0], center.ords()[1]+radius},
				new double[] {center.ords()[0]+radius, center.ords()[1]},
				new double[] {center.ords()[0], center.ords()[1]-radius},
				new double[] {center.ords()[0]-radius, center.ords()[1]});
		setRsidRef(rsidRef);
		setCoordinateDimension(actualCoordinateDimension());
	}
	boolean specifiedCenterRadius() { return specifiedCenterRadius; }
	@Override
	int actualCoordinateDimension() {
		return datapoints.get(0).ordsLength();
	}
	@Override 
	public boolean hasCompactDescription() {
		return true;
	}
	@Override 
	public CurveInterpolation interpolation() {
		return CurveInterpolation.CIRCULAR;
	}

	@Override
	public DirectpositionArray datapoints() {
		return datapoints;
	}
	@Override
	public int numDatapoints() {
		return 5;
	}
	@Override
	public Directposition datapoint(int datapointIndex) {
		return datapoints.get(datapointIndex);
	}
	@Override
	public Directposition firstPosition() {
		return datapoints.get(0);
	}
	@Override
	public Directposition lastPosition() {
		// Index 4 repeats the first point, so first and last positions are equal.
		return datapoints.get(4);
	}
	@Override
	public int numSegments() {
		return 1;
	}
	@Override
	public Segment segment(int segmentIndex) {
		// Only index 0 is valid, since the circle is its own single segment.
		if(segmentIndex!=0) throw new IllegalArgumentException("No such segement");
		return this;
	}
	@Override
	public List<Segment> segments() {
		return Collections.singletonList(this);
	}
	@Override
	public Directposition center() {
		return center;
	}
	@Override
	public double radius() {
		return radius;
	}
}
