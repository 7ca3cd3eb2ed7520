/*
 * Feeds an in-memory GaiaTable to gaiaTableToSample and checks what reaches the callback. The
 * column named first ("c") becomes the x vector and the column named second ("a") becomes the y
 * vector, both in row order. The table is closed afterwards.
 */
package gaia.cu1.tools.crosspackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.numeric.algebra.GVectorNd;

import org.junit.Test;

public class DalToNumericUtilsTest {

   @Test
   public void readsTwoColumnsIntoTheInterpolatorAndClosesTheTable() throws Exception {
      final double[][] rows = { { 1, 10, 100 }, { 2, 20, 200 }, { 3, 30, 300 } };
      // An array is used so that the anonymous table can record the close call.
      final boolean[] closed = { false };
      GaiaTable table = new GaiaTable() {
         // The cursor starts before the first row, so the first next() moves to row 0.
         private int row = -1;

         public int getNumRows() {
            return rows.length;
         }

         public boolean next() {
            return ++row < rows.length;
         }

         public double getDouble(String columnName) {
            // The column name's position in "abc" picks the index, so "a" reads index 0 and "c"
            // reads index 2.
            return rows[row]["abc".indexOf(columnName)];
         }

         public void close() {
            closed[0] = true;
         }
      };
      final GVectorNd[] sample = new GVectorNd[2];
      DalToNumericUtils.gaiaTableToSample(table, "c", "a", (x, y) -> {
         sample[0] = x;
         sample[1] = y;
      });
      assertArrayEquals(new double[] { 100, 200, 300 }, sample[0].getArrayRef(), 0);
      assertArrayEquals(new double[] { 1, 2, 3 }, sample[1].getArrayRef(), 0);
      assertTrue(closed[0]);
   }
}
