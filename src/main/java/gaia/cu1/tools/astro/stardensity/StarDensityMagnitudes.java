package gaia.cu1.tools.astro.stardensity;

import gaia.cu1.tools.exception.GaiaInvalidDataException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The magnitude part of StarDensity.
 *
 */
public class StarDensityMagnitudes {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(StarDensityMagnitudes.class.getName());

    /** Array of lower bounds of magnitude bins. */
    private final float[] magsBeg;

    /** Array of upper bounds of magnitude bins. */
    private final float[] magsEnd;

    /** Constant bin size of magnitude bins. */
    private final float binSize;

    /**
     * Initialize bin boundaries from given table.
     * @param magnitudeTable input table
     * @throws FitsException if there is a problem
     * @throws GaiaInvalidDataException if there are less than 2 bins
     */
    StarDensityMagnitudes(BinaryTableHDU magnitudeTable) throws FitsException, GaiaInvalidDataException {

        // Only the first row of column 0 is used, as the lower bounds of the bins.
        float[][] twodimCol = (float[][]) magnitudeTable.getColumn(0);
        magsBeg = twodimCol[0];
        int nrMags = magsBeg.length;

        // The width is derived from two bounds, so at least two are required.
        if (nrMags < 2) {
            throw new GaiaInvalidDataException("Less than 2 bins, can't estalish bin size.");
        }

        // get bin width
        binSize = magsBeg[1] - magsBeg[0];

        // Every upper bound is its lower bound plus the width taken from the first two bounds, so
        // the grid is treated as uniform.
        magsEnd = new float[nrMags];
        for (int m = 0; m < nrMags; m++) {
            magsEnd[m] = magsBeg[m] + binSize;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("MAGGRID column is: {}", magnitudeTable.findColumn("MAGGRID"));
            logger.debug("MAGGRID contents: {}", Arrays.toString(magsBeg));
            logger.debug("magsEnd contents: {}", Arrays.toString(magsEnd));

            logger.debug("===== HEADER OF HDU =====");
            Header metadata = magnitudeTable.getHeader();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(byteArrayOutputStream);
            metadata.dumpHeader(ps);
            logger.debug(new String(byteArrayOutputStream.toByteArray()));
        }
    }

    /**
     * Get magnitude bin.
     * @param magBinEnd upper boundary of magnitude bin
     * @return magnitude bin index
     */
    public int getMagBinIdx(double magBinEnd) {
        // With a minimum of 4.0 and width 0.5, the end 6.0 gives round(4.0) - 1 = 3, the bin
        // from 5.5 to 6.0.
        return (int) Math.round((magBinEnd - getMinimum()) / getBinSize()) - 1;
    }

    /**
     * Return number of magnitude bins.
     * @return number of magnitude bins
     */
    public int getNumberOfBins() {
        return magsBeg.length;
    }

    /**
     * Return lower bound of magnitude bins.
     * @param iBin bin number
     * @return lower bound of the given bin number
     */
    public float getLowerBound(int iBin) {
        return magsBeg[iBin];
    }

    /**
     * Return bin size.
     * @return bin size
     */
    public float getBinSize() {
        return binSize;
    }

    /**
     * Return the lowest magnitude bin's lower bound.
     * @return minimum
     */
    public float getMinimum() {
        return magsBeg[0];
    }

    /**
     * Return the highest magnitude bin's upper bound.
     * @return maximum
     */
    public float getMaximum() {
        // Equals the last lower bound plus the width.
        return magsEnd[magsEnd.length - 1];
    }

    /**
     * Returns a copy of the upper bounds of magnitude bins.
     * @return upper bounds of magnitude bins
     */
    public float[] getUpperBounds() {
        // A copy, so callers cannot alter the stored bounds.
        return Arrays.copyOf(magsEnd, magsEnd.length);
    }

    /**
     * Get all magnitude bins' end values up to the one just after a given maximum
     * magnitude value.
     * @param maxMagnitude given magnitude
     * @return all magnitude bins' end values underneath a given magnitude
     */
    public float[] getUpperBoundsUpTo(float maxMagnitude) {
        // Counts the bin ends from the minimum up to maxMagnitude, rounded. Minimum 4.0, width 0.5
        // and maxMagnitude 6.0 give four ends: 4.5, 5.0, 5.5, 6.0. A value more than half a width
        // below the minimum gives a negative length, and the array creation throws.
        int magBinEndLength = Math.round((maxMagnitude - getMinimum()) / getBinSize());

        float[] magBinEndArr = new float[magBinEndLength];
        for (int i = 0; i < magBinEndLength; i++) {
            // Ends are recomputed from the minimum and width rather than read from magsEnd, so
            // they can go past getMaximum.
            magBinEndArr[i] = getMinimum() + (i + 1) * getBinSize();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(Arrays.toString(magBinEndArr));
        }
        return magBinEndArr;
    }
}
