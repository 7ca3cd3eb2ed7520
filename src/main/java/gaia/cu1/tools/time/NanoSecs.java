package gaia.cu1.tools.time;

/**
 * A duration in nanoseconds.
 */
public class NanoSecs {

   private final long nanoSecs;

   /**
    * @param nanoSecs the duration [ns]
    */
   public NanoSecs(long nanoSecs) {
      this.nanoSecs = nanoSecs;
   }

   /**
    * @return the duration in seconds
    */
   public double asSecs() {
      return nanoSecs / 1.0e9;
   }
}
