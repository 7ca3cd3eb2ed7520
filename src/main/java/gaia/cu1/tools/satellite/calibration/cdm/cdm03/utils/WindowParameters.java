package gaia.cu1.tools.satellite.calibration.cdm.cdm03.utils;

/**
 * Class to store where a window sits on the CCD for the CDM algorithm. These parameters are:
 * <ul>
 * <li>xmax: the number of image area lines [CCD lines] the charge is clocked along (TDI)</li>
 * <li>The AC location of the window [pixels]: its first column is that many serial transfers
 * away from the output node</li>
 * </ul>
 * <br>
 * The values are validated when the instance is created and can be (re)read through the getters.
 */
public class WindowParameters {

    /** Number of image area lines the charge crosses [CCD lines] */
    private final double xmax;
    /** AC location of the window: serial transfers from its first column to the output node [pixels] */
    private final double acLocation;

    /**
     * Creates the window parameters.
     * 
     * @param xmax the number of image area lines the charge crosses. Can be zero but not negative.
     * @param acLocation the AC location of the window. Can be zero but not negative.
     * @throws IllegalArgumentException if a negative value is passed.
     */
    public WindowParameters(double xmax, double acLocation) {
        if (xmax < 0.d || acLocation < 0.d) {
            throw new IllegalArgumentException("A negative xmax or AC location does not make sense: " +
                    "The values passed were: " + xmax + ", " + acLocation);
        }
        this.xmax = xmax;
        this.acLocation = acLocation;
    }

    /**
     * Returns the number of image area lines the charge crosses [CCD lines].
     * @return the number of image area lines the charge crosses [CCD lines].
     */
    public double getXmax() {
        return xmax;
    }

    /**
     * Returns the AC location of the window [pixels].
     * @return the AC location of the window [pixels].
     */
    public double getAcLocation() {
        return acLocation;
    }
}
