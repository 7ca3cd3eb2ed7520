package gaia.cu1.tools.satellite.calibration.cdm.cdm03;

import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.CcdParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapFillingParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapParameters;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.TrapSpecies;
import gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils.WindowParameters;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CDM03 charge distortion model: the charge transfer inefficiency that radiation-induced traps
 * cause in a CCD. The input signal [e] is indexed [AL line][AC column]; line 0 is read out first and
 * column 0 is nearest the output node.
 * <p>
 * Each line is clocked in TDI mode along xmax image area lines, then each of its pixels along the
 * serial register to the output node (AC location of the window plus the column). In each part, a
 * packet of s electrons fills the volume Vg (s/FWC)^beta and so meets density x volume x transfers
 * traps of a species; an empty trap captures one of its electrons within a transfer period t with the
 * probability 1 - exp(-sigma vth t s / volume). The traps of a species capture
 * (traps - occupied) s / (traps + s) times that probability and release occupied (1 - exp(-t / tau))
 * into the same packet, so charge moves from the leading pixels into the trailing ones. The image area
 * traps of a column keep their charge from line to line, starting from the occupancy the trap-filling
 * history leaves; the serial register traps start each line empty. Electrons are conserved.
 * <p>
 * Always call the setters before calling {@link #process()}.
 */
public class CDM03Basic {

    private static final Logger logger = LoggerFactory.getLogger(CDM03Basic.class);

    /** Injection periods run through before the last one, so that the traps reach their periodic state */
    private static final int SETTLING_PERIODS = 20;

    /** The charge is clocked in TDI mode along the whole image area: no TDI gate is active */
    private final boolean isTdi = true;
    private final boolean isGates = false;

    private double[][] inputSignal;
    private double[][] outputSignal;
    private CcdParameters ccdParameters;
    private WindowParameters windowParameters;
    private TrapFillingParameters trapFillingParameters;
    private TrapParameters iaTrapParameters;
    private TrapParameters srTrapParameters;
    /** Electrons the traps hold when the window arrives and after it has been read out [e] */
    private double initiallyTrapped;
    private double stillTrapped;

    /**
     * The traps of one CCD part (image area or serial register) and the conditions a packet meets there.
     */
    private static final class Part {
        private final List<TrapSpecies> species;
        /** Full well capacity [e], confinement volume [cm^3], beta, transfer period [ms], thermal velocity [cm/ms] */
        private final double fwc, vg, beta, period, vth;

        Part(TrapParameters traps, double fwc, double vg, double beta, double period, double vthCmPerS) {
            this.species = traps.getSpecies();
            this.fwc = fwc;
            this.vg = vg;
            this.beta = beta;
            this.period = period;
            this.vth = vthCmPerS * 1e-3;
        }

        /**
         * One transfer period of a packet past the traps: each species captures from it, then
         * releases part of what it holds into it.
         * 
         * @param s the packet [e]
         * @param transfers the number of transfers the packet makes past the traps
         * @param occupied the electrons each species holds; updated
         * @return the packet after the transfer [e]
         */
        double transfer(double s, double transfers, double[] occupied) {
            for (int k = 0; k < species.size(); k++) {
                TrapSpecies trap = species.get(k);
                double captured = 0.d;
                if (s > 0.d) {
                    double volume = vg * Math.pow(s / fwc, beta);
                    double traps = trap.getDensity() * volume * transfers;
                    double p = 1.d - Math.exp(-trap.getCaptureCrossSection() * vth * period * s / volume);
                    captured = Math.max((traps - occupied[k]) * s / (traps + s) * p, 0.d);
                }
                occupied[k] += captured;
                double released = occupied[k] * (1.d - Math.exp(-period / trap.getReleaseTime()));
                occupied[k] -= released;
                s += released - captured;
            }
            return s;
        }
    }

    /** Sets the input signal [e], indexed [AL line][AC column]. */
    public void setInputSignal(double[][] inputSignal) {
        this.inputSignal = inputSignal;
    }

    /** Sets the CCD parameters. */
    public void setCCDParameters(CcdParameters ccdParameters) {
        this.ccdParameters = ccdParameters;
    }

    /** Sets the window parameters (xmax and AC location). */
    public void setWindowParameters(WindowParameters windowParameters) {
        this.windowParameters = windowParameters;
    }

    /** Sets the trap-filling history (charge injection and diffuse optical background). */
    public void setTrapFillingParameters(TrapFillingParameters trapFillingParameters) {
        this.trapFillingParameters = trapFillingParameters;
    }

    /** Sets the image area trap species. */
    public void setIATrapParameters(TrapParameters iaTrapParameters) {
        this.iaTrapParameters = iaTrapParameters;
    }

    /** Sets the serial register trap species. */
    public void setSRTrapParameters(TrapParameters srTrapParameters) {
        this.srTrapParameters = srTrapParameters;
    }

    /**
     * Runs the model on the input signal; the result is read with {@link #getOutputSignal()}.
     * 
     * @throws GaiaConfigurationException if an input was never set
     */
    public void process() throws GaiaConfigurationException {
        if (inputSignal == null || ccdParameters == null || windowParameters == null
                || trapFillingParameters == null || iaTrapParameters == null || srTrapParameters == null) {
            throw new GaiaConfigurationException("Not all CDM03 inputs were set: always call the setters before calling the process method.");
        }
        int al = getAlDimension();
        int ac = getAcDimension();
        double[][] s = new double[al][];
        for (int i = 0; i < al; i++) {
            s[i] = inputSignal[i].clone();
        }
        Part imageArea = new Part(iaTrapParameters, ccdParameters.getImageAreaFwc(),
                ccdParameters.getImageAreaConfinementVolume(), ccdParameters.getImageAreaBeta(),
                ccdParameters.getParallelTransferPeriod(), ccdParameters.getElectronThermalVelocity());
        Part serialRegister = new Part(srTrapParameters, ccdParameters.getSerialRegisterFwc(),
                ccdParameters.getSerialRegisterConfinementVolume(), ccdParameters.getSerialRegisterBeta(),
                ccdParameters.getSerialTransferPeriod(), ccdParameters.getElectronThermalVelocity());

        double[] initial = initialOccupancy(imageArea);
        initiallyTrapped = ac * sum(initial);
        stillTrapped = 0.d;
        for (int j = 0; j < ac; j++) {
            double[] occupied = initial.clone();
            for (int i = 0; i < al; i++) {
                s[i][j] = imageArea.transfer(s[i][j], windowParameters.getXmax(), occupied);
            }
            stillTrapped += sum(occupied);
        }
        for (int i = 0; i < al; i++) {
            double[] occupied = new double[serialRegister.species.size()];
            for (int j = 0; j < ac; j++) {
                s[i][j] = serialRegister.transfer(s[i][j], windowParameters.getAcLocation() + j, occupied);
            }
            stillTrapped += sum(occupied);
        }
        outputSignal = s;
        logger.info("CDM03: {} x {} pixels, {} e in, {} e out; traps held {} e before and {} e after",
                al, ac, sumAll(inputSignal), sumAll(outputSignal), initiallyTrapped, stillTrapped);
    }

    /**
     * The electrons each image area species holds in one column when the window arrives. Every
     * charge injection period, chargeInjectionDuration lines of chargeInjectionLevel electrons cross
     * the image area; in the lines between injections the traps release, while the diffuse optical
     * background traps DOB electrons a second in each species until its traps are full. The window
     * arrives timeSinceChargeInjection lines after the last injection, once the periodic state is reached.
     */
    private double[] initialOccupancy(Part imageArea) {
        TrapFillingParameters filling = trapFillingParameters;
        double[] occupied = new double[imageArea.species.size()];
        for (int n = 0; n <= SETTLING_PERIODS; n++) {
            for (int line = 0; line < filling.getChargeInjectionDuration(); line++) {
                imageArea.transfer(filling.getChargeInjectionLevel(), windowParameters.getXmax(), occupied);
            }
            int lines = (n < SETTLING_PERIODS) ? filling.getChargeInjectionPeriod() - filling.getChargeInjectionDuration()
                    : filling.getTimeSinceChargeInjection();
            double background = filling.getDOB() * imageArea.period * 1e-3;
            for (int line = 0; line < lines; line++) {
                for (int k = 0; k < occupied.length; k++) {
                    TrapSpecies trap = imageArea.species.get(k);
                    double traps = trap.getDensity() * imageArea.vg * windowParameters.getXmax();
                    occupied[k] += Math.max(Math.min(background, traps - occupied[k]), 0.d);
                    occupied[k] *= Math.exp(-imageArea.period / trap.getReleaseTime());
                }
            }
        }
        return occupied;
    }

    private static double sum(double[] values) {
        double total = 0.d;
        for (double v : values) {
            total += v;
        }
        return total;
    }

    private static double sumAll(double[][] values) {
        double total = 0.d;
        for (double[] row : values) {
            total += sum(row);
        }
        return total;
    }

    /** Returns the output signal [e], shaped as the input; null before {@link #process()}. */
    public double[][] getOutputSignal() {
        return outputSignal;
    }

    /** Returns the number of AL lines of the input signal. */
    public int getAlDimension() {
        return (inputSignal == null) ? 0 : inputSignal.length;
    }

    /** Returns the number of AC columns of the input signal. */
    public int getAcDimension() {
        return (inputSignal == null || inputSignal.length == 0) ? 0 : inputSignal[0].length;
    }

    /** Returns the number of image area trap species. */
    public int getNumberofIASpecies() {
        return (iaTrapParameters == null) ? 0 : iaTrapParameters.getSpecies().size();
    }

    /** Returns whether TDI gates are active: never in this model. */
    public boolean getIsGates() {
        return isGates;
    }

    /** Returns whether the image area is clocked in TDI mode: always in this model. */
    public boolean getIsTdi() {
        return isTdi;
    }

    /** Electrons the image area traps held when the window arrived [e]. */
    double getInitiallyTrapped() {
        return initiallyTrapped;
    }

    /** Electrons all traps still held after the window was read out [e]. */
    double getStillTrapped() {
        return stillTrapped;
    }
}
