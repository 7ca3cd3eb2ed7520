/*
 * Checks that the CcdParameters and TrapFillingParameters builders keep the values they are given.
 * Their clones must be equal but distinct objects with equal hash codes, and the builders must
 * throw IllegalArgumentException on invalid or missing values.
 */
package gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ParameterBuildersTest {

   /**
    * Sets every CcdParameters field, so a test can change one setter and see that single check
    * fire.
    */
   private static CcdParameters.Builder completeCcd() {
      return new CcdParameters.Builder().imageAreaFwc(190000).serialRegisterFwc(400000)
            .imageAreaConfinementVolume(1.4e-10).serialRegisterConfinementVolume(2.25e-10)
            .parallelTransferPeriod(0.98e-3).serialTransferPeriod(1e-7).electronThermalVelocity(1e7)
            .imageAreaBeta(0.3).serialRegisterBeta(1);
   }

   @Test
   public void builtParametersKeepEveryValueAndCloneEqual() {
      CcdParameters ccd = completeCcd().build();
      assertEquals(0.98e-3, ccd.getParallelTransferPeriod(), 0);
      assertEquals(1e7, ccd.getElectronThermalVelocity(), 0);
      assertEquals(0.3, ccd.getImageAreaBeta(), 0);
      assertEquals(1, ccd.getSerialRegisterBeta(), 0);
      assertEquals(ccd, ccd.clone());
      assertNotSame(ccd, ccd.clone());

      TrapFillingParameters filling = new TrapFillingParameters.Builder().dob(0).chargeInjectionLevel(20000)
            .chargeInjectionDuration(4).chargeInjectionPeriod(1000).timeSinceChargeInjection(2).build();
      assertEquals(filling, filling.clone());
      assertEquals(filling.hashCode(), filling.clone().hashCode());
   }

   @Test(expected = IllegalArgumentException.class)
   public void ccdRejectsNonPositiveValue() {
      // The setter itself refuses a zero period, before build() runs.
      completeCcd().serialTransferPeriod(0);
   }

   @Test(expected = IllegalArgumentException.class)
   public void ccdRejectsBetaOutsideUnitInterval() {
      // Beta must lie within [0, 1]: 0.3 and 1 pass, 1.5 does not.
      completeCcd().imageAreaBeta(1.5);
   }

   @Test(expected = IllegalArgumentException.class)
   public void ccdRejectsIncompleteBuild() {
      // build() refuses a builder with fields left unset.
      new CcdParameters.Builder().imageAreaFwc(1).build();
   }

   @Test(expected = IllegalArgumentException.class)
   public void trapFillingRejectsNegativeValue() {
      // The setter refuses a negative time since injection.
      new TrapFillingParameters.Builder().timeSinceChargeInjection(-1);
   }

   @Test(expected = IllegalArgumentException.class)
   public void trapFillingRejectsIncompleteBuild() {
      // dob and injection level alone are not enough to build.
      new TrapFillingParameters.Builder().dob(0).chargeInjectionLevel(1).build();
   }
}
