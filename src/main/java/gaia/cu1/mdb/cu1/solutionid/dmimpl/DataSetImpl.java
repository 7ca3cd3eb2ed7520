/*
 * Holds one qualified data set as a data-model type name and a solution id, both stored and read
 * with no checks.
 */
package gaia.cu1.mdb.cu1.solutionid.dmimpl;

import gaia.cu1.mdb.cu1.solutionid.dm.DataSet;

/**
 * The implementation of {@link DataSet}.
 */
public class DataSetImpl implements DataSet {

   private static final long serialVersionUID = 1L;

   /**
    * Null until set.
    */
   private String mdbDataType;

   /**
    * Zero until set.
    */
   private long solutionId;

   @Override
   public String getMdbDataType() {
      return mdbDataType;
   }

   @Override
   public void setMdbDataType(String mdbDataType) {
      this.mdbDataType = mdbDataType;
   }

   @Override
   public long getSolutionId() {
      return solutionId;
   }

   @Override
   public void setSolutionId(long solutionId) {
      this.solutionId = solutionId;
   }
}
