package gaia.cu1.mdb.cu1.solutionid.dm;

/**
 * The status a data qualifier gives to the data it names.
 */
public enum DataStatus {
   /** The data is withdrawn. */
   RETRACTED,
   /** The data is replaced by newer data. */
   SUPERSEEDED
}
