/*
 * Exercises Image on a 3-column, 2-row grid: reads and writes outside the frame under each limit
 * strategy, bilinear and nearest sampling, windows, rebinning, statistics, flips, rotation, line
 * drawing, resampling and a FITS save and load. Each test builds its own images, so no state
 * passes between tests. The expected flat arrays show that to1DRealArray lists row 0 first, then
 * row 1.
 */
package gaia.cu1.tools.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gaia.cu1.tools.dal.file.fits.GaiaFitsHeader;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaNumericException;
import gaia.cu1.tools.numeric.algebra.GVector2d;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageTest {

   /**
    * JUnit makes a fresh folder before each test and deletes it afterwards, so the FITS files
    * never clash.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** 3 columns, 2 rows: data[y][x] = 10 * y + x. */
   private static Image grid() {
      return new Image(new double[][] { { 0, 1, 2 }, { 10, 11, 12 } });
   }

   @Test
   public void pixelsOutsideFollowTheLimitStrategy() {
      Image im = grid();
      // Coordinates go x first: (2, 1) is 10 * 1 + 2 = 12.
      assertEquals(12, im.getValueSpecial(2, 1), 0);
      try {
         // With the starting strategy, a column of -1 is not remapped and the array access fails.
         im.getValueSpecial(-1, 0);
         fail("ERROR must throw");
      } catch (ArrayIndexOutOfBoundsException expected) {
      }
      im.setLimitStrategy(Image.LimitStrategy.ZERO);
      // Under ZERO an outside read gives 0 and the add below is dropped, so the sum stays 0 + 1 +
      // 2 + 10 + 11 + 12 = 36.
      assertEquals(0, im.getValueSpecial(3, 0), 0);
      im.addValueSpecial(3, 0, 5);
      assertEquals(36, im.getSum(), 0);
      im.setLimitStrategy(Image.LimitStrategy.LOOP);
      // LOOP wraps each axis by its size: x = -1 becomes 2, and (3, -1) becomes (0, 1), value 10.
      assertEquals(2, im.getValueSpecial(-1, 0), 0);
      assertEquals(10, im.getValueSpecial(3, -1), 0);
      im.setLimitStrategy(Image.LimitStrategy.MIRROR);
      // MIRROR reflects with the edge pixel repeated: x = -1 reads column 0 and x = 3 reads column
      // 2.
      assertEquals(0, im.getValueSpecial(-1, 0), 0);
      assertEquals(2, im.getValueSpecial(3, 0), 0);
      // x = 4 reflects to 1; with two rows y = -1 gives 0, -2 gives 1 and -3 gives 1 again, so the
      // value is 11.
      assertEquals(11, im.getValueSpecial(4, -3), 0);
      // (-2, 2) reflects to (1, 1), so the 100 lands on the pixel holding 11.
      im.addValueSpecial(-2, 2, 100);
      assertEquals(111, im.getData()[1][1], 0);
   }

   @Test
   public void bilinearAndNearestInterpolate() {
      Image im = grid();
      // The centre of the top-left square averages 0, 1, 10 and 11.
      assertEquals(5.5, im.getValueBilinear(0.5, 0.5), 1e-12);
      // Along x, 1.25 gives 1.25 on row 0 and 11.25 on row 1; a quarter of the way down gives 1.25
      // + 0.25 * 10 = 3.75.
      assertEquals(3.75, im.getValueBilinear(1.25, 0.25), 1e-12);
      assertEquals(3.75, im.getValueBilinearNoCheck(1.25, 0.25), 1e-12);
      // Halves round up here, so (1.5, 0.5) picks pixel (2, 1).
      assertEquals(12, im.getValueNearest(1.5, 0.5), 0);
      Image target = new Image(3, 2);
      // The value is split by the same weights as a read, a quarter to each of the four pixels
      // around (0.5, 0.5).
      target.addValueBilinear(0.5, 0.5, 4);
      assertArrayEquals(new double[] { 1, 1, 0, 1, 1, 0 }, target.to1DRealArray(), 0);
      // whole positions on the last column and row read no pixel past the edge under ERROR
      assertEquals(12, im.getValueBilinear(2, 1), 0);
      assertEquals(12, im.getValueBilinearNoCheck(2, 1), 0);
      // At a whole position the full weight goes to that one pixel.
      target.addValueBilinear(2, 1, 3);
      assertEquals(3, target.getValueSpecial(2, 1), 0);
   }

   @Test
   public void subImageRebinAndStatistics() throws Exception {
      Image im = grid();
      // Width and height come first, then the x and y offset: columns 1 to 2 of both rows.
      assertArrayEquals(new double[] { 1, 2, 11, 12 }, im.extractSubImage(2, 2, 1, 0).to1DRealArray(), 0);
      try {
         // Columns 2 to 3 run past the last column, 2.
         im.extractSubImage(2, 2, 2, 0);
         fail("window past the edge must throw");
      } catch (RuntimeException expected) {
      }
      // bins of 2x2 over 3x2: the second column of bins holds only column 2
      assertArrayEquals(new double[] { 22, 14 }, im.rebinLow(2, 2).to1DRealArray(), 0);
      assertEquals(36, im.getSum(), 0);
      assertEquals(6, im.getMean(), 0);
      // The rms is taken about the mean of 6: deviations -6, -5, -4, 4, 5, 6, divided by the pixel
      // count.
      assertEquals(Math.sqrt((36 + 25 + 16 + 16 + 25 + 36) / 6.0), im.getRms(), 1e-12);
      // collapseX sums each column, 0 + 10, 1 + 11, 2 + 12; collapseY sums each row.
      assertArrayEquals(new double[] { 10, 12, 14 }, im.collapseX(), 0);
      assertArrayEquals(new double[] { 3, 33 }, im.collapseY(), 0);
   }

   @Test
   public void symmetriesRotationAndDrawing() throws Exception {
      Image im = grid();
      // -1 swaps the rows, 0 gives a half turn, 1 reverses each row.
      assertArrayEquals(new double[] { 10, 11, 12, 0, 1, 2 }, im.symetry(-1).to1DRealArray(), 0);
      assertArrayEquals(new double[] { 12, 11, 10, 2, 1, 0 }, im.symetry(0).to1DRealArray(), 0);
      assertArrayEquals(new double[] { 2, 1, 0, 12, 11, 10 }, im.symetry(1).to1DRealArray(), 0);
      try {
         im.symetry(2);
         fail("unknown symmetry must throw");
      } catch (GaiaNumericException expected) {
      }
      Image square = new Image(new double[][] { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 } });
      // On an odd square a half turn about the centre lands every pixel on a grid point, so
      // rotate(PI) must match symetry(0) up to rounding.
      assertArrayEquals(square.symetry(0).to1DRealArray(), square.rotate(Math.PI).to1DRealArray(), 1e-9);
      Image canvas = new Image(3, 2);
      canvas.drawLine(new GVector2d(1, 2), new GVector2d(3, 2));
      // The expected pixels put these points on row 1, columns 0 to 2, so the coordinates read as
      // one-based x, y.
      assertArrayEquals(new double[] { 0, 0, 0, 1e5, 1e5, 1e5 }, canvas.to1DRealArray(), 0);
   }

   @Test
   public void resampleKeepsTheFluxAndTheCentre() throws Exception {
      Image delta = new Image(5, 5);
      delta.getData()[2][2] = 7;
      // unit pixels: the kernel is 1 at 0 and 0 at the other integers, so the delta stays a delta
      Image same = delta.resample(0, 0, 1);
      // The output gains one pixel on each side: 5 + 2 = 7.
      assertEquals(7, same.getSizeX());
      assertEquals(7, same.getData()[3][3], 1e-12);
      assertEquals(7, same.getSum(), 1e-12);
      Image flat = new Image(10, 10);
      flat.setAllValues(1);
      Image half = flat.resample(0, 0, 2);
      // With pixels twice as large, 10 / 2 + 2 = 7, and the total of 100 is kept.
      assertEquals(7, half.getSizeX());
      assertEquals(100, half.getSum(), 1e-9);
      Image ones = new Image(5, 5);
      ones.setAllValues(1);
      // no shift: output column and row 0 map to input -1, 1 to 5 map to input 0 to 4
      double[][] block = ones.resample(0, 0, 1).getData();
      for (int y = 0; y < 7; y++) {
         for (int x = 0; x < 7; x++) {
            assertEquals(x > 0 && x < 6 && y > 0 && y < 6 ? 1 : 0, block[y][x], 1e-12);
         }
      }
      try {
         // An x offset of 20 lies past the 5-column image.
         delta.resample(20, 0, 1);
         fail("an offset past the image must throw");
      } catch (GaiaException expected) {
      }
   }

   @Test
   public void fitsRoundTripKeepsPixelsAndHeaderCards() throws Exception {
      double[][] pixels = { { 1.25, -2.5, 3 }, { 0.1, 1e10, -7 } };
      GaiaFitsHeader header = new GaiaFitsHeader();
      header.addCard("OBSERVER", "someone", "who took it");
      header.addCard("EXPTIME", 4.5, "seconds");
      for (int bitPix : new int[] { -64, -32 }) {
         File f = tmp.newFile("im" + bitPix + ".fits");
         new Image(pixels).saveToFits(f.getPath(), header, bitPix);
         Image back = new Image(f.getPath());
         assertEquals(f.getPath(), back.getFilename());
         for (int y = 0; y < 2; y++) {
            // -64 must be exact; -32 keeps about seven significant digits, so each row's tolerance
            // scales with its second value: 2.5e-6 on row 0, 1e4 on row 1.
            assertArrayEquals(pixels[y], back.getData()[y], bitPix == -64 ? 0 : 1e-6 * Math.abs(pixels[y][1]));
         }
         GaiaFitsHeader h = back.getFitsHeader();
         assertEquals("someone", h.getCard("OBSERVER").getValue());
         assertEquals(4.5, ((Number) h.getCard("EXPTIME").getValue()).doubleValue(), 0);
         // BITPIX reports the width the file was saved with, beside the cards passed in.
         assertEquals(bitPix, ((Number) h.getCard("BITPIX").getValue()).intValue());
         Image copy = back.copy();
         // A copy carries the header along.
         assertEquals("someone", copy.copyFitsHeader().getCard("OBSERVER").getValue());
      }
      try {
         new Image(new File(tmp.getRoot(), "none.fits").getPath());
         fail("a missing file must throw");
      } catch (GaiaDataAccessException expected) {
      }
   }
}
