/*
 * Tests ClassMap, which maps between data-model interfaces and their implementation classes.
 * Mappings come from a naming rule (a dm package maps to dmimpl plus an Impl suffix), from a
 * system property keyed by the interface name, or from classes in an impl sub-package. Classes
 * without any mapping fail with the exceptions checked at the end.
 */
package gaia.cu1.tools.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import gaia.cu1.tools.dal.dm.Sample;
import gaia.cu1.tools.dal.dmimpl.SampleImpl;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.util.GaiaFactory;

import org.junit.Test;

public class ClassMapImplTest {

   @Test
   public void mapsByTheNamingRuleAndTheLoadedDmProperties() throws Exception {
      ClassMap map = GaiaFactory.getClassMap();
      // The factory returns the same map instance on each call.
      assertSame(map, GaiaFactory.getClassMap());
      assertEquals(Sample.class, map.getDefinition(SampleImpl.class));
      // An interface maps to itself as its own definition.
      assertEquals(Sample.class, map.getDefinition(Sample.class));
      // the implementation package and ending come from sample.dm.properties, gaia.* keys only
      assertEquals(SampleImpl.class, map.getImplementation(Sample.class));
      // A key outside gaia.* is not copied into the system properties.
      assertNull(System.getProperty("notgaia.key"));
      assertEquals(ClassMapImpl.class, map.getImplementation(ClassMap.class));
   }

   @Test
   public void aGaiaPropertyMappingWinsOverTheNamingRule() throws Exception {
      // Before the property is set, a class whose name follows no rule is its own definition.
      assertEquals(MappedSample.class, new ClassMapImpl().getDefinition(MappedSample.class));
      // The key is the interface name and the value is the implementation name. A new map is built
      // after setting it, so the property is read when the map is constructed.
      System.setProperty(Sample.class.getName(), MappedSample.class.getName());
      try {
         ClassMap map = new ClassMapImpl();
         assertEquals(Sample.class, map.getDefinition(MappedSample.class));
         assertEquals(MappedSample.class, map.getImplementation(Sample.class));
      } finally {
         // The property is cleared in finally, so tests that run later see only the naming rule.
         System.clearProperty(Sample.class.getName());
      }
   }

   @Test
   public void anImplSubPackageClassMapsToItsInterfaceAndLeavesTheConfiguredImplementation() throws Exception {
      ClassMap map = new ClassMapImpl();
      // A class in the dm.impl sub-package maps back to the interface, but the implementation
      // stays the dmimpl class.
      assertEquals(Sample.class, map.getDefinition(gaia.cu1.tools.dal.dm.impl.SampleImpl.class));
      assertEquals(SampleImpl.class, map.getImplementation(Sample.class));
   }

   @Test
   public void classesWithoutMappingFail() throws Exception {
      ClassMap map = new ClassMapImpl();
      try {
         map.getImplementation(Runnable.class);
         fail();
      } catch (GaiaRuntimeException expected) {
      }
      try {
         map.getImplementation(String.class);
         fail();
      } catch (ClassNotFoundException expected) {
      }
      try {
         // the deduced interface gaia.cu1.tools.dal.ClassMapTest does not exist
         map.getDefinition(ClassMapImplTest.class);
         fail();
      } catch (ClassNotFoundException expected) {
      }
   }
}

/** An implementation of {@link Sample} whose name follows no rule. */
class MappedSample extends SampleImpl {
   private static final long serialVersionUID = 1L;
}
