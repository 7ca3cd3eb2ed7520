/*
 * Holds one micro-meteoroid hit in plain fields: its solution id, its time and the angular-rate
 * step about each of the X, Y and Z axes. Each setter stores its value with no range check.
 */
package gaia.cu1.mdb.cu3.agis.dmimpl;

import gaia.cu1.mdb.cu3.agis.dm.Hit;

/**
 * Data-model implementation of {@link Hit}.
 */
public class HitImpl implements Hit {

   private static final long serialVersionUID = 1L;

   private long solutionId;

   /**
    * Time of the hit in nanoseconds; 0 until set.
    */
   private long time;

   /**
    * An angular-rate step in mas s^-1; 0.0 until set, so an unset axis cannot be told from a
    * zero-size hit.
    */
   private double sizeX;

   private double sizeY;

   private double sizeZ;

   @Override
   public long getSolutionId() {
      return solutionId;
   }

   @Override
   public void setSolutionId(long solutionId) {
      this.solutionId = solutionId;
   }

   @Override
   public long getTime() {
      return time;
   }

   @Override
   public void setTime(long time) {
      this.time = time;
   }

   @Override
   public double getSizeX() {
      return sizeX;
   }

   @Override
   public void setSizeX(double sizeX) {
      this.sizeX = sizeX;
   }

   @Override
   public double getSizeY() {
      return sizeY;
   }

   @Override
   public void setSizeY(double sizeY) {
      this.sizeY = sizeY;
   }

   @Override
   public double getSizeZ() {
      return sizeZ;
   }

   @Override
   public void setSizeZ(double sizeZ) {
      this.sizeZ = sizeZ;
   }
}
