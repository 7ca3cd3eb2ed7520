package gaia.cu1.mdb.cu3.agis.dm;

import gaia.cu1.tools.dm.GaiaRoot;

/**
 * A micro-meteoroid hit on the spacecraft: its time and its size about the three attitude axes,
 * the step in angular rate it gives [mas s^-1].
 */
public interface Hit extends GaiaRoot {

   /**
    * @return the time of the hit [ns]
    */
   long getTime();

   void setTime(long time);

   /**
    * @return the size of the hit about the X axis [mas s^-1]
    */
   double getSizeX();

   void setSizeX(double sizeX);

   /**
    * @return the size of the hit about the Y axis [mas s^-1]
    */
   double getSizeY();

   void setSizeY(double sizeY);

   /**
    * @return the size of the hit about the Z axis [mas s^-1]
    */
   double getSizeZ();

   void setSizeZ(double sizeZ);
}
