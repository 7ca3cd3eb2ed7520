package gaia.cu1.tools.satellite.calibration.cdm.cdm03.examples;

import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.CDM03Basic;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.CDM03BasicFactory;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapFillingParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.WindowParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple examples of how to use the {@link CDM03Basic} class. 
 * 
 *  @see CDM03Basic
 *  
 */
@Deprecated
public class CDM03BasicFactoryExample {

    private static Logger logger = LoggerFactory.getLogger(CDM03BasicFactoryExample.class);
    
    /**
     * Private so the class is never instantiated; it only holds main.
     */
    private CDM03BasicFactoryExample() {}

    /**
     * Main method to run and example. The example constructs the input signal and then calls all
     * necessary setters for variables to the CDM03 model class. Finally, the process method is
     * called which runs the CDM algorithm and provides the output signal.
     */
    public static void main(String[] args) throws GaiaConfigurationException {

        double xmax = 4500.d;         // dark CCD xmax in e (maximum quantum efficiency)
        // Passed in the second WindowParameters slot, where the basic example passes an AC window
        // location of 1000.
        double y = 0.d;		         // fractional pixel in FOV
        int iPer = 1000;              // Charge injection period [CCD line]
        // 950 CCD lines since the last injection against a 1000-line period, where the basic
        // example uses 2.
        int tCi = 950;
        // Charge injection level [e] and duration [CCD lines], with the same values as the basic
        // example.
        double iLevel = 20000.d;
        int iDur = 4;
        // Non-zero here, unlike the basic example; any non-negative value passes the builder.
        double dob = 1.d;         // Diffuse optical background [#trapped electron (allowing for photoelectric effect)/s]
        
        WindowParameters windowParameters = new WindowParameters(xmax, y);
        // build() throws IllegalArgumentException unless all five values have been set.
        TrapFillingParameters trapFillingParameters = new TrapFillingParameters.Builder().dob(dob).chargeInjectionLevel(iLevel)
                .chargeInjectionDuration(iDur).chargeInjectionPeriod(iPer).timeSinceChargeInjection(tCi).build();
        
        double[][] inputSignal = {
                                {68.00543, 68.00524, 89.14395, 2.16176, 8.07802, 36.46214, 16.01675, 3.47721, 147.1977, 15.6137, 80.24667, 9.40258},
                                {19.24471, 72.4837, 20.83743, 53.37628, 40.11966, 118.60991, 3.95035, 61.98132, 68.28793, 21.55036, 34.99679, 145.7993},
                                {71.05146, 41.03856, 15.66796, 57.2084, 113.98876, 14.32874, 14.7547, 64.4495, 42.0842, 87.22083, 9.018458, 218.52889},
                                {41.42583, 173.4346, 13.01533, 49.87282, 91.08068, 2.79697, 234.69483, 75.80852, 0.15267, 78.81199, 142.03997, 154.49723},
                                {43.45657, 114.93566, 12.54661, 151.96571, 31.65723, 84.25855, 313.586, 126.821, 85.8738, 20.6596, 67.3301, 41.9247},
                                {120.12672, 145.781, 23.7468, 10.9425, 112.08, 2019.41, 5260.73, 1938.17, 213.413, 49.0965, 153.92, 41.4443},
                                {212.61254, 13.05946, 60.75463, 2.6732, 269.75415, 5345.75431, 14304.45472, 5385.45436, 268.73245, 106.33239, 13.05887, 10.80598},
                                {106.86162, 61.98256, 135.32628, 92.832, 115.63629, 1982.02656, 5310.17566, 1956.55627, 181.1822, 2.49049, 22.545685, 74.35767},
                                {55.18697, 13.34268, 64.06024, 22.53729, 219.7634, 230.3028, 275.49654, 80.83676, 32.32221, 98.56234, 19.60025, 6.25127},
                                {1.11807, 60.82511, 30.61506, 108.6779, 4.23806, 60.07526, 120.09126, 11.14754, 16.23421, 97.76869, 64.26361, 37.32578},
                                {17.811447, 65.015448, 4.1022, 0.9875, 7.77598, 33.166541, 23.6707, 125.59554, 29.43597, 43.83336, 15.54518, 21.72329},
                                {91.8194, 107.81535, 52.78698, 103.42626, 22.31219, 21.63211, 23.58508, 127.18733, 81.87019, 44.08948, 61.05707, 50.01025}
                                };

        //initialize the CDM03Basic class backed by the AS018
        //factory to fill in the "standard" values and parameters
        CDM03Basic cdm03 = CDM03BasicFactory.getAs018Cdm03Model();

        //set all CDM parameters
        cdm03.setInputSignal(inputSignal);
        // Unlike the basic example, no CCD or trap species setters are called; those come from the
        // factory-built model.
        cdm03.setWindowParameters(windowParameters);
        cdm03.setTrapFillingParameters(trapFillingParameters);
        
        //optionally set charge injection level,charge injection period,diffuse optical
		//background etc. Defaults from the AS018 factory are used
		//!!!!Always call the setters before calling the process method
		//run the process method
        cdm03.process();

        // get the output signal
        cdm03.getOutputSignal();
        
        // get the charge transfer inefficiency results
        logger.info("AL dimension = {}", cdm03.getAlDimension());
        logger.info("AC dimension = {}", cdm03.getAcDimension());
        logger.info("Number of image area Species = {}", cdm03.getNumberofIASpecies());
        logger.info("TDI gates on = {}", cdm03.getIsGates());
        logger.info("TDI mode on = {}", cdm03.getIsTdi());
    }
}
