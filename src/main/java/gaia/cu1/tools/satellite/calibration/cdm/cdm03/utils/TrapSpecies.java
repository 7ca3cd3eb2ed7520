package gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils;

/**
 * Class to store the parameters of one trap species of the CDM algorithm. These parameters are:
 * <ul>
 * <li>The trap density [cm^-3]: times a confinement volume it gives the number of capture sites met</li>
 * <li>The electron capture cross section [cm^2]</li>
 * <li>The release time constant (effective electron lifetime in a trap) [ms]</li>
 * </ul>
 * <br>
 * The values are validated when the instance is created and can be (re)read through the getters.
 */
public class TrapSpecies {

    /** Trap density [cm^-3] */
    private final double density;
    /** Electron capture cross section [cm^2] */
    private final double captureCrossSection;
    /** Release time constant [ms] */
    private final double releaseTime;

    /**
     * Creates a trap species.
     * 
     * @param density the trap density [cm^-3]. Can be zero but not negative.
     * @param captureCrossSection the electron capture cross section [cm^2]. Can be zero but not negative.
     * @param releaseTime the release time constant [ms]. Should always be >0.
     * @throws IllegalArgumentException if a value is outside its range.
     */
    public TrapSpecies(double density, double captureCrossSection, double releaseTime) {
        if (density < 0.d || captureCrossSection < 0.d) {
            throw new IllegalArgumentException("A negative trap density or capture cross section does not make sense: " +
                    "The values passed were: " + density + ", " + captureCrossSection);
        }
        if (releaseTime <= 0.d) {
            throw new IllegalArgumentException("A non-positive release time does not make sense: " +
                    "The value passed was: " + releaseTime);
        }
        this.density = density;
        this.captureCrossSection = captureCrossSection;
        this.releaseTime = releaseTime;
    }

    /**
     * Returns the trap density [cm^-3].
     * @return the trap density [cm^-3].
     */
    public double getDensity() {
        return density;
    }

    /**
     * Returns the electron capture cross section [cm^2].
     * @return the electron capture cross section [cm^2].
     */
    public double getCaptureCrossSection() {
        return captureCrossSection;
    }

    /**
     * Returns the release time constant [ms].
     * @return the release time constant [ms].
     */
    public double getReleaseTime() {
        return releaseTime;
    }
}
