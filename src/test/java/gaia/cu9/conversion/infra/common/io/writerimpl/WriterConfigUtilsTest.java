/*
 * Checks how WriterConfigUtils reads typed settings from an options map: objects from an instance,
 * a Class or a class name, maps from a map or JSON, booleans and numbers with defaults, paths,
 * strings and string lists. Absent keys give null or the default. A value of a type the getter
 * cannot use fails with a RuntimeException, except in getMap, which gives null, and getBoolean and
 * getInteger, which give the default.
 */
package gaia.cu9.conversion.infra.common.io.writerimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WriterConfigUtilsTest {

   /**
    * Takes alternating keys and values; an odd count runs past the end on the last key.
    */
   private static Map<String, Object> options(Object... keysAndValues) {
      Map<String, Object> map = new HashMap<>();
      for (int i = 0; i < keysAndValues.length; i += 2) {
         map.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
      return map;
   }

   @Test
   public void objectFromInstanceClassOrClassName() {
      StringBuilder instance = new StringBuilder("x");
      // An instance of the wanted type comes back as the same object.
      assertSame(instance, WriterConfigUtils.getObject(CharSequence.class, "o", options("o", instance)));
      // A Class or a class name yields a new instance of that class.
      assertTrue(WriterConfigUtils.getObject(List.class, "o", options("o", java.util.ArrayList.class)) instanceof java.util.ArrayList);
      assertTrue(WriterConfigUtils.getObject(Map.class, "o", options("o", "java.util.TreeMap")) instanceof java.util.TreeMap);
      assertNull(WriterConfigUtils.getObject(Map.class, "absent", options()));
   }

   @Test(expected = RuntimeException.class)
   public void objectFromUnknownClassNameFails() {
      WriterConfigUtils.getObject(Map.class, "o", options("o", "no.such.Clazz"));
   }

   @Test(expected = RuntimeException.class)
   public void objectOfUnsupportedTypeFails() {
      WriterConfigUtils.getObject(Map.class, "o", options("o", 3));
   }

   @Test
   public void mapFromMapOrJson() {
      // JSON values become strings, 1 turning into "1", while a JSON null stays a null value under
      // its key.
      Map<String, String> fromJson = WriterConfigUtils.getMap("m", options("m", "{\"a\":1,\"b\":null}"));
      Map<String, String> expected = new LinkedHashMap<>();
      expected.put("a", "1");
      expected.put("b", null);
      // Map equality ignores order, so a LinkedHashMap on one side is enough.
      assertEquals(expected, fromJson);
      assertEquals(expected, WriterConfigUtils.getMap("m", options("m", expected)));
      assertNull(WriterConfigUtils.getMap("m", options("m", 5)));
   }

   @Test(expected = RuntimeException.class)
   public void mapFromMalformedJsonFails() {
      // A JSON array is not an object, so it cannot become a map.
      WriterConfigUtils.getMap("m", options("m", "[1,2]"));
   }

   @Test
   public void numbersAndBooleansWithDefaults() {
      Map<String, Object> opts = options("b", "TRUE", "i", 3.9, "s", "12", "l", "7", "x", new Object());
      assertTrue(WriterConfigUtils.getBoolean("b", opts, false));
      // "TRUE" is read regardless of case; "12" reads as false.
      assertFalse(WriterConfigUtils.getBoolean("s", opts, true));
      // The plain Object gives back the default true; parsing its text would have given false.
      assertTrue(WriterConfigUtils.getBoolean("x", opts, true));
      assertTrue(WriterConfigUtils.getBoolean("absent", opts, true));
      // A Number is truncated, 3.9 to 3; a numeric string is parsed; anything else gives the
      // default.
      assertEquals(3, WriterConfigUtils.getInteger("i", opts, 0));
      assertEquals(12, WriterConfigUtils.getInteger("s", opts, 0));
      assertEquals(5, WriterConfigUtils.getInteger("x", opts, 5));
      assertEquals(7L, WriterConfigUtils.getLong("l", opts, 0L));
      assertEquals(9L, WriterConfigUtils.getLong("absent", opts, 9L));
   }

   @Test(expected = RuntimeException.class)
   public void integerThatDoesNotParseFails() {
      // The text "3.0" is not a whole number, so parsing fails rather than truncating as a Number
      // would.
      WriterConfigUtils.getInteger("i", options("i", "3.0"), 1);
   }

   @Test(expected = RuntimeException.class)
   public void longThatDoesNotParseFails() {
      WriterConfigUtils.getLong("l", options("l", "many"), 1L);
   }

   @Test
   public void pathsStringsAndLists() {
      assertEquals(Paths.get("a/b"), WriterConfigUtils.getPath("p", options("p", "a/b")));
      assertEquals(Paths.get("c"), WriterConfigUtils.getPath("p", options("p", new File("c"))));
      assertNull(WriterConfigUtils.getPath("p", options()));
      assertEquals("42", WriterConfigUtils.getString("s", options("s", 42), "d"));
      assertEquals("d", WriterConfigUtils.getString("s", options(), "d"));
      // Comma-separated text is split and each part trimmed, as are list elements; an int array
      // becomes its decimal strings.
      assertArrayEquals(new String[] { "a", "b", "c" }, WriterConfigUtils.getStrings("l", options("l", "a, b ,c")));
      assertArrayEquals(new String[] { "x", "y" }, WriterConfigUtils.getStrings("l", options("l", Arrays.asList(" x", "y "))));
      assertArrayEquals(new String[] { "1", "2" }, WriterConfigUtils.getStrings("l", options("l", new int[] { 1, 2 })));
   }

   @Test(expected = RuntimeException.class)
   public void pathOfUnsupportedTypeFails() {
      WriterConfigUtils.getPath("p", options("p", 1));
   }

   @Test(expected = RuntimeException.class)
   public void stringsOfUnsupportedTypeFail() {
      WriterConfigUtils.getStrings("l", options("l", 1));
   }
}
