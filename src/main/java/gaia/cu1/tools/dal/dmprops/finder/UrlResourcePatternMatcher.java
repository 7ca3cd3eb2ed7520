package gaia.cu1.tools.dal.dmprops.finder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the resources of a set of class-path entries (directories and jar files, as file URLs)
 * whose '/'-separated paths, e.g. <code>gaia/cu1/tools/dal/ClassMap.class</code>, a predicate accepts.
 */
public class UrlResourcePatternMatcher {

   /** Class logger */
   private static final Logger logger = LoggerFactory.getLogger(UrlResourcePatternMatcher.class);

   /** Class-path entries, in class-path order */
   private final List<URL> urls;

   /** Accepts the resource paths to collect */
   private final Predicate<String> predicate;

   /** Skip an unreadable entry instead of throwing */
   private boolean continueOnIOException;

   /**
    * @param urls the class-path entries to scan, in order
    * @param predicate accepts the resource paths to collect
    */
   public UrlResourcePatternMatcher(List<URL> urls, Predicate<String> predicate) {
      this.urls = urls;
      this.predicate = predicate;
   }

   /**
    * @param continueOnIOException true to log and skip an entry that cannot be read, false to throw
    */
   public void setContinueOnIOException(boolean continueOnIOException) {
      this.continueOnIOException = continueOnIOException;
   }

   /**
    * Walks each directory recursively (in name order) and each jar's entries (in jar order).
    * Entries that do not exist are skipped, as the JVM does.
    *
    * @return the accepted resource paths, entry by entry in class-path order
    * @throws IOException if an entry cannot be read and continue-on-error is not set
    */
   public List<String> collectMatchingPaths() throws IOException {
      List<String> matches = new ArrayList<>();
      for (URL url : urls) {
         try {
            matches.addAll(collect(url));
         } catch (IOException e) {
            if (!continueOnIOException) {
               throw e;
            }
            logger.warn("Skipping unreadable class path entry {}: {}", url, e.toString());
         }
      }
      return matches;
   }

   /** The accepted paths of one class-path entry */
   private List<String> collect(URL url) throws IOException {
      if (!"file".equals(url.getProtocol())) {
         throw new IOException("Not a file class path entry: " + url);
      }
      Path path;
      try {
         path = Paths.get(url.toURI());
      } catch (URISyntaxException | IllegalArgumentException e) {
         throw new IOException("Bad class path entry " + url, e);
      }

      List<String> found = new ArrayList<>();
      if (Files.isDirectory(path)) {
         try (Stream<Path> files = Files.walk(path)) {
            files.filter(Files::isRegularFile).sorted()
                  .map(f -> path.relativize(f).toString().replace(path.getFileSystem().getSeparator(), "/"))
                  .filter(predicate).forEach(found::add);
         } catch (UncheckedIOException e) {
            throw e.getCause();
         }
      } else if (Files.exists(path)) {
         try (JarFile jar = new JarFile(path.toFile())) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
               JarEntry entry = entries.nextElement();
               if (!entry.isDirectory() && predicate.test(entry.getName())) {
                  found.add(entry.getName());
               }
            }
         }
      } else {
         logger.debug("Class path entry {} does not exist", path);
      }
      return found;
   }
}
