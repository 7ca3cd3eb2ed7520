package gaia.cu1.tools.numeric.interpolation;

import gaia.cu1.tools.numeric.algebra.GVectorNd;

/**
 * An interpolator over a sample of (x, y) points; the caller supplies the implementation.
 */
public interface Interpolator {

   /**
    * Sets the sample to interpolate.
    *
    * @param x the abscissae
    * @param y the values at those abscissae, paired with x by index
    */
   void setSample(GVectorNd x, GVectorNd y);
}
