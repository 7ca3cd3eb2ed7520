package gaia.cu1.tools.numeric.algebra;

/**
 * A vector of ints of any dimension.
 */
public class GVectorNi {

   private final int[] values;

   /**
    * @param n the dimension; all elements are zero
    */
   public GVectorNi(int n) {
      values = new int[n];
   }

   /**
    * @param n the dimension
    * @param start the first element
    * @param step the difference between an element and the one before it
    */
   public GVectorNi(int n, int start, int step) {
      this(n);
      for (int i = 0; i < n; i++) {
         values[i] = start + i * step;
      }
   }

   public void set(int i, int value) {
      values[i] = value;
   }

   public int get(int i) {
      return values[i];
   }

   /**
    * @return the number of elements
    */
   public int dimensionality() {
      return values.length;
   }
}
