package gaia.cu1.tools.numeric.algebra;

/**
 * A two-dimensional vector of doubles.
 */
public class GVector2d {

   private double x;

   private double y;

   public GVector2d(double x, double y) {
      this.x = x;
      this.y = y;
   }

   public double x() {
      return x;
   }

   public double y() {
      return y;
   }

   public double getX() {
      return x;
   }

   public double getY() {
      return y;
   }

   /**
    * @return the Euclidean length
    */
   public double norm() {
      return Math.hypot(x, y);
   }

   /**
    * Scales this vector to unit length.
    */
   public void normalize() {
      double n = norm();
      x /= n;
      y /= n;
   }

   /**
    * @return a new vector a - b
    */
   public static GVector2d sub(GVector2d a, GVector2d b) {
      return new GVector2d(a.x - b.x, a.y - b.y);
   }

   @Override
   public String toString() {
      return "(" + x + ", " + y + ")";
   }
}
