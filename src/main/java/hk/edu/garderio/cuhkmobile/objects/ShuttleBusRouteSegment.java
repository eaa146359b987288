/*
 * Pairs a segment ID with its position in a route; compareTo orders by position ascending, so
 * sorting gives route order, and segments with equal positions compare as 0.
 */
package hk.edu.garderio.cuhkmobile.objects;

public class ShuttleBusRouteSegment implements Comparable<ShuttleBusRouteSegment> {
	private int segmentID;
	private int order;
	
	
	public ShuttleBusRouteSegment(int segmentID,int order) {
		this.segmentID = segmentID;
		this.order = order;
	}


	public int GetSegmentID() {
		return segmentID;
	}



	public int GetOrder() {
		return order;
	}
	
	@Override
	public int compareTo(ShuttleBusRouteSegment other) {
		if (GetOrder() > other.GetOrder()) {
			return 1;
		} else if (GetOrder() < other.GetOrder()) {
			return -1;
		} else {
			return 0;
		} 
	}

}
