package gaia.cu1.tools.util.solutionid;

/**
 * Hands out solution ids: each larger than the one before and at least the current time in
 * milliseconds, so the ids of separate runs differ too.
 */
public class SolutionIdFactory {

   /** The last id handed out */
   private long last;

   /**
    * @return a new solution id
    */
   public synchronized long getNextSolutionId() {
      last = Math.max(last + 1, System.currentTimeMillis());
      return last;
   }
}
