package gaia.cu1.tools.dal;

import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.util.ClassPath;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data model on the class path. Its property resources (names ending in
 * {@value #DM_PROPERTIES_SUFFIX}) map data-model interfaces to implementations, e.g.
 * <code>gaia.x.dm.Foo=gaia.x.dmimpl.FooImpl</code>, or give a package's implementation package and
 * class-name ending, e.g. <code>gaia.cu1.tools.objfactory.implementation.gaia.x.dm=gaia.x.dmimpl</code>
 * and <code>gaia.cu1.tools.objfactory.ending.gaia.x.dm=Impl</code>.
 */
public class DataModel {

   /** Class logger */
   private static final Logger logger = LoggerFactory.getLogger(DataModel.class);

   /** How the names of the data-model property resources end */
   public static final String DM_PROPERTIES_SUFFIX = ".dm.properties";

   /**
    * Loads the gaia.* keys of every data-model property resource on the class path into the System
    * properties, where {@link ClassMapImpl} looks them up. A System property already set (e.g. with
    * -D) is kept.
    */
   public void loadDmProperties() {
      Set<String> names = new LinkedHashSet<>();
      for (String name : new ClassPath().findResources(p -> p.endsWith(DM_PROPERTIES_SUFFIX))) {
         names.add(name);
      }
      ClassLoader loader = getClass().getClassLoader();
      for (String name : names) {
         try {
            for (Enumeration<URL> urls = loader.getResources(name); urls.hasMoreElements();) {
               URL url = urls.nextElement();
               Properties props = new Properties();
               try (InputStream in = url.openStream()) {
                  props.load(in);
               }
               logger.debug("Loading data model properties {}", url);
               for (String key : props.stringPropertyNames()) {
                  if (key.startsWith("gaia.") && System.getProperty(key) == null) {
                     System.setProperty(key, props.getProperty(key).trim());
                  }
               }
            }
         } catch (IOException e) {
            throw new GaiaRuntimeException("Cannot read the data model properties " + name, e);
         }
      }
   }
}
