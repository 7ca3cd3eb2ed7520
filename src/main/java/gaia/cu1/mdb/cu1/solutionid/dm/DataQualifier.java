package gaia.cu1.mdb.cu1.solutionid.dm;

import gaia.cu1.tools.dm.GaiaRoot;

import java.util.List;

/**
 * A data qualifier: the status a DPC gives to data sets, with the time it was made and a comment.
 */
public interface DataQualifier extends GaiaRoot {

   /**
    * @return the solution id of the qualifier itself, not of the data it qualifies
    */
   @Override
   long getSolutionId();

   /**
    * @return the status given to the qualified data
    */
   DataStatus getStatus();

   /**
    * @param status the status given to the qualified data
    */
   void setStatus(DataStatus status);

   /**
    * @return the qualified data sets; the list itself, open to changes
    */
   List<DataSet> getQualifiedData();

   /**
    * @param qualifiedData the qualified data sets
    */
   void setQualifiedData(List<DataSet> qualifiedData);

   /**
    * @return the DPC that issued the qualifier
    */
   Dpc getQualifierDpc();

   /**
    * @param qualifierDpc the DPC that issued the qualifier
    */
   void setQualifierDpc(Dpc qualifierDpc);

   /**
    * @return when the qualifier was made, in milliseconds since 1970-01-01T00:00Z
    */
   long getGenerationTimeMillis();

   /**
    * @param generationTimeMillis when the qualifier was made, in milliseconds since 1970-01-01T00:00Z
    */
   void setGenerationTimeMillis(long generationTimeMillis);

   /**
    * @return the reason for the qualifier
    */
   String getComment();

   /**
    * @param comment the reason for the qualifier
    */
   void setComment(String comment);
}
