package gaia.cu1.params;

/**
 * Named constants of the mission and of nature, grouped by subject.
 */
public final class BasicParam {

   private BasicParam() {
   }

   /**
    * Constants of the spacecraft and its focal plane.
    */
   public static final class Satellite {

      private Satellite() {
      }

      /** Full-well capacity of a pixel of the CCD image section [e^-]. */
      public static final double CCD_PIXELFULLWELLCAPACITY_IMAGESECTION = 190000.0;

      /** Duration of one CCD line (one TDI period) [micro-s]. */
      public static final double CCD_LINEDURATION = 982.8;

      /** TDI period, the time of one charge transfer along scan [ms]. */
      public static final double CCD_TDIPERIOD = 0.9828;

      /** Along-scan length of the light-sensitive area of a CCD [pixels, i.e. TDI lines]. */
      public static final int CCD_LIGHTSENSITIVEAREA_AL_PIXEL = 4500;

      /** Effective lengths of TDI gates 1 to 12 [TDI lines]. */
      public static final int[] CCD_TDIGATE_LENGTH = { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 2900 };

      /** Ungated CCD exposure time: 4500 TDI periods of 0.9828 ms [s]. */
      public static final double CCD_EXPOSURETIME = 4.4226;
   }

   /**
    * Constants of nature and unit conversions.
    */
   public static final class Nature {

      private Nature() {
      }

      /** Radians in one degree [rad deg^-1]. */
      public static final double DEGREE_RADIAN = Math.PI / 180.0;
   }
}
