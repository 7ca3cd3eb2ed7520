/*
 * Checks that each widening reads the sign bit as a value bit, so an all-ones byte, short or int
 * becomes 255, 65535 or 4294967295, while 7 passes unchanged.
 */
package gaia.cu1.tools.util.bit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitUtilTest {

   @Test
   public void widensNegativeValuesAsUnsigned() {
      assertEquals(255, BitUtil.unsignedByteToShort((byte) -1));
      assertEquals(128, BitUtil.unsignedByteToInt((byte) -128));
      assertEquals(65535, BitUtil.unsignedShortToInt((short) -1));
      assertEquals(4294967295L, BitUtil.unsignedIntToLong(-1));
      assertEquals(7, BitUtil.unsignedIntToLong(7));
   }
}
