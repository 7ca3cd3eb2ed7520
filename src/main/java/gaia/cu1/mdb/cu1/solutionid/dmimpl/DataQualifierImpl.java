/*
 * Holds one data qualifier in plain mutable fields: its own solution id, the status it gives, the
 * data sets it names, the issuing DPC, the generation time and the comment. Each setter stores its
 * argument as given, with no check or copy, and each getter returns that field as last set.
 */
package gaia.cu1.mdb.cu1.solutionid.dmimpl;

import gaia.cu1.mdb.cu1.solutionid.dm.DataQualifier;
import gaia.cu1.mdb.cu1.solutionid.dm.DataSet;
import gaia.cu1.mdb.cu1.solutionid.dm.DataStatus;
import gaia.cu1.mdb.cu1.solutionid.dm.Dpc;

import java.util.List;

/**
 * The implementation of {@link DataQualifier}.
 */
public class DataQualifierImpl implements DataQualifier {

   private static final long serialVersionUID = 1L;

   /**
    * The qualifier's own solution id, kept apart from the solution id that each DataSet in
    * qualifiedData carries.
    */
   private long solutionId;

   private DataStatus status;

   /**
    * Stored by reference, so the caller's later changes to the list show through getQualifiedData;
    * null until set.
    */
   private List<DataSet> qualifiedData;

   private Dpc qualifierDpc;

   /**
    * Milliseconds since the epoch; 0 until set, so an unset time reads as 1970-01-01T00:00Z.
    */
   private long generationTimeMillis;

   private String comment;

   @Override
   public long getSolutionId() {
      return solutionId;
   }

   @Override
   public void setSolutionId(long solutionId) {
      this.solutionId = solutionId;
   }

   @Override
   public DataStatus getStatus() {
      return status;
   }

   @Override
   public void setStatus(DataStatus status) {
      this.status = status;
   }

   @Override
   public List<DataSet> getQualifiedData() {
      return qualifiedData;
   }

   @Override
   public void setQualifiedData(List<DataSet> qualifiedData) {
      this.qualifiedData = qualifiedData;
   }

   @Override
   public Dpc getQualifierDpc() {
      return qualifierDpc;
   }

   @Override
   public void setQualifierDpc(Dpc qualifierDpc) {
      this.qualifierDpc = qualifierDpc;
   }

   @Override
   public long getGenerationTimeMillis() {
      return generationTimeMillis;
   }

   @Override
   public void setGenerationTimeMillis(long generationTimeMillis) {
      this.generationTimeMillis = generationTimeMillis;
   }

   @Override
   public String getComment() {
      return comment;
   }

   @Override
   public void setComment(String comment) {
      this.comment = comment;
   }
}
