/*
 * Checks that HeapSort.doSorting sorts a key vector ascending and makes the same moves in a second
 * vector. That vector is then read as indices into the input, so input[perm[i]] must give back the
 * sorted keys.
 */
package gaia.cu1.tools.numeric.sort;

import static org.junit.Assert.assertArrayEquals;

import gaia.cu1.tools.numeric.algebra.GVectorNi;

import org.junit.Test;

public class HeapSortTest {

   @Test
   public void sortsKeysAscendingAndMovesTheCompanionAlike() {
      int[] in = {5, 3, 9, 3, -1, 7, 0, 8, 2};
      GVectorNi keys = new GVectorNi(in.length);
      for (int i = 0; i < in.length; i++) {
         keys.set(i, in[i]);
      }
      GVectorNi perm = new GVectorNi(in.length, 0, 1);

      new HeapSort().doSorting(keys, perm);

      int[] sorted = new int[in.length];
      int[] viaPerm = new int[in.length];
      for (int i = 0; i < in.length; i++) {
         sorted[i] = keys.get(i);
         viaPerm[i] = in[perm.get(i)];
      }
      assertArrayEquals(new int[] {-1, 0, 2, 3, 3, 5, 7, 8, 9}, sorted);
      // The keys hold 3 twice, so this holds whichever 3 lands first.
      assertArrayEquals(sorted, viaPerm);
   }
}
