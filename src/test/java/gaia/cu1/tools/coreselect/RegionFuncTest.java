/*
 * Checks the region predicates of the expression language by building each region node by name,
 * attaching numeric literals as its arguments and evaluating it as a truth value. In every call
 * the region's own parameters come first and the tested point's x and y come last. The polygon
 * test also drives RegionFunc.Polygon directly, for its size, area and perimeter and for its two
 * containment tests.
 */
package gaia.cu1.tools.coreselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gaia.cu1.tools.numeric.algebra.GVector2d;

public class RegionFuncTest {

    /** Builds the named region with constant arguments and evaluates it. */
    private static boolean in(String region, double... args) {
        OpNode node = Util.getObject("gaia.cu1.tools.coreselect.RegionFunc$", region);
        for (double a : args) {
            node.addChild(new NumericLiteral(a));
        }
        return node.evalLogic();
    }

    @Test
    public void pointAndLine() {
        // The first four numbers here are two points, not a region and a point, so the pairs (2.4,
        // 1.6) and (2, 2) are compared with each other.
        assertTrue(in("point", 2.4, 1.6, 2, 2));
        assertFalse(in("point", 2.4, 1, 2.5, 1));
        // On the segment from (0, 0) to (4, 2) the point at x = 2 is (2, 1), so 1.3 must lie
        // within the accepted distance and 1.6 outside it.
        assertTrue(in("line", 0, 0, 4, 2, 2, 1.3));
        assertFalse(in("line", 0, 0, 4, 2, 2, 1.6));
        assertTrue(in("line", 1, 0, 1, 2, 1, 1));
        assertFalse(in("line", 1, 0, 1, 2, 1.1, 1));
    }

    @Test
    public void circlesAndRings() {
        // The centre is (1, 1) and the radius 5. The point (4, 5) is exactly sqrt(9 + 16) = 5
        // away, so a point on the boundary counts as inside. The point (5, 5) is sqrt(32), about
        // 5.66, away.
        assertTrue(in("circle", 1, 1, 5, 4, 5));
        assertFalse(in("circle", 1, 1, 5, 5, 5));
        // The radii are 1 and 2: 1.5 lies between them, 0.5 lies in the hole, and (0, -2) lies on
        // the outer edge, which is included.
        assertTrue(in("annulus", 0, 0, 1, 2, 1.5, 0));
        assertFalse(in("ring", 0, 0, 1, 2, 0.5, 0));
        assertTrue(in("ring", 0, 0, 1, 2, 0, -2));
    }

    @Test
    public void ellipsesRotateByDegrees() {
        // The semi-axes are 2 along x and 1 along y. Turning the ellipse by 90 swaps them, so (0,
        // 1.9) is then inside and (1.9, 0) is outside. This shows the angle is read in degrees.
        assertTrue(in("ellipse", 0, 0, 2, 1, 0, 1.9, 0));
        assertFalse(in("ellipse", 0, 0, 2, 1, 0, 0, 1.1));
        assertTrue(in("ellipse", 0, 0, 2, 1, 90, 0, 1.9));
        assertFalse(in("ellipse", 0, 0, 2, 1, 90, 1.9, 0));
        // inner 1x1, outer 3x1.5 turned by 90 degrees
        assertTrue(in("elliptannulus", 0, 0, 1, 1, 3, 1.5, 0, 90, 0, 2.5));
        assertFalse(in("elliptring", 0, 0, 1, 1, 3, 1.5, 0, 90, 2.5, 0));
        assertFalse(in("elliptring", 0, 0, 1, 1, 3, 1.5, 0, 90, 0, 0.5));
    }

    @Test
    public void boxesRectanglesAndDiamonds() {
        // The asserts fit sizes 2 and 1 acting as half-extents about (1, 1): x spans -1 to 3 and y
        // spans 0 to 2, and turning by 90 swaps the two spans.
        assertTrue(in("box", 1, 1, 2, 1, 0, 2.5, 1.5));
        assertTrue(in("box", 1, 1, 2, 1, 90, 1.5, 2.5));
        assertFalse(in("box", 1, 1, 2, 1, 90, 2.5, 1.5));
        // The first four numbers act as opposite corners here, (1, 1) and (4, 3), so x = 0 is left
        // of the rectangle.
        assertTrue(in("rectangle", 1, 1, 4, 3, 0, 2, 2));
        assertFalse(in("rectangle", 1, 1, 4, 3, 0, 0, 2));
        // Turned by 90 degrees about the first corner, the corner (2, 1) moves to (-1, 2), so the
        // rectangle covers x from -1 to 0 and y from 0 to 2.
        assertTrue(in("rectangle", 0, 0, 2, 1, 90, -0.5, 1.5));
        assertFalse(in("rectangle", 0, 0, 2, 1, 90, 1.5, 0.5));
        // The half-diagonals are 2 and 1. At (1, 0.4) the sum 1/2 + 0.4/1 is 0.9, which is inside;
        // at (1, 0.6) it is 1.1, which is outside.
        assertTrue(in("diamond", 0, 0, 2, 1, 0, 1, 0.4));
        assertFalse(in("diamond", 0, 0, 2, 1, 0, 1, 0.6));
        assertTrue(in("rhombus", 0, 0, 2, 1, 90, 0.4, 1));
        assertTrue(in("rhombus", 0, 0, 0, 1, 0, 50, 50));
    }

    @Test
    public void sectorsIncludingWrapAndApex() {
        // The angles are in degrees about the apex. The point (1, 1) lies on the 45 degree edge,
        // which counts as inside, while (-1, 0) at 180 degrees is outside.
        assertTrue(in("sector", 0, 0, -45, 45, 1, 1));
        assertFalse(in("sector", 0, 0, -45, 45, -1, 0));
        // A start of 135 and an end of -135 cover the arc through 180 degrees, so (-1, 0.1) is
        // inside and (1, 0) at 0 degrees is outside.
        assertTrue(in("pie", 0, 0, 135, -135, -1, 0.1));
        assertFalse(in("pie", 0, 0, 135, -135, 1, 0));
        // The point (0.5, -1) is at about 297 degrees, which lies on the arc from 270 to 360.
        assertTrue(in("pie", 0, 0, 270, 0, 0.5, -1));
        // The apex itself counts as inside, whatever the angles.
        assertTrue(in("pie", 2, 2, 10, 20, 2, 2));
        // wrapped sectors whose end angle is positive or whose start angle is negative
        assertTrue(in("sector", 0, 0, 90, 45, 1, 0.1));
        // Going from -10 round the full turn to -20 covers the point at about -5.7 degrees but
        // leaves out the point at about -14 degrees.
        assertTrue(in("sector", 0, 0, -10, -20, 1, -0.1));
        assertFalse(in("sector", 0, 0, -10, -20, 1, -0.25));
    }

    @Test
    public void polygonContainsAreaAndPerimeter() {
        // The numbers are read as pairs: four square corners, then the tested point (1, 1).
        assertTrue(in("polygon", 0, 0, 2, 0, 2, 2, 0, 2, 1, 1));
        assertFalse(in("polygon", 0, 0, 2, 0, 2, 2, 0, 2, 3, 1));

        RegionFunc.Polygon square = new RegionFunc.Polygon();
        square.add(new GVector2d(0, 0));
        square.add(new GVector2d(1, 0));
        square.add(new GVector2d(1, 1));
        square.add(new GVector2d(0, 1));
        assertEquals(4, square.size());
        assertEquals(1.0, square.area(), 1e-12);
        assertEquals(4.0, square.perimeter(), 1e-12);
        assertTrue(square.contains2(new GVector2d(0.5, 0.5)));
        assertFalse(square.contains2(new GVector2d(1.5, 0.5)));

        // a pentagram: its centre is wound twice, so inside by winding but outside by crossings
        RegionFunc.Polygon star = new RegionFunc.Polygon();
        for (int k = 0; k < 5; k++) {
            // Each step turns by 144 degrees, two fifths of a turn, so the outline of five
            // vertices circles the centre twice.
            double a = Math.toRadians(90 + 144 * k);
            star.add(new GVector2d(Math.cos(a), Math.sin(a)));
        }
        GVector2d centre = new GVector2d(0, 0);
        assertTrue(star.contains(centre));
        assertFalse(star.contains2(centre));
    }

    @Test(expected = IllegalArgumentException.class)
    public void polygonNeedsAnEvenNumberOfArguments() {
        // Nine numbers cannot be split into x, y pairs, so building or evaluating the polygon is
        // expected to throw IllegalArgumentException.
        in("polygon", 0, 0, 2, 0, 2, 2, 0, 2, 1);
    }
}
