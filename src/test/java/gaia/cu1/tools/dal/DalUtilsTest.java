/*
 * Tests the string helpers of DalUtils: removal of quoted sections, case-sensitive and
 * case-insensitive search, trimming, upper-casing in place and detection of null entries. Null
 * input passes through as null or false.
 */
package gaia.cu1.tools.dal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DalUtilsTest {

   @Test
   public void stripsSingleAndDoubleQuotedSections() {
      // A double quote inside single quotes does not end the section, and the spaces on both sides
      // of the section stay, leaving two.
      assertEquals("a  d", DalUtils.stripQuotedSections("a 'b\"c' d"));
      // An apostrophe inside double quotes does not open a section of its own.
      assertEquals("x = ", DalUtils.stripQuotedSections("x = \"it's\""));
      // An unclosed quote removes everything to the end of the string.
      assertEquals("open ", DalUtils.stripQuotedSections("open 'never closed"));
      assertNull(DalUtils.stripQuotedSections(null));
   }

   @Test
   public void searchesWithAndWithoutCase() {
      String[] names = { "Alpha", "beta" };
      // The third argument set to true makes the search case-sensitive.
      assertTrue(DalUtils.containsString("alpha", names, false));
      assertFalse(DalUtils.containsString("alpha", names, true));
      assertTrue(DalUtils.containsString("beta", names, true));
      assertFalse(DalUtils.containsString("beta", null, true));
   }

   @Test
   public void keepsNullEntriesWhenTrimmingAndUpperCasing() {
      // Tabs are trimmed as well as spaces, and null entries keep their place.
      assertArrayEquals(new String[] { "a", null, "b c" }, DalUtils.trimStrings(new String[] { " a ", null, "b c\t" }));
      assertNull(DalUtils.trimStrings(null));

      List<String> list = new ArrayList<>(Arrays.asList("ab", null));
      // The list is changed in place, and null entries are skipped.
      DalUtils.toUpperCase(list);
      assertEquals(Arrays.asList("AB", null), list);

      assertTrue(DalUtils.hasNullEntries(list));
      assertFalse(DalUtils.hasNullEntries(Arrays.asList("x")));
      assertFalse(DalUtils.hasNullEntries(null));
   }
}
