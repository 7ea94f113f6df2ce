/*
 * Checks Polygon on one 10 by 10 square listed clockwise and anticlockwise: containment, the sign
 * of the signed area and a centroid that doesn't depend on winding.
 */
package org.meldevex.PhoneSketchFree;

import static org.junit.Assert.*;

import android.graphics.Point;
import org.junit.Test;

public class PolygonTest {

	private static final Polygon CW = new Polygon(new Point[] {
			new Point(0, 0), new Point(0, 10), new Point(10, 10), new Point(10, 0)});
	private static final Polygon CCW = new Polygon(new Point[] {
			new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(0, 10)});

	@Test
	public void containsPointsInsideOnly() {
		assertTrue(CW.contains(new Point(5, 5)));
		assertFalse(CW.contains(new Point(15, 5)));
	}

	@Test
	public void windingGivesSignOfArea() {
		// For the CW order the shoelace sum is -200, half of which is the expected -100; reversing
		// the order flips the sign.
		assertEquals(-100, CW.signedArea());
		assertFalse(CW.isCCW());
		assertEquals(100, CCW.signedArea());
		assertTrue(CCW.isCCW());
	}

	@Test
	public void centroidForBothWindings() {
		assertEquals(new Point(5, 5), CW.centroid());
		assertEquals(new Point(5, 5), CCW.centroid());
	}
}
