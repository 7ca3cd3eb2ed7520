/*
 * Checks ClassPath in four areas. It finds classes by regular expression on their names, through
 * the default or a given class loader, and finds resources along a class path named by system
 * properties. It also locates jars on the test class path by name, pattern or product properties,
 * and reads manifest attributes from jars built in a temporary folder.
 */
package gaia.cu1.tools.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gaia.cu1.tools.dal.ClassMap;
import gaia.cu1.tools.dal.ClassMapImpl;
import gaia.cu1.tools.dal.dmprops.finder.DmFinderConfigFactory;
import gaia.cu1.tools.exception.GaiaResourceAccessException;
import gaia.cu1.tools.exception.GaiaRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassPathTest {

   /**
    * Every system property that any test sets; clearProperties removes them all so no setting
    * reaches the next test.
    */
   private static final String[] PROPERTIES = {DmFinderConfigFactory.CLASS_PATH_PROPERTY,
         DmFinderConfigFactory.CONTINUE_ON_IO_EXCEPTION, "test.cp", "gaia.cu1.tools.productName",
         "gaia.cu1.tools.util.softwareComponent"};

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * JUnit creates a new instance for each test method, so a class loader set here does not carry
    * over.
    */
   private final ClassPath classPath = new ClassPath();

   @After
   public void clearProperties() {
      for (String p : PROPERTIES) {
         System.clearProperty(p);
      }
   }

   @Test
   public void getClassesFindsClassesInDirectoriesAndJars() throws Exception {
      List<Class<?>> own = classPath.getClasses("gaia.cu1.tools.dal.ClassMap.*");
      // The pattern is matched against class names, so ClassMap and ClassMapImpl both come back
      // and nothing outside that prefix does.
      assertTrue(own.contains(ClassMap.class) && own.contains(ClassMapImpl.class));
      for (Class<?> c : own) {
         assertTrue(c.getName(), c.getName().startsWith(ClassMap.class.getName()));
      }
      assertEquals(List.of(Assert.class), classPath.getClasses("org.junit.Assert.class"));
   }

   @Test
   public void getClassesLoadsThroughTheClassLoaderSet() throws Exception {
      File src = new File(tmp.newFolder("cls", "p"), "Hidden.java");
      Files.writeString(src.toPath(), "package p; public class Hidden {}");
      // The system compiler returns 0 on success, leaving Hidden.class under cls/p, which is not
      // on the test class path.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
      URLClassLoader loader = new URLClassLoader(new URL[] {new File(tmp.getRoot(), "cls").toURI().toURL()});
      classPath.setClassLoader(loader);
      List<Class<?>> found = classPath.getClasses("p.Hidden.*");
      assertEquals(1, found.size());
      assertEquals(loader, found.get(0).getClassLoader());
   }

   @Test
   public void findResourcesScansTheConfiguredClassPathInOrder() throws Exception {
      File dir = tmp.newFolder("dir");
      Files.createDirectories(new File(dir, "a/b").toPath());
      Files.writeString(new File(dir, "a/b/x.txt").toPath(), "x");
      File jar = jar("lib.jar", new Manifest(), "c/x.txt", "c/y.dat");
      // The class-path property holds the name of a second property, test.cp, which holds the path
      // list.
      System.setProperty(DmFinderConfigFactory.CLASS_PATH_PROPERTY, "test.cp");
      // The list holds the jar, a blank entry, the directory and a jar that does not exist; the
      // blank and missing entries are passed over without error.
      System.setProperty("test.cp", String.join(File.pathSeparator, jar.getPath(), " ", dir.getPath(),
            new File(tmp.getRoot(), "missing.jar").getPath()));
      // Matches come in class-path order, the jar's entry before the directory's.
      assertArrayEquals(new String[] {"c/x.txt", "a/b/x.txt"}, classPath.findResources("x.txt"));
      assertArrayEquals(new String[] {"a/b/x.txt"}, classPath.findResources("a/.*\\.txt"));
      // An empty pattern matches nothing.
      assertArrayEquals(new String[0], classPath.findResources(""));

      classPath.setClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}));
      // With a class loader over the jar, the Pattern form returns both c entries in the order
      // they were written.
      assertArrayEquals(new String[] {"c/x.txt", "c/y.dat"}, classPath.findResources(Pattern.compile("c/.*")));
   }

   @Test
   public void findResourcesFailsOnAnUnreadableEntryUnlessToldToContinue() throws Exception {
      // An empty file named like a jar, which cannot be read as one.
      File bad = tmp.newFile("bad.jar");
      File dir = tmp.newFolder("dir");
      Files.writeString(new File(dir, "x.txt").toPath(), "x");
      System.setProperty(DmFinderConfigFactory.CLASS_PATH_PROPERTY, "test.cp");
      System.setProperty("test.cp", bad + File.pathSeparator + dir);
      try {
         classPath.findResources("x.txt");
         fail();
      } catch (GaiaRuntimeException expected) {
      }
      // Once this property is true, the unreadable entry is skipped and the directory still yields
      // x.txt.
      System.setProperty(DmFinderConfigFactory.CONTINUE_ON_IO_EXCEPTION, "true");
      assertArrayEquals(new String[] {"x.txt"}, classPath.findResources("x.txt"));
   }

   @Test
   public void getJarPathFindsTheFirstMatchingJar() throws Exception {
      // A plain name and a regular expression both lead to the same jar on the test class path.
      String junit = classPath.getJarPath("junit");
      assertTrue(junit, junit.endsWith("junit-4.13.2.jar") && new File(junit).isFile());
      assertEquals(junit, classPath.getJarPath("junit-4\\.13\\..*\\.jar"));
      String given = new File("lib", "absent.jar").getPath();
      // A path naming a jar file comes back unchanged even though no such file exists.
      assertEquals(given, classPath.getJarPath(given));
      // A name that matches no jar, and null, both throw GaiaResourceAccessException.
      for (String missing : new String[] {"absent", null}) {
         try {
            classPath.getJarPath(missing);
            fail();
         } catch (GaiaResourceAccessException expected) {
         }
      }
   }

   @Test
   public void getProductJarFileUsesTheProductNameProperties() throws Exception {
      try {
         // With neither product property set, the call throws.
         classPath.getProductJarFile();
         fail();
      } catch (GaiaResourceAccessException expected) {
      }
      // softwareComponent set to junit-9.9 alone still finds the JUnit jar, whose version differs.
      System.setProperty("gaia.cu1.tools.util.softwareComponent", "junit-9.9");
      String junit = classPath.getProductJarFile();
      assertTrue(junit, junit.endsWith("junit-4.13.2.jar"));
      // When productName is set as well it takes precedence, leading to the hamcrest-core jar.
      System.setProperty("gaia.cu1.tools.productName", "hamcrest-core");
      assertTrue(classPath.getProductJarFile().endsWith("hamcrest-core-1.3.jar"));
   }

   @Test
   public void getAttributeFromJarReadsMainAndEntryAttributes() throws Exception {
      // The manifest has Implementation-Title among its main attributes and Specification-Version
      // only in the section for entry gaia/cu1/.
      Manifest mf = new Manifest();
      mf.getMainAttributes().putValue("Implementation-Title", "tools");
      Attributes entry = new Attributes();
      entry.putValue("Specification-Version", "2.1");
      mf.getEntries().put("gaia/cu1/", entry);
      String jar = jar("m.jar", mf).getPath();

      // Attribute names match regardless of case.
      assertEquals("tools", classPath.getAttributeFromJar(jar, "implementation-title"));
      // Without an entry name, an attribute missing from the main section is still found in an
      // entry section; entry names also match regardless of case.
      assertEquals("2.1", classPath.getAttributeFromJar(jar, "Specification-Version"));
      assertEquals("2.1", classPath.getAttributeFromJar(jar, "specification-version", "GAIA/CU1/"));
      // With an entry name only that section is read, so a main attribute gives null, and so does
      // an unknown entry.
      assertNull(classPath.getAttributeFromJar(jar, "Implementation-Title", "gaia/cu1/"));
      assertNull(classPath.getAttributeFromJar(jar, "Specification-Version", "other/"));
      try {
         // Without an entry name, an attribute found in no section throws rather than giving null.
         classPath.getAttributeFromJar(jar, "Sealed");
         fail();
      } catch (GaiaResourceAccessException expected) {
      }
      File bare = new File(tmp.getRoot(), "bare.jar");
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(bare))) {
         out.putNextEntry(new JarEntry("a.txt"));
      }
      try {
         classPath.getAttributeFromJar(bare.getPath(), "Implementation-Title");
         fail();
      } catch (GaiaResourceAccessException expected) {
      }
      // A jar file that does not exist throws, in the form with an entry name too.
      String absent = new File(tmp.getRoot(), "absent.jar").getPath();
      try {
         classPath.getAttributeFromJar(absent, "Implementation-Title", "gaia/cu1/");
         fail();
      } catch (GaiaResourceAccessException expected) {
      }
   }

   /** Writes a jar with this manifest and these one-byte entries */
   private File jar(String name, Manifest mf, String... entries) throws IOException {
      // Adds Manifest-Version to the caller's manifest, changing it in place; each entry then gets
      // the single byte 1.
      mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      File file = new File(tmp.getRoot(), name);
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), mf)) {
         for (String e : entries) {
            out.putNextEntry(new JarEntry(e));
            out.write(1);
         }
      }
      return file;
   }
}
