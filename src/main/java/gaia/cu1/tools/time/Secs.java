package gaia.cu1.tools.time;

/**
 * A duration in seconds.
 */
public class Secs {

   private final double secs;

   /**
    * @param secs the duration [s]
    */
   public Secs(double secs) {
      this.secs = secs;
   }

   /**
    * @return the duration in nanoseconds, rounded to the nearest one
    */
   public long asNanoSecs() {
      return Math.round(secs * 1.0e9);
   }
}
