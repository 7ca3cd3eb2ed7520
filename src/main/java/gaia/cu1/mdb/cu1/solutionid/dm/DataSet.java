package gaia.cu1.mdb.cu1.solutionid.dm;

import java.io.Serializable;

/**
 * A set of data named by its data-model type and the solution id that produced it.
 */
public interface DataSet extends Serializable {

   /**
    * @return the fully qualified name of the data-model interface of the data
    */
   String getMdbDataType();

   /**
    * @param mdbDataType the fully qualified name of the data-model interface of the data
    */
   void setMdbDataType(String mdbDataType);

   /**
    * @return the solution id of the data
    */
   long getSolutionId();

   /**
    * @param solutionId the solution id of the data
    */
   void setSolutionId(long solutionId);
}
