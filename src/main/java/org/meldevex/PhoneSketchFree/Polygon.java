/*
 * Holds a closed polygon of integer points and answers area, orientation, centroid and
 * point-in-polygon queries. The constructor copies the vertices into an array one slot longer and
 * repeats the first vertex at the end, so every loop can read edge i to i+1 without wrapping. All
 * arithmetic is int, so halved areas and centroids truncate toward zero.
 */
package org.meldevex.PhoneSketchFree;

import android.graphics.Point;

public class Polygon {
	private final Point[] points;
	private final int N;

	public Polygon(Point[] points) {
		N = points.length;
		this.points = new Point[N+1];
		for(int i=0; i<N; i++)
			this.points[i] = points[i];
		this.points[N] = points[0];
	}

	public int size() { return N; }

	public int area() {
		int temp = signedArea();
		if (temp < 0)
			temp = -temp;
		return temp;
	}

	/**
	 * Uses the shoelace sum. For (0,0),(142,0),(142,80),(0,80) the terms are 0, 11360, 11360 and
	 * 0, giving 22720/2 = 11360.
	 */
	public int signedArea() {
		int sum = 0;
		for (int i = 0; i < N; i++) {
			sum =  sum + (points[i].x * points[i+1].y) - (points[i].y * points[i+1].x);
		}
		return sum / 2;
	}

	/**
	 * A positive signed area means counterclockwise when y points up; on screen, where y grows
	 * downward, the same order looks clockwise.
	 */
	public boolean isCCW() { return (signedArea() > 0);  }

	// return centroid of polygon
	public Point centroid() {
		int cx = 0, cy = 0;
		for (int i = 0; i < N; i++) {
			cx += (points[i].x + points[i+1].x) * (points[i].y*points[i+1].x - points[i].x*points[i+1].y);
			cy += (points[i].y + points[i+1].y) * (points[i].y*points[i+1].x - points[i].x*points[i+1].y);
		}
		// A polygon with zero signed area makes this divide by zero and throws
		// ArithmeticException; the negation below compensates for the reversed cross-product order
		// in the sums.
		cx /= 6 * signedArea();
		cy /= 6 * signedArea();
		return new Point(-cx, -cy);
	}

	// ray casting: odd number of edge crossings means inside
	public boolean contains(Point point) {
		boolean c = false;

		for (int i = 0; i < N; i++) {

			// The half-open bounds count a vertex lying exactly on the ray's height only once.
			final boolean crossesUp = (points[i].y <= point.y) && (point.y < points[i+1].y);
			final boolean crossesDown = (points[i+1].y <= point.y) && (point.y < points[i].y);

			// Horizontal edges can never pass the crossing test, so their true branch has no
			// effect. For the rectangle and point (150,40), only the x=142 and x=0 edges cross,
			// and 150 lies left of neither, so it is outside; (70,40) toggles once, so it is
			// inside.
			final boolean leftOfEdge = (points[i+1].y - points[i].y != 0) ? 
					(point.x < (points[i+1].x-points[i].x)*(point.y-points[i].y)/(points[i+1].y-points[i].y) + points[i].x)
					: true;

			if ( (crossesUp||crossesDown) && leftOfEdge) {
				c = !c;
			}
		}
		return c;
	}

	/**
	 * Produces the count followed by the vertices, for example "4 (0,0) (142,0) (142,80) (0,80) ".
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(N + " ");
		for (int i = 0; i < N; i++) {
			s.append("(" + points[i].x + "," + points[i].y + ") ");
		}
		return s.toString();
	}



}
