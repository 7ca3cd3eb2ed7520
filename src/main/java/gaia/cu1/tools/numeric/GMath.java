package gaia.cu1.tools.numeric;

/**
 * Mathematical helper functions.
 */
public final class GMath {

   private GMath() {
   }

   /**
    * @param deg an angle in degrees
    * @return the angle in radians
    */
   public static double degToRad(double deg) {
      return Math.toRadians(deg);
   }
}
