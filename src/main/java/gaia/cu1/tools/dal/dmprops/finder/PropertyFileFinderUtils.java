package gaia.cu1.tools.dal.dmprops.finder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the class-path scans that look for data-model files.
 */
public final class PropertyFileFinderUtils {

   private PropertyFileFinderUtils() {
   }

   /**
    * @param pathList entries separated by the path separator (':' on Unix), as in java.class.path;
    *                 null gives an empty list
    * @return the entries as file URLs, in order, blank entries skipped
    * @throws MalformedURLException if an entry cannot be made a URL
    */
   public static List<URL> pathListToUrlList(String pathList) throws MalformedURLException {
      List<URL> urls = new ArrayList<>();
      if (pathList == null) {
         return urls;
      }
      for (String entry : pathList.split(File.pathSeparator)) {
         if (!entry.isBlank()) {
            urls.add(new File(entry.trim()).toURI().toURL());
         }
      }
      return urls;
   }
}
