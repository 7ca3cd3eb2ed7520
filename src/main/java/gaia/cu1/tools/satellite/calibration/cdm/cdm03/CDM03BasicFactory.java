package gaia.cu1.tools.satellite.calibration.cdm.cdm03;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.CcdParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapSpecies;

import java.util.Arrays;

/**
 * Builds {@link CDM03Basic} models with standard CCD parameters and trap species filled in (TDI on,
 * gates off). The caller then sets the input signal, the window and the trap-filling history.
 * <p>
 * The standard values are those of the CDM03BasicExample, the only ones at hand.
 */
public final class CDM03BasicFactory {

    private CDM03BasicFactory() {
    }

    /**
     * Returns a model with the standard CCD parameters, five image area and two serial register
     * trap species.
     * 
     * @return the model; its signal, window and trap filling are still to be set
     */
    public static CDM03Basic getAs018Cdm03Model() {
        CDM03Basic cdm03 = new CDM03Basic();
        cdm03.setCCDParameters(new CcdParameters.Builder()
                .imageAreaFwc(BasicParam.Satellite.CCD_PIXELFULLWELLCAPACITY_IMAGESECTION)
                .serialRegisterFwc(400000.d)
                .parallelTransferPeriod(BasicParam.Satellite.CCD_LINEDURATION * 1e-3) // [micro-s] to [ms]
                .serialTransferPeriod(1e-7)
                .electronThermalVelocity(1.2175e7)
                .imageAreaBeta(0.d).serialRegisterBeta(0.d)
                .imageAreaConfinementVolume(1.4e-10).serialRegisterConfinementVolume(2.25e-10)
                .build());
        cdm03.setIATrapParameters(new TrapParameters(Arrays.asList(
                new TrapSpecies(5e9d, 5e-16d, 60.d),
                new TrapSpecies(4e9d, 5e-16d, 4.5d),
                new TrapSpecies(3e9d, 5e-16d, 0.5d),
                new TrapSpecies(2e9d, 5e-16d, 0.03d),
                new TrapSpecies(1e9d, 5e-16d, 0.002d))));
        cdm03.setSRTrapParameters(new TrapParameters(Arrays.asList(
                new TrapSpecies(2e8d, 5.0e-16d, 4.e-4d),
                new TrapSpecies(2e9d, 5e-16d, 0.00000035d))));
        return cdm03;
    }
}
