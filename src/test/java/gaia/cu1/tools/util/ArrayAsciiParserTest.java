/*
 * Checks ArrayAsciiParser, which writes 2-D and 3-D primitive arrays as text, with separate
 * delimiters for elements, rows and blocks, and parses that text back. The tests cover round trips
 * for each primitive type, the exact text written, and failures on malformed text.
 */
package gaia.cu1.tools.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import gaia.cu1.tools.exception.GaiaDataAccessException;

import org.junit.Test;

public class ArrayAsciiParserTest {

   /**
    * Writes with ',' between elements, ';' between rows and '|' between blocks, parses back with
    * the same delimiters, and compares row by row, using the text as the failure message.
    */
   private static void roundTrip(Object arr, Class<?> c, int dim) throws GaiaDataAccessException {
      String s = ArrayAsciiParser.toString(arr, ",", ";", "|");
      Object back = ArrayAsciiParser.parseMultiDimArray(s, c, dim, ",", ";", "|");
      assertArrayEquals(s, (Object[]) arr, (Object[]) back);
   }

   @Test
   public void twoAndThreeDimArraysRoundTripForEveryElementType() throws Exception {
      // each 2-D array starts a row with a negative value, each 3-D array starts a block with one
      roundTrip(new short[][] { { 1, 2 }, { -3 } }, short.class, 2);
      roundTrip(new int[][] { { -1, 2 }, { 3 } }, int.class, 2);
      // 1L << 40 lies beyond int range, so long values must not pass through int.
      roundTrip(new long[][] { { 1L << 40 }, { -5, 6 } }, long.class, 2);
      // These are the byte extremes, -128 and 127.
      roundTrip(new byte[][] { { -128, 127 }, { 0 } }, byte.class, 2);
      roundTrip(new double[][] { { -1.5, 2e-3 }, { 3 } }, double.class, 2);
      roundTrip(new float[][] { { 1.25f }, { -0.5f, 7 } }, float.class, 2);
      roundTrip(new boolean[][] { { true, false }, { false } }, boolean.class, 2);
      roundTrip(new char[][] { { 'a', 'b' }, { 'c' } }, char.class, 2);
      roundTrip(new short[][][] { { { 1, 2 }, { 3 } }, { { -4 } } }, short.class, 3);
      roundTrip(new int[][][] { { { 1, -2 }, { -3 } }, { { -4, 5 } } }, int.class, 3);
      roundTrip(new long[][][] { { { -1 } }, { { 2 }, { 3 } } }, long.class, 3);
      roundTrip(new byte[][][] { { { 1 } }, { { -2 }, { 3 } } }, byte.class, 3);
      roundTrip(new double[][][] { { { 0.5 } }, { { -2.25, 1 } } }, double.class, 3);
      roundTrip(new float[][][] { { { -0.5f } }, { { 2 } } }, float.class, 3);
      roundTrip(new boolean[][][] { { { true } }, { { false, true } } }, boolean.class, 3);
      roundTrip(new char[][][] { { { 'x' }, { 'y' } }, { { 'z' } } }, char.class, 3);
   }

   @Test
   public void writesWithTheDelimitersAndReadsNegativeRowStarts() throws Exception {
      // Trace: block {{1,2},{3}} gives 1,2;3 and block {{4}} gives 4, joined by | into 1,2;3|4,
      // with no separator after the last element, row or block.
      assertEquals("1,2;3|4", ArrayAsciiParser.toString(new int[][][] { { { 1, 2 }, { 3 } }, { { 4 } } }, ",", ";", "|"));
      int[][] parsed = (int[][]) ArrayAsciiParser.parseMultiDimArray("-1,2;3", int.class, 2, ",", ";", "|");
      // The leading minus sign of -1 stays part of the number.
      assertArrayEquals(new int[][] { { -1, 2 }, { 3 } }, parsed);
      // one-dimensional arrays and other dimensions are not handled
      assertEquals("", ArrayAsciiParser.toString(new int[] { 1 }, ",", ";", "|"));
      assertEquals("null", ArrayAsciiParser.toString(null, ",", ";", "|"));
      // Dimension 1 parses to null rather than throwing.
      assertNull(ArrayAsciiParser.parseMultiDimArray("1", int.class, 1, ",", ";", "|"));
   }

   @Test
   public void malformedTextThrows() {
      try {
         // x is not an int, so parsing throws GaiaDataAccessException.
         ArrayAsciiParser.parseMultiDimArray("1,x;3", int.class, 2, ",", ";", "|");
         fail("a non-number must fail");
      } catch (GaiaDataAccessException expected) {
      }
      try {
         // 4.5 in the second block cannot be an int either.
         ArrayAsciiParser.parseMultiDimArray("1,2;3|4.5", int.class, 3, ",", ";", "|");
         fail("a fraction in an int array must fail");
      } catch (GaiaDataAccessException expected) {
      }
   }
}
