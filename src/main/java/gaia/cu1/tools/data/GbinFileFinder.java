package gaia.cu1.tools.data;

import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinMetaData;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Finds the gbin files of a repository, a folder searched with its sub-folders, that hold data of a
 * given data-model class.
 */
public final class GbinFileFinder {

   private GbinFileFinder() {
   }

   /**
    * @param dmClass the data-model class (usually the interface)
    * @param location the repository folder
    * @return the files named *.gbin under the location with a chunk of objects of the class
    * @throws GaiaException if the location is null or no folder, or a gbin file cannot be read
    */
   public static List<File> getDataFiles(Class<?> dmClass, String location) throws GaiaException {
      if (location == null || !new File(location).isDirectory()) {
         throw new GaiaException("The gbin repository " + location + " is not a folder");
      }
      List<File> files = new ArrayList<File>();
      for (File file : FileUtils.listFiles(new File(location), new String[] {"gbin"}, true)) {
         GbinReader<GaiaRoot> reader = GbinFactory.getGbinReader(file);
         try {
            for (GbinMetaData.ChunkMetaData chunk : reader.getGbinMetaData().getChunkList()) {
               if (isOf(dmClass, chunk.classKey())) {
                  files.add(file);
                  break;
               }
            }
         } finally {
            reader.close();
         }
      }
      return files;
   }

   /** @return true when the named class is loadable and of the data-model class */
   private static boolean isOf(Class<?> dmClass, String className) {
      try {
         return dmClass.isAssignableFrom(Class.forName(className));
      } catch (ClassNotFoundException e) {
         return false;
      }
   }
}
