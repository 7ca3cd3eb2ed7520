package gaia.cu1.tools.coreselect;

import gaia.cu1.tools.numeric.GMath;
import gaia.cu1.tools.numeric.algebra.GVector2d;

/**
 * Region functions (geometrical shapes) to be used as boolean-valued functions.
 */
public interface RegionFunc {
    /**
     * Base for the region shapes. Each shape is evaluated with evalLogic, and its children supply
     * plain numbers through evalArith in the fixed order read below.
     */
    public static class LogicBaseOperatorNode extends BaseOperatorNode {
        public LogicBaseOperatorNode() {
            isArith = false;
        }
    }

    public static class Point extends LogicBaseOperatorNode {
        Point() {
        }

        @Override
        public boolean evalLogic() {
            double x = ch[0].evalArith();
            double y = ch[1].evalArith();
            double xp = ch[2].evalArith();
            double yp = ch[3].evalArith();

            // Matches when both pairs of coordinates round to the same whole numbers. For example,
            // 2.4 and 1.6 both round to 2, but 2.5 rounds to 3 and would not match 2.4.
            return Math.round(x) == Math.round(xp) && Math.round(y) == Math.round(yp);
        }
    }

    public static class Line extends LogicBaseOperatorNode {
        Line() {
        }

        @Override
        public boolean evalLogic() {
            double x1 = ch[0].evalArith();
            double y1 = ch[1].evalArith();
            double x2 = ch[2].evalArith();
            double y2 = ch[3].evalArith();
            double xp = ch[4].evalArith();
            double yp = ch[5].evalArith();

            // For a vertical line only an exact x match counts. yp must also lie from y1 up to y2,
            // so endpoints given with y1 > y2 match no point.
            if (x1 == x2) {
                return xp == x1 && y1 <= yp && y2 >= yp;
            }
            // Otherwise the test uses the whole line through both points, not only the segment
            // between them.
            double m = (y1 - y2) / (x1 - x2);
            double b = y1 - m * x1;

            // A negative tolerance makes isClose an absolute, strict test. Through (0,0) and
            // (4,2), m=0.5 and b=0, so (2,1.3) passes because |1.3-1.0|=0.3 < 0.5.
            return Util.isClose(yp, m * xp + b, -0.5);
        }
    }

    public static class Circle extends LogicBaseOperatorNode {
        Circle() {
        }

        @Override
        public boolean evalLogic() {
            double x = ch[0].evalArith();
            double y = ch[1].evalArith();
            double radius = ch[2].evalArith();

            double rawx = ch[3].evalArith();
            double rawy = ch[4].evalArith();

            // Translate the point so that x,y is at the origin
            rawx = rawx - x;
            rawy = rawy - y;

            // Squared distances avoid a square root. The boundary counts as inside.
            return rawx * rawx + rawy * rawy <= radius * radius;
        }
    }

    public static class Annulus extends LogicBaseOperatorNode {
        Annulus() {
        }

        @Override
        public boolean evalLogic() {
            double x = ch[0].evalArith();
            double y = ch[1].evalArith();
            double radius1 = ch[2].evalArith();
            double radius2 = ch[3].evalArith();

            double rawx = ch[4].evalArith();
            double rawy = ch[5].evalArith();

            // Translate the point so that x,y is at the origin
            rawx = rawx - x;
            rawy = rawy - y;

            double dist2 = rawx * rawx + rawy * rawy;

            // Both edges count as inside. With radius1 > radius2 no point qualifies.
            return dist2 >= radius1 * radius1 && dist2 <= radius2 * radius2;
        }
    }

    /**
     * Same arguments and test as Annulus, under another name.
     */
    public static class Ring extends Annulus {

    }

    public static class Ellipse extends LogicBaseOperatorNode {
        Ellipse() {
        }

        /**
         * xHalf and yHalf are semi-axis lengths and phi is in radians. A zero semi-axis makes its
         * term infinite or NaN, so the test is then false for every point.
         */
        protected boolean isInside(double x, double y, double xHalf, double yHalf, double phi, double rawx,
                                   double rawy) {
            double rawxTmp = rawx - x;
            double rawyTmp = rawy - y;

            // Rotate -phi if phi exists
            if (phi != 0.0) {
                double sinPhi = Math.sin(phi);
                double cosPhi = Math.cos(phi);

                // The y formula needs the unrotated x after rawxTmp has been overwritten.
                double oldRawx = rawxTmp;
                rawxTmp = +oldRawx * cosPhi + rawyTmp * sinPhi;
                rawyTmp = -oldRawx * sinPhi + rawyTmp * cosPhi;
            }

            // Check if point raw_x, raw_y is inside ellipse
            return (rawxTmp * rawxTmp) / (xHalf * xHalf) + (rawyTmp * rawyTmp) / (yHalf * yHalf) <= 1.0;
        }

        @Override
        public boolean evalLogic() {
            double x = ch[0].evalArith();
            double y = ch[1].evalArith();
            double xHalf = ch[2].evalArith();
            double yHalf = ch[3].evalArith();
            // The angle argument is given in degrees.
            double phi = GMath.degToRad(ch[4].evalArith());

            double rawx = ch[5].evalArith();
            double rawy = ch[6].evalArith();

            return isInside(x, y, xHalf, yHalf, phi, rawx, rawy);
        }
    }

    public static class Elliptannulus extends Ellipse {
        Elliptannulus() {
        }

        @Override
        public boolean evalLogic() {
            // Arguments are the center, the inner half-axes, the outer half-axes, the inner and
            // outer angles in degrees, then the point. Each ellipse rotates independently.
            double x = ch[0].evalArith();
            double y = ch[1].evalArith();
            double xhalfInner = ch[2].evalArith();
            double yhalfInner = ch[3].evalArith();
            double xhalfOuter = ch[4].evalArith();
            double yhalfOuter = ch[5].evalArith();
            double rotAngInner = ch[6].evalArith();
            double rotAngOuter = ch[7].evalArith();
            double rawX = ch[8].evalArith();
            double rawY = ch[9].evalArith();

            // The inner test is inclusive. A point on the inner boundary therefore counts as
            // outside, while one on the outer boundary counts as inside.
            return isInside(x, y, xhalfOuter, yhalfOuter, GMath.degToRad(rotAngOuter), rawX, rawY) &&
                !isInside(x, y, xhalfInner, yhalfInner, GMath.degToRad(rotAngInner), rawX, rawY);
        }
    }

    public static class Elliptring extends Elliptannulus {

    }

    public static class Box extends LogicBaseOperatorNode {
        Box() {
        }

        @Override
        public boolean evalLogic() {
            double x = ch[0].evalArith();
            double y = ch[1].evalArith();
            // xHalf and yHalf are half the side lengths and the angle is in degrees. The box
            // rotates about its center, and its edges count as inside.
            double xHalf = ch[2].evalArith();
            double yHalf = ch[3].evalArith();
            double phi = GMath.degToRad(ch[4].evalArith());
            double rawx = ch[5].evalArith();
            double rawy = ch[6].evalArith();

            // Translate point to origin
            rawx = rawx - x;
            rawy = rawy - y;

            // Rotate -phi if phi exists
            if (phi != 0.0) {
                double sinPhi = Math.sin(phi);
                double cosPhi = Math.cos(phi);

                double oldRawx = rawx;
                rawx = +oldRawx * cosPhi + rawy * sinPhi;
                rawy = -oldRawx * sinPhi + rawy * cosPhi;
            }

            // Return boolean value of if x,y inside box
            return Math.abs(rawx) <= xHalf && Math.abs(rawy) <= yHalf;
        }
    }

    public static class Rectangle extends LogicBaseOperatorNode {
        Rectangle() {
        }

        @Override
        public boolean evalLogic() {
            // The rectangle rotates about (x0,y0). (x1,y1) is the opposite corner, given as if the
            // rectangle were unrotated.
            double x0 = ch[0].evalArith();
            double y0 = ch[1].evalArith();
            double x1 = ch[2].evalArith();
            double y1 = ch[3].evalArith();
            double phi = GMath.degToRad(ch[4].evalArith());
            double rawx = ch[5].evalArith();
            double rawy = ch[6].evalArith();

            // Translate the point to the origin
            rawx = rawx - x0;
            rawy = rawy - y0;

            // Rotate -phi (if phi exists)
            if (phi != 0.0) {
                double sinPhi = Math.sin(phi);
                double cosPhi = Math.cos(phi);

                double oldRawx = rawx;
                rawx = +oldRawx * cosPhi + rawy * sinPhi;
                rawy = -oldRawx * sinPhi + rawy * cosPhi;
            }

            // Shift the opposite corner because of new origin
            x1 = x1 - x0;
            // The opposite corner is only shifted, never rotated, so x1-x0 and y1-y0 are the side
            // lengths along the rotated axes; if either is negative no point is inside. For
            // example, corners (1,1) and (4,3) with no rotation contain (2,2): the shifted point
            // is (1,1) and the sides are 3 and 2.
            y1 = y1 - y0;

            // Return whether is point is inside
            return rawx >= 0.0 && rawx <= x1 && rawy >= 0.0 && rawy <= y1;
        }
    }

    public static class Diamond extends LogicBaseOperatorNode {
        Diamond() {
        }

        @Override
        public boolean evalLogic() {
            double x = ch[0].evalArith();
            double y = ch[1].evalArith();
            // In the rotated frame a point is inside when |y| <= yHalf*(1 - |x|/xHalf). With
            // xHalf=2 and yHalf=1 the bound at |x|=1 is 0.5. Beyond |x|=xHalf the bound is
            // negative, so nothing there is inside. A zero xHalf accepts every point.
            double xHalf = ch[2].evalArith();
            double yHalf = ch[3].evalArith();
            double phi = GMath.degToRad(ch[4].evalArith());
            double rawx = ch[5].evalArith();
            double rawy = ch[6].evalArith();

            // Translate point to origin
            rawx = rawx - x;
            rawy = rawy - y;

            // Rotate -phi if phi exists
            if (phi != 0.0) {
                double sinPhi = Math.sin(phi);
                double cosPhi = Math.cos(phi);

                double oldRawx = rawx;
                rawx = +oldRawx * cosPhi + rawy * sinPhi;
                rawy = -oldRawx * sinPhi + rawy * cosPhi;
            }

            // Treat like circle with infinity radius if xHalf is zero
            if (xHalf == 0.0)
                return true;

            // Is point within boundaries of diamond?
            return Math.abs(rawy) <= -yHalf / xHalf * Math.abs(rawx) + yHalf;
        }
    }

    public static class Rhombus extends Diamond {
    }

    public static class Sector extends LogicBaseOperatorNode {
        Sector() {
        }

        /**
         * Normalize an angle to the IEEE IEEEremainder convention (where
         * -180<phi<=180) and convert to radians.
         *
         * @param ang Angle in degrees.
         *
         * @return A normalized angle in radians.
         */
        private double normAng(double ang) {
            // Math.IEEEremainder rounds the quotient to the nearest integer, so 270 becomes -90
            // and 190 becomes -170.
            double norm = Math.IEEEremainder(ang, 360.0);
            if (norm > 180.0)
                norm -= 360.0;
            else if (norm < -180.0)
                norm += 360.0;

            return GMath.degToRad(norm);
        }

        @Override
        public boolean evalLogic() {
            double x = ch[0].evalArith();
            double y = ch[1].evalArith();
            double phi1 = normAng(ch[2].evalArith());
            double phi2 = normAng(ch[3].evalArith());
            double rawx = ch[4].evalArith();
            double rawy = ch[5].evalArith();

            // Translate origin
            rawx = rawx - x;
            rawy = rawy - y;

            // The apex belongs to every sector. Without this check atan2(0,0) would give 0 and the
            // result would depend on the angles.
            if (rawx == 0.0 && rawy == 0.0) {
                return true;
            }

            // Find the angle (atan2 is in the range -pi < phi <= pi)
            double phi = Math.atan2(rawy, rawx);

            // Both bounds are inclusive. With phi1=-45 and phi2=45 degrees, (1,1) is accepted
            // because its angle is exactly 45 degrees.
            if (phi1 <= phi2) {
                // In the case phi1 <= phi2, only check if phi1 <= phi <= phi2
                return phi1 <= phi && phi2 >= phi;
            } else {
                // In the case phi1 > phi2 the sector wraps across +/-pi:
                // an angle is inside when it is >= phi1 or <= phi2, whatever its sign
                return phi >= phi1 || phi <= phi2;
            }
        }
    }

    public static class Pie extends Sector {

    }

    public static class Polygon extends LogicBaseOperatorNode {
        /**
         * vertices holds N+1 used entries, with vertices[N] repeating vertices[0]. Edge loops can
         * therefore read vertices[i + 1] without wrapping.
         */
        private int N = 0; // number of vertices in the polygon.
        private GVector2d[] vertices = new GVector2d[4];

        /**
         * Reset the polygon.
         */
        public void reset() {
            N = 0;
            vertices = new GVector2d[4];
        }

        /**
         * Resize the vertices list.
         */
        private void resize() {
            // Copies N+1 entries, including the closing repeat. For example, a full array of
            // length 4 with N=3 grows to length 7.
            GVector2d[] temp = new GVector2d[2 * N + 1];
            for (int i = 0; i <= N; i++)
                temp[i] = vertices[i];
            vertices = temp;
        }

        /**
         * Get the number of vertices in the polygon.
         *
         * @return The number of vertices.
         */
        public int size() {
            return N;
        }

        /**
         * Add another point to the polygon.
         *
         * @param p A point to be added.
         */
        public void add(GVector2d p) {
            // Grows before the array lacks room for both the new vertex and the closing repeat.
            if (N >= vertices.length - 1)
                resize();
            vertices[N++] = p;
            vertices[N] = vertices[0]; // add on last vertex
        }

        /**
         * Compute the perimeter of the polygon.
         *
         * @return The perimeter of the polygon.
         */
        public double perimeter() {
            // An empty polygon has perimeter 0, and a null vertex makes the perimeter infinite.
            double sum = 0.0;
            for (int i = 0; i < N; i++)
                sum += distanceTo(vertices[i], vertices[i + 1]);
            return sum;
        }

        /**
         * Get the distance between two points.
         *
         * @param that1 GVector2d point 1.
         * @param that2 GVector2d point 2.
         * @return Distance between points 1 and 2.
         */
        private double distanceTo(GVector2d that1, GVector2d that2) {
            if (that1 == null || that2 == null) {
                return Double.POSITIVE_INFINITY;
            }
            double dx = that1.getX() - that2.getX();
            double dy = that1.getY() - that2.getY();
            return Math.hypot(dx, dy);
        }

        /**
         * Compute the area of the polygon.
         *
         * @return The area of the polygon.
         */
        public double area() {
            // Shoelace formula. The result is signed and positive for counterclockwise order:
            // (0,0),(1,0),(1,1),(0,1) sums to 2, giving 1.0.
            double sum = 0;
            for (int i = 0; i < N; i++) {
                sum = sum 
                        + vertices[i].getX() * vertices[i + 1].getY() 
                        - vertices[i].getY() * vertices[i + 1].getX();
            }
            return 0.5 * sum;
        }

        /**
         * Does the polygon contain the point p? Uses the crossing number
         * (even-odd) rule.
         * @param p The point you want to check.
         * @return Does the polygon contain the point p?
         */
        public boolean contains2(GVector2d p) {
            int crossings = 0;
            for (int i = 0; i < N; i++) {
                int j = i + 1;
                // The test is half-open in y: an edge counts only when p is at or above one end
                // and strictly below the other. A shared vertex is therefore counted once and
                // horizontal edges never count, so the division below never divides by zero.
                boolean cond1 = (vertices[i].getY() <= p.getY()) && (p.getY() < vertices[j].getY());
                boolean cond2 = (vertices[j].getY() <= p.getY()) && (p.getY() < vertices[i].getY());
    
                // A crossing is counted when p lies strictly left of where the edge passes p's
                // height.
                if ((cond1 || cond2) && 
                        (p.getX() < (vertices[j].getX() - vertices[i].getX()) 
                                * (p.getY() - vertices[i].getY()) 
                                / (vertices[j].getY() - vertices[i].getY()) 
                            + vertices[i].getX()))
                    crossings++;
            }
            return (crossings % 2 == 1);
        }

        /**
         * Does the polygon contain the point p?
         * Uses the winding number of the polygon around the point. The
         * points supplied in the polygon and the test point must not be
         * null.
         *
         * @param p The point you want to check.
         * @return true only if the winding number around p is not zero.
         */
        public boolean contains(GVector2d p) {
            // Nonzero winding rule: areas covered twice by a self-crossing polygon count as
            // inside, where contains2 may call them outside.
            int winding = 0;

            for (int i = 0; i < N; i++) {
                // Check for wind direction of point t and line segment change.
                int ccw = ccw(vertices[i], vertices[i + 1], p);

                // An upward edge with p strictly left adds one, and a downward edge with p
                // strictly right subtracts one. A point exactly on an edge line (ccw 0) adds
                // nothing.
                if (vertices[i + 1].getY() > p.getY() && 
                        p.getY() >= vertices[i].getY() && 
                        ccw == 1)
                    winding++;
                if (vertices[i + 1].getY() <= p.getY() && 
                        p.getY() < vertices[i].getY() && 
                        ccw == -1)
                    winding--;
            }

            // Return yes only if something enclosed.
            return winding != 0;
        }

        /**
         * Calculates counter clock wise ordering of three points.
         *
         * @return 1 if counter clockwise, -1 if clockwise, 0 if collinear.
         */
        private int ccw(GVector2d from, GVector2d to, GVector2d point) {
            // Twice the signed triangle area. For example, from (0,0) to (1,0) with point (0,1) it
            // gives +1, which is counterclockwise.
            double area2 = (to.getX() - from.getX()) 
                    * (point.getY() - from.getY()) - (point.getX() - from.getX())
                    * (to.getY() - from.getY());

            if (area2 < 0) // if area negative then orientation is clockwise
                return -1;
            else if (area2 > 0)
                return 1;
            else
                return 0;
        }

        /**
         * Returns a representation of the vertices, with the first vertex
         * repeated at the end.
         *
         * @return The vertices of the polygon.
         */
        @Override
        public String toString() // string represt. of the vertices
        {
            if (N == 0) return "[ ]";
            StringBuilder s = new StringBuilder();
            s.append("[ ");
            for (int i = 0; i <= N; i++) {
                s.append(vertices[i]);
                s.append(' ');
            }
            s.append(']');
            return s.toString();
        }

        @Override
        public boolean evalLogic() {
            // The polygon is built fresh on every call, so vertices added to this node through add
            // play no part here.
            Polygon poly = new Polygon();

            // Needs at least three vertices plus the test point, each an x,y pair, hence at least
            // eight arguments and an even count. Ten arguments give four vertices, with the test
            // point in ch[8] and ch[9].
            if (ch.length < 8) {
                throw new IllegalArgumentException("The minimum number of arguments (8) is not valid : "
                    + ch.length);
            }
            if ((ch.length & 1) == 1) {
                throw new IllegalArgumentException("The number of arguments is not even : " + ch.length);
            }

            for (int i = 0; i < ch.length - 2; i += 2) {
                GVector2d vertice = new GVector2d(ch[i].evalArith(), ch[i + 1].evalArith());
                poly.add(vertice);
            }
            GVector2d pointTest = null;
            // Runs exactly once, for the last pair.
            for (int i = ch.length - 2; i < ch.length; i += 2) {
                pointTest = new GVector2d(ch[i].evalArith(), ch[i + 1].evalArith());
            }
            return poly.contains(pointTest);
        }
    }

}
