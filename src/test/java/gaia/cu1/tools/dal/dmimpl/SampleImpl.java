package gaia.cu1.tools.dal.dmimpl;

import gaia.cu1.tools.dal.dm.Sample;

/** The implementation of {@link Sample} by the dm/dmimpl naming rule. */
public class SampleImpl implements Sample {

   private static final long serialVersionUID = 1L;

   private long solutionId;

   @Override
   public long getSolutionId() {
      return solutionId;
   }

   @Override
   public void setSolutionId(long solutionId) {
      this.solutionId = solutionId;
   }
}
