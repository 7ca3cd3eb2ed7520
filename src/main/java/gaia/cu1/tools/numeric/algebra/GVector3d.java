package gaia.cu1.tools.numeric.algebra;

/**
 * A three-dimensional vector of doubles. The in-place operations change this vector and return
 * it; the static ones return a new vector.
 */
public class GVector3d {

   private double x;

   private double y;

   private double z;

   /** The zero vector. */
   public GVector3d() {
   }

   public GVector3d(double x, double y, double z) {
      set(x, y, z);
   }

   /** A copy of v. */
   public GVector3d(GVector3d v) {
      set(v.x, v.y, v.z);
   }

   public double x() {
      return x;
   }

   public double y() {
      return y;
   }

   public double z() {
      return z;
   }

   /**
    * @param i 0, 1 or 2 for x, y or z
    */
   public double get(int i) {
      switch (i) {
      case 0:
         return x;
      case 1:
         return y;
      case 2:
         return z;
      default:
         throw new IndexOutOfBoundsException("Index " + i + " out of range 0..2");
      }
   }

   public GVector3d set(double x, double y, double z) {
      this.x = x;
      this.y = y;
      this.z = z;
      return this;
   }

   public double dot(GVector3d v) {
      return x * v.x + y * v.y + z * v.z;
   }

   /**
    * @return the Euclidean length
    */
   public double norm() {
      return Math.sqrt(dot(this));
   }

   /** this = this + v */
   public GVector3d add(GVector3d v) {
      return set(x + v.x, y + v.y, z + v.z);
   }

   /** this = this - v */
   public GVector3d sub(GVector3d v) {
      return set(x - v.x, y - v.y, z - v.z);
   }

   /** this = this * s */
   public GVector3d scale(double s) {
      return set(x * s, y * s, z * s);
   }

   /** this = this x v */
   public GVector3d cross(GVector3d v) {
      return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
   }

   /**
    * @return a new vector a + b
    */
   public static GVector3d add(GVector3d a, GVector3d b) {
      return new GVector3d(a.x, a.y, a.z).add(b);
   }

   /**
    * @return a new vector a - b
    */
   public static GVector3d sub(GVector3d a, GVector3d b) {
      return new GVector3d(a.x, a.y, a.z).sub(b);
   }

   /**
    * @return a new vector a x b
    */
   public static GVector3d cross(GVector3d a, GVector3d b) {
      return new GVector3d(a.x, a.y, a.z).cross(b);
   }
}
