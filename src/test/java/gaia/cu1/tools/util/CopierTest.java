/*
 * Checks Copier. deepCopy copies through serialization, so sub-objects become new objects and
 * transient fields are lost; it hands Copyable objects to their own deepCopy and fails on content
 * that cannot be serialized. shallowCopy shares references and does not carry over final fields.
 */
package gaia.cu1.tools.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CopierTest {

   static class Holder implements Serializable {
      private static final long serialVersionUID = 1L;
      List<String> items = new ArrayList<>();
      /**
       * Deserialization runs no Holder constructor or initializer, so a deep copy leaves this
       * null.
       */
      transient String note = "kept only in memory";
      /**
       * Set only through the constructor: 7 in the originals, while a shallow copy still reads 0.
       */
      final int fixed;

      Holder() {
         this(0);
      }

      Holder(int fixed) {
         this.fixed = fixed;
      }
   }

   /**
    * Not Serializable, so the fixed string can only come from its own deepCopy, never from
    * serialization.
    */
   static class SelfCopying implements Copyable {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T deepCopy() {
         return (T) "copied by itself";
      }
   }

   @Test
   public void deepCopyBySerializationCopiesSubObjectsAndDropsTransients() throws Exception {
      Holder original = new Holder(7);
      original.items.add("a");

      Holder copy = Copier.deepCopy(original);

      assertEquals(original.items, copy.items);
      assertNotSame(original.items, copy.items);
      assertEquals(7, copy.fixed);
      assertEquals(null, copy.note);
   }

   @Test
   public void deepCopyDelegatesToCopyable() throws Exception {
      Object copy = Copier.deepCopy((Object) new SelfCopying());
      assertEquals("copied by itself", copy);
   }

   @Test(expected = NotSerializableException.class)
   public void deepCopyOfNonSerializableFails() throws Exception {
      // The array is serializable, but its plain Object element is not.
      Copier.deepCopy(new Object[] { new Object() });
   }

   @Test
   public void shallowCopySharesReferencesAndSkipsFinalFields() throws Exception {
      Holder original = new Holder(7);
      original.note = "changed";

      Holder copy = Copier.shallowCopy(original);

      assertSame(original.items, copy.items);
      assertEquals("changed", copy.note);
      assertEquals(0, copy.fixed);
   }
}
