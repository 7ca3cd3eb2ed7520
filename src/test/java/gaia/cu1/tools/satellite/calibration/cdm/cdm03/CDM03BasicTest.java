/*
 * Exercises the CDM03Basic charge-trapping model built by CDM03BasicFactory.getAs018Cdm03Model.
 * Each run sets the input signal, window and trap-filling history in that order, calls process(),
 * then reads the output and the trapped-charge totals. The checks cover electron conservation, how
 * filling history sets the initial trap occupancy, exact pass-through when there are no trap
 * species, where released charge lands, and the refusal to process without input. Both example
 * programs are also run to see that they finish without throwing.
 */
package gaia.cu1.tools.satellite.calibration.cdm.cdm03;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.examples.CDM03BasicExample;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.examples.CDM03BasicFactoryExample;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapFillingParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapSpecies;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.WindowParameters;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class CDM03BasicTest {

    /** A 12 x 12 background of 50 e with a bright pixel at [6][6], as the examples' signal */
    private static double[][] signal() {
        // Built fresh on each call, so a test can compare against signal() after the model has
        // used an earlier one.
        double[][] s = new double[12][12];
        for (double[] row : s) {
            Arrays.fill(row, 50.d);
        }
        s[6][6] = 14304.45472;
        return s;
    }

    /**
     * Only dob, injection level and time since injection vary; the injection duration of 4 and
     * period of 1000 stay fixed.
     */
    private static TrapFillingParameters filling(double dob, double level, int sinceInjection) {
        return new TrapFillingParameters.Builder().dob(dob).chargeInjectionLevel(level).chargeInjectionDuration(4)
                .chargeInjectionPeriod(1000).timeSinceChargeInjection(sinceInjection).build();
    }

    /** The standard model (the values of CDM03BasicExample) run on a signal with a window and history */
    private static CDM03Basic run(double[][] in, double acLocation, TrapFillingParameters filling)
            throws GaiaConfigurationException {
        CDM03Basic cdm03 = CDM03BasicFactory.getAs018Cdm03Model();
        cdm03.setInputSignal(in);
        cdm03.setWindowParameters(new WindowParameters(4500.d, acLocation));
        cdm03.setTrapFillingParameters(filling);
        cdm03.process();
        return cdm03;
    }

    private static double total(double[][] s) {
        double t = 0.d;
        for (double[] row : s) {
            for (double v : row) {
                t += v;
            }
        }
        return t;
    }

    @Test
    public void basicExampleConservesElectrons() throws Exception {
        // Only checks that the example's main finishes without throwing.
        CDM03BasicExample.main(new String[0]);
        double[][] in = signal();
        CDM03Basic cdm03 = run(in, 1000.d, filling(0.d, 20000.d, 2));
        assertEquals(12, cdm03.getAlDimension());
        assertEquals(12, cdm03.getAcDimension());
        assertEquals(5, cdm03.getNumberofIASpecies());
        assertTrue(cdm03.getIsTdi());
        assertFalse(cdm03.getIsGates());
        double[][] out = cdm03.getOutputSignal();
        assertEquals(12, out.length);
        assertEquals(12, out[11].length);
        assertTrue(cdm03.getInitiallyTrapped() > 0.d);
        // Electrons are conserved: input plus the charge trapped at the start equals output plus
        // the charge still trapped at the end, within 1e-9 of the input total.
        assertEquals(total(in) + cdm03.getInitiallyTrapped(), total(out) + cdm03.getStillTrapped(), 1e-9 * total(in));
        // process() leaves the caller's input array unchanged.
        assertEquals(14304.45472, in[6][6], 0.d);
    }

    @Test
    public void factoryExampleMovesCharge() throws Exception {
        CDM03BasicFactoryExample.main(new String[0]);
        CDM03Basic cdm03 = run(signal(), 0.d, filling(1.d, 20000.d, 950));
        double[][] out = cdm03.getOutputSignal();
        // The bright pixel loses charge. The pixels just past it, [7][6] and [6][7], end up above
        // their neighbours [7][5] and [6][8].
        assertTrue(out[6][6] < 14304.45472);
        assertTrue(out[7][6] > out[7][5]);
        assertTrue(out[6][7] > out[6][8]);
    }

    @Test
    public void trapFillingHistorySetsInitialOccupancy() throws Exception {
        // These runs differ only in filling history: 2 versus 950 since injection with no dob, and
        // dob 1 with no injection.
        double justInjected = run(signal(), 0.d, filling(0.d, 20000.d, 2)).getInitiallyTrapped();
        double longAfter = run(signal(), 0.d, filling(0.d, 20000.d, 950)).getInitiallyTrapped();
        double background = run(signal(), 0.d, filling(1.d, 0.d, 950)).getInitiallyTrapped();
        assertTrue(justInjected > longAfter);
        assertTrue(longAfter > 0.d);
        assertTrue(background > 0.d);
        // With neither dob nor injection level, no charge starts trapped.
        assertEquals(0.d, run(signal(), 0.d, filling(0.d, 0.d, 950)).getInitiallyTrapped(), 0.d);
    }

    @Test
    public void noTrapsGivesInputBack() throws Exception {
        CDM03Basic cdm03 = CDM03BasicFactory.getAs018Cdm03Model();
        // Empty species lists for both the image area and the serial register leave nothing to
        // trap, so the output must equal the input exactly.
        cdm03.setIATrapParameters(new TrapParameters(Collections.<TrapSpecies>emptyList()));
        cdm03.setSRTrapParameters(new TrapParameters(Collections.<TrapSpecies>emptyList()));
        cdm03.setInputSignal(signal());
        cdm03.setWindowParameters(new WindowParameters(4500.d, 1000.d));
        cdm03.setTrapFillingParameters(filling(1.d, 20000.d, 2));
        cdm03.process();
        double[][] out = cdm03.getOutputSignal();
        for (int i = 0; i < out.length; i++) {
            assertArrayEquals(signal()[i], out[i], 0.d);
        }
    }

    @Test
    public void serialRegisterTakesLittleCharge() throws Exception {
        CDM03Basic cdm03 = CDM03BasicFactory.getAs018Cdm03Model();
        cdm03.setIATrapParameters(new TrapParameters(Collections.<TrapSpecies>emptyList()));
        cdm03.setInputSignal(signal());
        cdm03.setWindowParameters(new WindowParameters(4500.d, 1000.d));
        // Only the serial register species remain, and zero dob and zero injection leave them
        // empty at the start.
        cdm03.setTrapFillingParameters(filling(0.d, 0.d, 0));
        cdm03.process();
        double[][] out = cdm03.getOutputSignal();
        // The standard serial register species capture with cross sections of 5e-16 cm^2
        assertEquals(50.d, out[0][0], 0.01d);
        // The bright pixel keeps all but at most one electron.
        assertEquals(14304.45472, out[6][6], 1.d);
    }

    @Test
    public void brightPixelLeavesTrailingTail() throws Exception {
        double[][] in = new double[5][5];
        in[1][1] = 10000.d;
        // A 5 x 5 field that is zero apart from [1][1], with window location 10 and no filling
        // history.
        double[][] out = run(in, 10.d, filling(0.d, 0.d, 0)).getOutputSignal();
        assertTrue(out[1][1] < 10000.d);
        assertTrue(out[2][1] > 0.d);
        assertTrue(out[1][2] > 0.d);
        for (int k = 0; k < 5; k++) {
            // Row 0 and column 0 lie before the bright pixel on both axes and stay exactly zero,
            // so released charge lands only at higher indices.
            assertEquals(0.d, out[0][k], 0.d);
            assertEquals(0.d, out[k][0], 0.d);
        }
    }

    @Test(expected = GaiaConfigurationException.class)
    public void processWithoutInputFails() throws Exception {
        CDM03Basic cdm03 = CDM03BasicFactory.getAs018Cdm03Model();
        cdm03.setWindowParameters(new WindowParameters(4500.d, 0.d));
        cdm03.setTrapFillingParameters(filling(0.d, 0.d, 0));
        // setInputSignal is never called, so process() must throw GaiaConfigurationException.
        cdm03.process();
    }
}
