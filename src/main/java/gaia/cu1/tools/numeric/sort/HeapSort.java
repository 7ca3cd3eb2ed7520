package gaia.cu1.tools.numeric.sort;

import gaia.cu1.tools.numeric.algebra.GVectorNi;

/**
 * Heap sort of int keys into ascending order; every move of a key is made on a companion vector
 * too, so that a companion holding 0, 1, 2, ... ends as the permutation applied.
 */
public class HeapSort {

   /**
    * Sorts in place.
    * @param keys the values to sort
    * @param companion a vector of the same dimension, reordered as the keys are
    */
   public void doSorting(GVectorNi keys, GVectorNi companion) {
      int n = keys.dimensionality();
      for (int i = n / 2 - 1; i >= 0; i--) {
         siftDown(keys, companion, i, n);
      }
      for (int end = n - 1; end > 0; end--) {
         swap(keys, companion, 0, end);
         siftDown(keys, companion, 0, end);
      }
   }

   /** Moves element i down the max-heap held in the first size elements. */
   private static void siftDown(GVectorNi keys, GVectorNi companion, int i, int size) {
      while (2 * i + 1 < size) {
         int child = 2 * i + 1;
         if (child + 1 < size && keys.get(child + 1) > keys.get(child)) {
            child++;
         }
         if (keys.get(i) >= keys.get(child)) {
            return;
         }
         swap(keys, companion, i, child);
         i = child;
      }
   }

   private static void swap(GVectorNi keys, GVectorNi companion, int i, int j) {
      int k = keys.get(i);
      keys.set(i, keys.get(j));
      keys.set(j, k);
      int c = companion.get(i);
      companion.set(i, companion.get(j));
      companion.set(j, c);
   }
}
