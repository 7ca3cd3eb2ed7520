package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaDataAccessException;

import java.io.File;

/**
 * Gives the readers and writers of gbin files.
 */
public final class GbinFactory {

   private GbinFactory() {
   }

   /**
    * @return a writer of gbin files
    */
   public static GbinWriter getGbinWriter() {
      return new GbinWriter();
   }

   /**
    * @param file the gbin file to read
    * @param <T> the type of the objects read
    * @return a reader open at the first object of the file
    * @throws GaiaDataAccessException if the file cannot be opened or is no gbin file
    */
   public static <T extends GaiaRoot> GbinReader<T> getGbinReader(File file) throws GaiaDataAccessException {
      return new GbinReader<T>(file);
   }
}
