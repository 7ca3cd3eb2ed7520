package gaia.cu1.mdb.cu1.solutionid.dm;

/**
 * The data processing centres that can issue a data qualifier.
 */
public enum Dpc {
   DPCB, DPCC, DPCE, DPCG, DPCI, DPCT
}
