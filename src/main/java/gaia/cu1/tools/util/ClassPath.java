package gaia.cu1.tools.util;

import gaia.cu1.tools.dal.dmprops.finder.DmFinderConfigFactory;
import gaia.cu1.tools.dal.dmprops.finder.GeneralDataModelFileFinderConfig;
import gaia.cu1.tools.dal.dmprops.finder.PropertyFileFinderUtils;
import gaia.cu1.tools.dal.dmprops.finder.UrlResourcePatternMatcher;
import gaia.cu1.tools.exception.GaiaResourceAccessException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to manipulate the Java classpath.
 *
 */
public class ClassPath {

   /** Class logger */
   private static final Logger logger = LoggerFactory.getLogger(ClassPath.class);

   /** Warn only once if no product name */
   private boolean productNameWarning = true;

   /** Classloader */
   private ClassLoader classLoader;

   /** Is trace logging enabled */
   private final boolean isTraceLoggingEnabled = logger.isTraceEnabled();

   /**
    * Define the classloader to be used to find a resource in the classpath.
    * If not defined, uses the classloader of this class.
    *
    * @param loader classloader to use
    */
   public void setClassLoader(ClassLoader loader) {
      this.classLoader = loader;
   }

   /** Get classloader for this object */
   private ClassLoader getClassLoader() {
      if (this.classLoader == null) {
         this.classLoader = this.getClass().getClassLoader();
      }
      return this.classLoader;
   }

   /**
    * Get full JAR file path from a string pattern in the java.class.path property.
    *
    * If the jarFileRegEx contains ".jar" and includes a file separator, 'File.separator', then the
    * assumption is that the jarFileRegEx already is a full path, so it will be just returned as passed in.
    *
    * If the jarFileRegEx does not contain ".jar", then it is assumed that a version and
    * this suffix occur immediately after the end of the jarFileRegEx; the first matching
    * JAR file in the classpath is used.
    * Since a search is done on the basename of the file (i.e., the portion after
    * the file separator, if any), do NOT include the File.separator in the path!
    *
    * For example, "Astrometry" may be specified instead of "Astrometry-18.*\\.jar$"
    *
    * For example, "astrometry-6.0-0-g9564ad6.jar" also works, and is used as the pattern.
    *
    * Note: it is perfectly legal to specify a regular expression pattern - but remember
    * that many of special characters used in regular expressions are meant to be matched
    * literally - e.g., use "Astrometry-3.0-[1-9].*\\.jar$" to get a JAR for
    * Astrometry version 3.0-x, where x can be 1-9 - etc.
    *
    * @param jarFileRegex Regular expression that matches the JAR file to be found.
    */
   public String getJarPath(String jarFileRegex) throws GaiaResourceAccessException {

      // A null name is reported as not found, so it is thrown as the checked exception rather than
      // as IllegalArgumentException.
      if (jarFileRegex == null) {
         throw new GaiaResourceAccessException("File not found: JAR file name is null");
      }

      String jarPattern;

      // If jarFileRegEx includes the file separator - assume that it is already
      // a full path, so just return it as is.
      if (jarFileRegex.contains(".jar")) {
         // A name with ".jar" and a separator is returned as given, without checking that the file
         // exists or is on the classpath.
         if (jarFileRegex.contains(File.separator)) {
            return jarFileRegex;
         } else {
            jarPattern = jarFileRegex;
         }
      } else {
         // Else, modify the pattern to match any version of the JAR file
         jarPattern = jarFileRegex + "-.*\\.jar$";
      }

      // The bare-name pattern is matched against each classpath entry, so a JAR loaded only
      // through a custom class loader is not found here.
      return getJarPath(jarPattern, GaiaProperties.INSTANCE.getProperty("java.class.path"));
   }

   /**
    * Return the path of the JAR file corresponding to the product, whose name is
    * given by {@link #getProductName()}.
    *
    * The logic in this call does NOT use a try/catch block - rather, the client should catch
    * the exception.
    *
    * @throws GaiaResourceAccessException - if the JAR path cannot be identified.
    */
   public String getProductJarFile() throws GaiaResourceAccessException {

      String name = getProductName();

      // A null name means neither product property is set; getProductName has already logged that
      // once for this instance.
      if (name != null) {
         return getJarPath(name);
      }

      throw new GaiaResourceAccessException("Unable to identify product name. " +
                                                  "Should come from property gaia.cu1.tools.productName.");
   }

   /**
    * Return the product name based on properties<br>
    * 1- gaia.cu1.tools.productName <br>
    * 2- gaia.cu1.tools.util.softwareComponent
    */
   public String getProductName() {
      // 1- get software component from properties
      String propKey = "gaia.cu1.tools.productName";
      String oldPropKey = "gaia.cu1.tools.util.softwareComponent";
      String productName = GaiaProperties.INSTANCE.getProperty(propKey);

      // 2- Old version with software component defined
      if (productName == null) {
         productName = GaiaProperties.INSTANCE.getProperty(oldPropKey);
         if(productName != null) {
            // Logged on every call that falls back to the old property, unlike the missing-name
            // warning below.
            logger.warn("Product name {} defined using deprecated property {} \nPlease use {}",productName,oldPropKey,propKey);
            // "astrometry-6.0" becomes "astrometry". A name starting with '-' (index 0) or without
            // '-' is kept whole.
            int index=productName.indexOf('-');
            if(index>0) {
               // Use only JAR name without version to find JAR file
               productName=productName.substring(0, index);
            }
         }
      }

      // The flag is per instance, so each new ClassPath warns again once.
      if(productName==null && productNameWarning) {
         // Warn only once
         logger.warn("No product name. Make sure "+propKey+" is defined");
         productNameWarning=false;
      }
      return productName;
   }

   /**
    * Get full JAR file path from a string pattern in a classpath string.
    * @param jarFileName Regular expression matching the JAR file name to be looked for.
    * The first matching file in the classpath is the one used in case of multiple
    * versions found for the same file.
    * @param classPath path.separator separated string containing path
    * to several JAR files, for example taken by System.getProperty("java.class.path")
    *
    * @return String containing the JAR file full path.
    * @exception GaiaResourceAccessException if JAR file cannot be found.
    */
   public String getJarPath(String jarFileName, String classPath) throws GaiaResourceAccessException {

      // Get path separator
      String separator = System.getProperty("path.separator");

      // Break up the class path into a set of JAR files
      String[] files = classPath.split(separator);
      String jarFile = null;

      // compile the regular expression pattern for the JAR file
      Pattern p = Pattern.compile(jarFileName);

      // check for the matching JAR file
      for (String jf : files) {
         String s = null;
         // Only the base name is matched, e.g. "/opt/lib/astrometry-6.0.jar" gives
         // "astrometry-6.0.jar". Directory parts never take part in the match.
         if (jf.contains(File.separator)) {
            // split into a file names
            String[] sc = jf.split(Pattern.quote(File.separator));
            // split drops trailing empty strings, so an entry made only of separators gives a
            // zero-length array and is skipped.
            if (sc.length > 0) {
               s = sc[sc.length-1];
            } else {
               // malformed - no separator??
               continue;
            }
         } else {
            s = jf;
         }

         // matches() needs the whole base name to match, so a bare prefix without ".*" finds
         // nothing.
         Matcher m = p.matcher(s);

         if (m.matches()) {
            jarFile = jf;
            // The first match wins, so classpath order decides which version is returned when
            // several are present.
            break;
         }
      }

      if (jarFile != null) {
         return jarFile;
      }

      throw new GaiaResourceAccessException
      ("Could not find JAR file " + jarFileName + " in CLASSPATH=" + getPrettyClassPath(classPath));
   }

   /**
    * Get a more pretty String representing the classpath (one jar file per line)
    * @param classPath
    * @return pretty classpath
    */
   private String getPrettyClassPath(String classPath) {
      String pathSep = System.getProperty("path.separator");
      // StringTokenizer skips empty entries, so the listing can differ from the split used in the
      // search.
      StringTokenizer tokenizer = new StringTokenizer(classPath,pathSep);

      List<String> pathList = new ArrayList<>();
      while(tokenizer.hasMoreTokens()) {
         String element = tokenizer.nextToken();
         pathList.add(element);
      }

      StringBuilder buf = new StringBuilder();
      Collections.sort(pathList);
      buf.append("[Note: Order is alphabetic. Order on actual classpath is different]\n");
      for( String element:pathList) {
         buf.append(element).append('\n');
      }
      return buf.toString();
   }

   /**
    * Search the class path for all files in all JAR files that match the given pattern.
    * <p>
    * The resource pattern is a Java regular expression. One including a '*' must match the
    * whole resource path - e.g. gaia/cu1/tools/.*\.xml - any other will match if it matches
    * any part of the path -
    * e.g. "Metadata.xml" will match  gaia/cu1/tools/dal/main/MetadataManager.xml, etc.
    *
    * @param pattern String representing a resource search pattern with regular expression.
    *
    * @return String[] containing list of resources found in the JAR files in the CLASSPATH matching this pattern.
    */
   public String[] findResources(String pattern) {
      Objects.requireNonNull(pattern);

      // An empty pattern returns no resources without scanning the classpath.
      if (pattern.isEmpty()) {
         return new String[0];
      }

      final String searchPattern;
      // A pattern with '*' is used as a full regex over the whole path. Otherwise it is wrapped,
      // so "Metadata.xml" becomes ".*Metadata.xml.*", where each '.' still matches any character.
      if (pattern.indexOf('*') != -1) {
         searchPattern = pattern;
      } else {
         searchPattern = ".*" + pattern + ".*";
      }

      return findResources(Pattern.compile(searchPattern));
   }

   /**
    * Search the class path for all files in all JAR files that match the given pattern.
    * <p>
    * Perform a search using a Java regular expression pattern - e.g. to look for XML
    * files, use "\\.xml$"
    *
    * @param pattern Pattern representing a resource search pattern with regular expression
    *
    * @return String[] containing list of resources found in the JAR files in the CLASSPATH matching this pattern.
    */
   public String[] findResources(Pattern pattern) {
      return findResources(x -> pattern.matcher(x).matches());
   }

   /**
    * Search the class path for all files in all JAR files that match the given predicate.
    *
    * <p>
    *    The predicate will operate of full resource paths, e.g. <code>gaia/cu1/tools/dal/main/hsformat.xml</code>.
    * </p>
    *
    * @param predicate condition used to match matching resources
    *
    * @return String[] containing list of resources found in the JAR files in the CLASSPATH matching this pattern.
    */
   public String[] findResources(Predicate<String> predicate) {
      try {
         GeneralDataModelFileFinderConfig config = DmFinderConfigFactory.fromPropertiesOrDefault();
         final List<URL> urls;
         // Reads the field directly. Unless setClassLoader was called, it is null here, or this
         // class's loader once getClasses has run, and the URLs come from the configured classpath
         // property when it is no URLClassLoader.
         if (classLoader instanceof URLClassLoader) {
            urls = Arrays.asList(((URLClassLoader)classLoader).getURLs());
         } else {
            urls = PropertyFileFinderUtils.pathListToUrlList(config.getClassPathPropertyValue());
         }

         UrlResourcePatternMatcher matcher = new UrlResourcePatternMatcher(urls, predicate);
         // If the configuration asks to continue, an unreadable classpath entry is skipped instead
         // of ending the search.
         matcher.setContinueOnIOException(config.isContinueOnIOException());
         List<String> matches = matcher.collectMatchingPaths();
         return matches.toArray(new String[matches.size()]);
      } catch (IOException e) {
         // Wrapped unchecked so the String and Pattern overloads keep signatures without
         // IOException.
         throw new  GaiaRuntimeException(e);
      }

   }

   /**
    * Search the class path for all files in all JAR files that match the given pattern and return corresponding class.
    * <p>
    * This method uses the above, and will return the list of all classes whose pathname is matched by the pattern.
    * <p>
    * The resource pattern is a Java regular expression. One including a '*' must match the
    * whole resource path - e.g. gaia/cu1/tools/.*\.xml - any other will match if it matches
    * any part of the path -
    * e.g. "Metadata.xml" will match  gaia/cu1/tools/dal/main/MetadataManager.xml, etc.
    *
    * @param pattern String representing a resource search pattern with regular expression.
    *
    * @return List<Class> containing list of classes found in the JAR files in the CLASSPATH matching this pattern.
    * @exception ClassNotFoundException
    */

   public List<Class<?>> getClasses(String pattern) throws ClassNotFoundException {

      String[] matches = findResources(pattern);

      // build list of corresponding class names by changing path notation into package notation
      List<Class<?>> matchClass = new ArrayList<>();
      for (String classPath : matches) {
         if (classPath.endsWith(".class")) {
            // "gaia/cu1/Foo.class" becomes "gaia.cu1.Foo". A nested "a/B$C.class" gives "a.B$C",
            // the binary name forName expects.
            String cn = classPath.replace('/', '.');
            cn = cn.substring(0, cn.lastIndexOf(".class"));
            // forName loads and initializes each class through the loader set by setClassLoader,
            // else this class's loader. One unloadable class ends the whole call with
            // ClassNotFoundException.
            matchClass.add(Class.forName(cn, true, getClassLoader()));
         }
      }
      return matchClass;
   }

   /**
    * Attempt to find a string attribute in a jar file. Looks first in the main attributes
    * then it looks in each of the named entries.
    * <p>
    * If the attribute does not exist, or the jar file is not found, a GaiaResourceAccessException is thrown.
    * Only the first value of the attribute found is returned.
    *
    * @param jarFilePath [String] Path to the jar file to be examined.
    * @param attributeName [String] Name of the attribute to be found (e.g. "Specification-Title").
    *
    * @return [String] value of attribute, or throws exception
    * @throws GaiaResourceAccessException
    */
   public String getAttributeFromJar(String jarFilePath, String attributeName) throws GaiaResourceAccessException {

      if (jarFilePath == null) {
         throw new IllegalArgumentException("Null JAR file path");
      }

      if (attributeName == null) {
         throw new IllegalArgumentException("Null attribute name");
      }

      String searchedValue;
      try (JarFile jarFile = new JarFile(jarFilePath)) {
         Manifest manifest = jarFile.getManifest();
         if (manifest == null) {
            throw new GaiaResourceAccessException("No manifest in JAR file " + jarFilePath);
         }
         Attributes attributes = manifest.getMainAttributes();

         // Main attributes are checked before named entries, so a main value hides any per-entry
         // value.
         searchedValue = getAttributeValue(attributeName, attributes);

         if (searchedValue == null) {

            // Stops at the first entry holding the attribute, in the manifest's entry order.
            for (Iterator<Attributes> entryIter = manifest.getEntries().values().iterator();
                 entryIter.hasNext() && (searchedValue == null);) {

               Attributes anAttribute = entryIter.next();
               searchedValue = this.getAttributeValue(attributeName, anAttribute);

            }
         }
         if (searchedValue == null) {
            throw new GaiaResourceAccessException("Didn't find " + attributeName + " in JAR file " + jarFilePath);
         }

         return searchedValue;
      } catch (IOException e) {
         throw new GaiaResourceAccessException("IO exception opening jar file " +
               new File(jarFilePath) + ": " + e.getMessage(), e);
      }
   }

   private String getAttributeValue(String key, Attributes attributes) {

      // The keys are Attributes.Name, so the cast below holds. Names are compared ignoring case.
      for(@SuppressWarnings("rawtypes") Iterator attIter=attributes.keySet().iterator();attIter.hasNext();) {
         Object att=attIter.next();
         String attString=att.toString();
         logger.debug("Entry: {}",attString);
         if (attString.equalsIgnoreCase(key)) {
            logger.debug("FOUND: {}",attString);
            return attributes.getValue((Attributes.Name) att);
         }
      }
      return null;
   }

   /**
    * Attempt to find a named string attribute in a 'named' entry in a jar file.
    * Reports if the attribute exists in the entry.
    *
    * @param jarFilePath Path to the jar file to be examined.
    * @param attributeName Name of the attribute to be found (e.g. "Specification-Title").
    * @param entryName name to be matched on entries.
    * @return value of attribute, or null if not found
    * @throws GaiaResourceAccessException
    */

   public String getAttributeFromJar(String jarFilePath, String attributeName, String entryName)
   throws GaiaResourceAccessException {

      if (jarFilePath == null) {
         throw new IllegalArgumentException("Null JAR file path");
      }

      if (attributeName == null) {
         throw new IllegalArgumentException("Null attribute name");
      }

      if (entryName == null) {
         throw new IllegalArgumentException("Null entry name");
      }

      // Entry and attribute names are compared in lower case, so "META-INF" and "meta-inf" are the
      // same entry.
      String entryNameLowerCase = entryName.toLowerCase();
      String attributeNameLowerCase = attributeName.toLowerCase();

      String value = null;

      try(JarFile jarFile = new JarFile(jarFilePath)) {
         Manifest manifest = jarFile.getManifest();
         // Unlike the two-argument form, a missing manifest, entry or attribute gives null, not an
         // exception.
         if (manifest == null) {
            logger.debug("No manifest found into {}",jarFilePath);
            return null;
         }

         Map<String,Attributes> entries = manifest.getEntries();
         Attributes entry = null;

         Iterator<Map.Entry<String, Attributes>> entryIter = entries.entrySet().iterator();

         while (entryIter.hasNext() && (entry == null)) {
            Map.Entry<String,Attributes> entryEntries = entryIter.next();
            if (entryEntries.getKey().toLowerCase().equals(entryNameLowerCase)) {
               entry = entryEntries.getValue();
            }
         }

         if (entry == null) {
            logger.debug("No such entry: {}",entryName);
            return null;
         }

         for (Iterator<Object> attrIter = entry.keySet().iterator();attrIter.hasNext() && (value == null);) {
            Object attr = attrIter.next();
            String name = attr.toString();
            if (name.toLowerCase().equals(attributeNameLowerCase)) {
               value = entry.getValue(name);
            }
         }

         if (value == null) {
            logger.debug("No attiribute {} in entry {}",attributeName,entryName);
         }

         return value;
      } catch (IOException e) {
         throw new GaiaResourceAccessException("IO exception opening jar file " +
               jarFilePath + ": " + e.getMessage(), e);
      }
   }
}
