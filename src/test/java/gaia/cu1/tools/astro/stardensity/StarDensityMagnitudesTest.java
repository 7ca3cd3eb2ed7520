/*
 * Tests StarDensityMagnitudes on a one-row FITS binary table whose MAGGRID cell holds the lower
 * bounds of equal-width magnitude bins. The tests check the grid it derives: bin count, bin size,
 * extremes, upper bounds and bin lookup. They also check that a grid with a single bound is
 * refused.
 */
package gaia.cu1.tools.astro.stardensity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gaia.cu1.tools.exception.GaiaInvalidDataException;

import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;

import org.junit.Test;

public class StarDensityMagnitudesTest {

   private static BinaryTableHDU magGrid(float... lowerBounds) throws Exception {
      BinaryTable table = new BinaryTable();
      // A two-dimensional array makes one row whose single cell is the whole bound array.
      table.addColumn(new float[][] { lowerBounds });
      BinaryTableHDU hdu = BinaryTableHDU.wrap(table);
      hdu.setColumnName(0, "MAGGRID", null);
      return hdu;
   }

   @Test
   public void readsTheBinGridFromTheTable() throws Exception {
      StarDensityMagnitudes m = new StarDensityMagnitudes(magGrid(4.0f, 4.5f, 5.0f, 5.5f));
      assertEquals(4, m.getNumberOfBins());
      // 4.5 − 4.0 gives the bin size 0.5; the maximum 6.0 is the last lower bound 5.5 plus 0.5.
      assertEquals(0.5f, m.getBinSize(), 0);
      assertEquals(4.0f, m.getMinimum(), 0);
      assertEquals(6.0f, m.getMaximum(), 0);
      assertEquals(5.0f, m.getLowerBound(2), 0);
      assertArrayEquals(new float[] { 4.5f, 5.0f, 5.5f, 6.0f }, m.getUpperBounds(), 0);
      // the upper boundary of a bin gives that bin
      assertEquals(0, m.getMagBinIdx(4.5));
      // 6.0 is the upper bound of bin 3, so it maps to that bin and not to a fifth bin.
      assertEquals(3, m.getMagBinIdx(6.0));
      // Stops at 5.5, leaving out the grid's last upper bound 6.0.
      assertArrayEquals(new float[] { 4.5f, 5.0f, 5.5f }, m.getUpperBoundsUpTo(5.5f), 0);
      // ends past the grid are extrapolated with the bin size
      assertArrayEquals(new float[] { 4.5f, 5.0f, 5.5f, 6.0f, 6.5f }, m.getUpperBoundsUpTo(6.6f), 0);
   }

   @Test
   public void needsAtLeastTwoBins() throws Exception {
      try {
         // One bound leaves no pair to subtract for a bin size.
         new StarDensityMagnitudes(magGrid(4.0f));
         fail("one bound gives no bin size");
      } catch (GaiaInvalidDataException expected) {
      }
   }
}
