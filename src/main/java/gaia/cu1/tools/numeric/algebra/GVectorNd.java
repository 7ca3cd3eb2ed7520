package gaia.cu1.tools.numeric.algebra;

/**
 * A vector of doubles of any dimension.
 */
public class GVectorNd {

   private final double[] values;

   /**
    * @param n the dimension; all elements are zero
    */
   public GVectorNd(int n) {
      values = new double[n];
   }

   public void set(int i, double value) {
      values[i] = value;
   }

   public double get(int i) {
      return values[i];
   }

   /**
    * @return the array that holds the elements (not a copy)
    */
   public double[] getArrayRef() {
      return values;
   }
}
