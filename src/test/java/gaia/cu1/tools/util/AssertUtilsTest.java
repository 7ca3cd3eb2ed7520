/*
 * Checks AssertUtils: assertMessageContains passes when an exception's message contains a
 * fragment, and assertFileExists passes when the file exists. Otherwise each throws
 * AssertionError, with the exact messages checked here.
 */
package gaia.cu1.tools.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class AssertUtilsTest {

   @Test
   public void passesWhenMessageContainsFragmentAndFileExists() {
      // A substring is enough: value 4 is found inside bad value 42.
      AssertUtils.assertMessageContains(new IllegalStateException("bad value 42"), "value 4");
      AssertUtils.assertFileExists(new File("."));
   }

   @Test
   public void failsOnMissingFragmentWithTheAssertMessage() {
      assertFailure("Check expected to contain 'x' but was: abc",
            () -> AssertUtils.assertMessageContains("Check", new Exception("abc"), "x"));
   }

   @Test
   public void failsOnNullExceptionNullMessageAndMissingFile() {
      assertFailure("Exception is null", () -> AssertUtils.assertMessageContains(null, "x"));
      assertFailure("Message is null", () -> AssertUtils.assertMessageContains(new Exception(), "x"));
      assertFailure("file is null", () -> AssertUtils.assertFileExists(null));
      File missing = new File("no-such-file-here");
      // The message carries the absolute path of the missing file.
      assertFailure("expected to exist: " + missing.getAbsolutePath(), () -> AssertUtils.assertFileExists(missing));
   }

   /**
    * fail sits after the try, so its own AssertionError is not caught and compared as if the
    * assertion had thrown it.
    */
   private static void assertFailure(String expectedMessage, Runnable assertion) {
      try {
         assertion.run();
      } catch (AssertionError e) {
         assertEquals(expectedMessage, e.getMessage());
         return;
      }
      fail("no AssertionError");
   }
}
