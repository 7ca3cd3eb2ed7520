package gaia.cu1.tools.util;

import gaia.cu1.tools.dal.ClassMap;
import gaia.cu1.tools.dal.ClassMapImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.solutionid.SolutionIdFactory;

/**
 * Gives the library's shared services.
 */
public final class GaiaFactory {

   /** The shared class map, made on first use */
   private static ClassMap classMap;

   /** The shared solution id factory */
   private static final SolutionIdFactory solutionIdFactory = new SolutionIdFactory();

   private GaiaFactory() {
   }

   /**
    * @return a new command-line parser with nothing declared
    */
   public static ArgumentParser getArgumentParser() {
      return new ArgumentParserImpl();
   }

   /**
    * @return the shared map between data-model interfaces and their implementations
    * @throws GaiaException if the class map cannot be made
    */
   public static synchronized ClassMap getClassMap() throws GaiaException {
      if (classMap == null) {
         classMap = new ClassMapImpl();
      }
      return classMap;
   }

   /**
    * @return the shared factory of solution ids
    */
   public static SolutionIdFactory getSolutionIdFactory() {
      return solutionIdFactory;
   }
}
