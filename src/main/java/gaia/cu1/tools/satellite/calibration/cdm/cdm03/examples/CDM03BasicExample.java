package gaia.cu1.tools.satellite.calibration.cdm.cdm03.examples;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.CDM03Basic;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.CcdParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapFillingParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapSpecies;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.WindowParameters;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple examples of how to use the {@link CDM03Basic} class. 
 * 
 *  @see CDM03Basic
 *  
 */
@Deprecated
public class CDM03BasicExample {

    /**
     * Static logger for main; the results are reported through it, not returned.
     */
    private static final Logger logger = LoggerFactory.getLogger(CDM03BasicExample.class);
    
    /**
     * Private so the class is never instantiated; it only holds main.
     */
    private CDM03BasicExample() {}

    /**
     * Main method to run and example. The example constructs the input signal and then calls all
     * necessary setters for variables to the CDM03 model class. Finally, the process method is
     * called which runs the CDM algorithm and provides the output signal.
     */
    public static void main(String[] args) throws GaiaConfigurationException, GaiaInvalidDataException {

        // Must be above zero: the CcdParameters builder throws IllegalArgumentException for a
        // non-positive image area FWC.
        double FWC = BasicParam.Satellite.CCD_PIXELFULLWELLCAPACITY_IMAGESECTION; // image area full well capacity [e]
        double SFWC = 400000.d;       // Serial full well capacity [e]
        double xmax = 4500.d;         // dark CCD xmax in e (maximum quantum efficiency)
        double acLocationOfWindow = 1000; // AC coordinate of window
        // Scaled by 1e-3 before use. The builder rejects a product that is zero or negative, so
        // the scaled period must stay positive.
        double t = BasicParam.Satellite.CCD_LINEDURATION * 1e-3; // image parallel charge transfer period (TDI) [ms]
        double vg = 1.4e-10;          // image area confinement volume [cm3]
        double st = 1e-7;             // serial parallel charge transfer period
        double svg = 2.25e-10;        // serial confinement volume [cm3]
        // Zero is accepted here; the trap filling builder only rejects a negative DOB.
        double dob = 0.d;         // Diffuse optical background [#trapped electron (allowing for photoelectric effect)/s]
        double iLevel = 20000.d;  // Charge injection level in [e]
        // Duration, period and time since injection may each be zero, but a negative value makes
        // the trap filling builder throw.
        int iDur = 4;                 // Charge injection duration in CCD lines [1]
        int iPer = 1000;              // Charge injection period [CCD line]
        int tCi = 2; 					// Time since last charge injection [CCD line]
        // The same beta is passed for both the image area and the serial register. The builder
        // accepts any value in the closed interval [0,1], so 0 is valid.
        double beta = 0.d;          //Parameter to take into account the space-induced operating temperature in the CDM algorithm
        double vth = 1.2175e7; // Electron thermal velocity [cm/s]
        
        // setup image area traps
        List<TrapSpecies> imageAreaTrapSpecies = new ArrayList<TrapSpecies>();
        // These five image area species share one capture cross section. Site counts fall from 5e9
        // to 1e9 and lifetimes from 60 ms to 0.002 ms.
        imageAreaTrapSpecies.add(new TrapSpecies(5e9d, 5e-16d, 60.d)); // sa, a, d; In image area, maximum number of sites for electron capture [#], electron capture cross section [cm3 ms-1], and effective electron lifetime [ms]
        imageAreaTrapSpecies.add(new TrapSpecies(4e9d, 5e-16d, 4.5d)); // sa, a, d; In image area, maximum number of sites for electron capture [#], electron capture cross section [cm3 ms-1], and effective electron lifetime [ms]
        imageAreaTrapSpecies.add(new TrapSpecies(3e9d, 5e-16d, 0.5d)); // sa, a, d; In image area, maximum number of sites for electron capture [#], electron capture cross section [cm3 ms-1], and effective electron lifetime [ms]
        imageAreaTrapSpecies.add(new TrapSpecies(2e9d, 5e-16d, 0.03d)); // sa, a, d; In image area, maximum number of sites for electron capture [#], electron capture cross section [cm3 ms-1], and effective electron lifetime [ms]
        imageAreaTrapSpecies.add(new TrapSpecies(1e9d, 5e-16d, 0.002d)); // sa, a, d; In image area, maximum number of sites for electron capture [#], electron capture cross section [cm3 ms-1], and effective electron lifetime [ms]
        
        // setup serial register traps
        List<TrapSpecies> serialRegisterTrapSpecies = new ArrayList<TrapSpecies>();
        // Two serial register species. Each species list is wrapped in its own TrapParameters
        // below.
        serialRegisterTrapSpecies.add(new TrapSpecies(2e8d, 5.0e-16d, 4.e-4d)); // sa, a, d; In register area, maximum number of sites for electron capture [#], electron capture cross section [cm3 ms-1], and effective electron lifetime [ms]
        serialRegisterTrapSpecies.add(new TrapSpecies(2e9d, 5e-16d, 0.00000035d)); // sa, a, d; In register area, maximum number of sites for electron capture [#], electron capture cross section [cm3 ms-1], and effective electron lifetime [ms]

        TrapParameters imageAreaTraps = new TrapParameters(imageAreaTrapSpecies);
        TrapParameters serialRegisterTraps = new TrapParameters(serialRegisterTrapSpecies);
        
        // setup CCd parameters
        CcdParameters ccdParameters = new CcdParameters.Builder().imageAreaFwc(FWC).serialRegisterFwc(SFWC).parallelTransferPeriod(t).serialTransferPeriod(st)
                .electronThermalVelocity(vth).imageAreaBeta(beta).serialRegisterBeta(beta).imageAreaConfinementVolume(vg)
                .serialRegisterConfinementVolume(svg).build();
        
        // Set window parameters
        WindowParameters windowParameters = new WindowParameters(xmax, acLocationOfWindow);
        
        // Set trap filling parameters
        TrapFillingParameters trapFillingParameters = new TrapFillingParameters.Builder().dob(dob).chargeInjectionLevel(iLevel)
                .chargeInjectionDuration(iDur).chargeInjectionPeriod(iPer).timeSinceChargeInjection(tCi).build();
        
        // A 12 by 12 array. The largest value, 14304.45472, sits at index [6][6], and the other
        // bright pixels are grouped around it.
        double[][] inputSignal = {
                                    {68.00543, 68.00524, 89.14395, 2.16176, 8.07802, 36.46214, 16.01675, 3.47721, 147.1977, 15.6137, 80.24667, 9.40258},
                                    {19.24471, 72.4837, 20.83743, 53.37628, 40.11966, 118.60991, 3.95035, 61.98132, 68.28793, 21.55036, 34.99679, 145.7993},
                                    {71.05146, 41.03856, 15.66796, 57.2084, 113.98876, 14.32874, 14.7547, 64.4495, 42.0842, 87.22083, 9.018458, 218.52889},
                                    {41.42583, 173.4346, 13.01533, 49.87282, 91.08068, 2.79697, 234.69483, 75.80852, .15267, 78.81199, 142.03997, 154.49723},
                                    {43.45657, 114.93566, 12.54661, 151.96571, 31.65723, 84.25855, 313.586, 126.821, 85.8738, 20.6596, 67.3301, 41.9247},
                                    {120.12672, 145.781, 23.7468, 10.9425, 112.08, 2019.41, 5260.73, 1938.17, 213.413, 49.0965, 153.92, 41.4443},
                                    {212.61254, 13.05946, 60.75463, 2.6732, 269.75415, 5345.75431, 14304.45472, 5385.45436, 268.73245, 106.33239, 13.05887, 10.80598},
                                    {106.86162, 61.98256, 135.32628, 92.832, 115.63629, 1982.02656, 5310.17566, 1956.55627, 181.1822, 2.49049, 22.545685, 74.35767},
                                    {55.18697, 13.34268, 64.06024, 22.53729, 219.7634, 230.3028, 275.49654, 80.83676, 32.32221, 98.56234, 19.60025, 6.25127},
                                    {1.11807, 60.82511, 30.61506, 108.6779, 4.23806, 60.07526, 120.09126, 11.14754, 16.23421, 97.76869, 64.26361, 37.32578},
                                    {17.811447, 65.015448, 4.1022, 0.9875, 7.77598, 33.166541, 23.6707, 125.59554, 29.43597, 43.83336, 15.54518, 21.72329},
                                    {91.8194, 107.81535, 52.78698, 103.42626, 22.31219, 21.63211, 23.58508, 127.18733, 81.87019, 44.08948, 61.05707, 50.01025}
                                    };
        
        //initialize the CDM03Basic class
        CDM03Basic cdm03 = new CDM03Basic();
        
        // Every parameter object passed here has already passed its builder checks. build() would
        // have thrown if any field had been left unset.
        cdm03.setInputSignal(inputSignal);
        cdm03.setCCDParameters(ccdParameters);
        cdm03.setWindowParameters(windowParameters);
        cdm03.setTrapFillingParameters(trapFillingParameters);
        cdm03.setIATrapParameters(imageAreaTraps);
        cdm03.setSRTrapParameters(serialRegisterTraps);

        //!!!!Always call the setters before calling the process method
        //run the process method
        cdm03.process();

        // get the charge transfer inefficiency results and display
        logger.info("AL dimension = {}", cdm03.getAlDimension());
        logger.info("AC dimension = {}", cdm03.getAcDimension());
        logger.info("Number of Species = {}", cdm03.getNumberofIASpecies());
        logger.info("TDI gates on = {}", cdm03.getIsGates());
        logger.info("TDI mode on = {}", cdm03.getIsTdi());
        
        logger.info("Done....");
    }
}
