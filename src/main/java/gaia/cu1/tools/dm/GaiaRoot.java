package gaia.cu1.tools.dm;

import java.io.Serializable;

/**
 * The root interface of all data-model objects.
 */
public interface GaiaRoot extends Serializable {

   /**
    * @return the identifier of the solution that produced this object
    */
   long getSolutionId();

   /**
    * @param solutionId the identifier of the solution that produced this object
    */
   void setSolutionId(long solutionId);
}
