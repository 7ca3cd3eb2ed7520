package gaia.cu1.tools.astro.stardensity;

import edu.jhu.htm.core.HTMException;
import edu.jhu.htm.core.HTMindexImp;
import edu.jhu.htm.core.Vector3d;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.interpolation.HouseholderSpline;
import gaia.cu1.tools.numeric.interpolation.LinearInterpolator;
import gaia.cu1.tools.numeric.sort.HeapSort;
import gaia.cu1.tools.numeric.sort.Sorter;
import gaia.cu1.tools.util.GpdbMultiDimReader;
import gaia.cu1.tools.util.GpdbMultiDimReaderJarImpl;
import gaia.cu1.tools.util.props.PropertyLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.TreeMap;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Star Density map access. Reads HTM projected star densities from the gaiatools
 * GPDB. Supports access via sky coordinates, HTM index, or HTM vector. Provides
 * mean and cumulative stellar density and cumulative stellar density fit
 * (Householder spline). Also provides number of stars in the map and computes the
 * sky fraction for a given density.
 *
 */
public class StarDensity {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(StarDensity.class);

    /** htmIndex object from htmcoord library. */
    private final HTMindexImp htmIndex;

    /** Number of HTM fields. */
    private int nrFields;

    /**
     * Star density values. First dimension is magnitudes (0:33), second is fields
     * (0:len).
     */
    private float[][] densities;

    /**
     * Cumulative star densities . First dimension is magnitudes (0:33), second is
     * fields (0:len).
     */
    private double[][] densitiesCumul;

    /** Minimum densities cumulative per magnitude (0:33). */
    private double[] minDensCumul;

    /** Maximum densities cumulative per magnitude (0:33). */
    private double[] maxDensCumul;

    /** HTM ID's. */
    private String htmIds[];

    /** HTM pixel areas. */
    private double[] htmAreas;

    /** Total area. */
    private double totalHtmArea;

    /** Map of HTM ID --> corresponding index in HTM column). */
    private TreeMap<String, Integer> htmTree;

    /** Magnitudes. */
    private StarDensityMagnitudes magnitudes;

    /**
     * Cumulative star densities of the cumulative star densities in each HTM pixel
     * and areas of the corresponding HTM pixels, sorted by cumulative density. First
     * 1st dimension is magnitudes (0:33). Second dimension is 0:1 (0=densities,
     * 1=area). Third dimension is fields (0:len). To be generated from
     * densitiesCumul before first use for each magnitude (init to null).
     */
    private double[][][] sortedCumDensCumArea;

    /**
     * Constructor, loading the star density data.
     * @throws GaiaException if the loading fails
     */
    public StarDensity() throws GaiaException {
        // The argument 6 must match the HTM level of the IDs in the file's HTMID column. Otherwise
        // lookups return IDs missing from htmTree and getHtmPixIdx fails. The index is built
        // before loading because the debug consistency check in loadStarDensityData already calls
        // lookup.
        htmIndex = new HTMindexImp(6);
        loadStarDensityData();
    }

    /**
     * Return the mean stellar density for the given position and magnitude bin.
     * @param raDeg right ascension, in degrees
     * @param decDeg declination, in degrees
     * @param magBinEnd upper boundary of magnitude bin
     * @return mean stellar density
     * @throws GaiaException if there is a problem
     */
    public double getDensity(double raDeg, double decDeg, double magBinEnd) throws GaiaException {
        checkMagValid(magBinEnd);
        return densities[getMagBinIdx(magBinEnd)][getHtmPixIdx(raDeg, decDeg)];
    }

    /**
     * Return the mean stellar density for the given HTM pixel vector position and
     * magnitude bin.
     * @param pointing HTM pixel vector
     * @param magBinEnd upper boundary of magnitude bin
     * @return mean stellar density
     * @throws GaiaException if there is a problem
     */
    public double getDensity(Vector3d pointing, double magBinEnd) throws GaiaException {
        checkMagValid(magBinEnd);
        return densities[getMagBinIdx(magBinEnd)][getHtmPixIdx(pointing)];
    }

    /**
     * Return maximum stellar density for the given magnitude bin.
     * @param magBinEnd upper boundary of magnitude bin
     * @return maximum stellar density
     * @throws GaiaException if there is a problem
     */
    public double getDensityMax(double magBinEnd) throws GaiaException {
        checkMagValid(magBinEnd);
        return getMax(densities[getMagBinIdx(magBinEnd)]);
    }

    /**
     * Return minimum stellar density for the given magnitude bin.
     * @param magBinEnd upper boundary of magnitude bin
     * @return minimum stellar density
     * @throws GaiaException if there is a problem
     */
    public double getDensityMin(double magBinEnd) throws GaiaException {
        checkMagValid(magBinEnd);
        return getMin(densities[getMagBinIdx(magBinEnd)]);
    }

    /**
     * Return the sum stellar density for both given FoV positions and the given
     * magnitude bin.
     * @param fov1Pointing first HTM pixel vector position
     * @param fov2Pointing second HTM pixel vector position
     * @param magBinEnd upper boundary of magnitude bin
     * @return stellar density
     * @throws GaiaException if there is a problem
     */
    public double getDensity2Fov(Vector3d fov1Pointing, Vector3d fov2Pointing, double magBinEnd) throws GaiaException {
        checkMagValid(magBinEnd);
        int magBinIdx = getMagBinIdx(magBinEnd);
        // Two pointings that fall in the same pixel count that pixel's density twice.
        return densities[magBinIdx][getHtmPixIdx(fov1Pointing)] + densities[magBinIdx][getHtmPixIdx(fov2Pointing)];
    }

    /**
     * Return the sum stellar density for two given sky positions and the given
     * magnitude bin.
     * @param ra1Deg first sky right ascension, in degrees
     * @param dec1Deg first sky declination, in degrees
     * @param ra2Deg second sky right ascension, in degrees
     * @param dec2Deg second sky declination, in degrees
     * @param magBinEnd upper boundary of magnitude bin
     * @return stellar density
     * @throws GaiaException if there is a problem
     */
    public double getDensity2Fov(double ra1Deg, double dec1Deg, double ra2Deg, double dec2Deg, double magBinEnd)
            throws GaiaException {
        checkMagValid(magBinEnd);
        int magBinIdx = getMagBinIdx(magBinEnd);
        return densities[magBinIdx][getHtmPixIdx(ra1Deg, dec1Deg)]
                + densities[magBinIdx][getHtmPixIdx(ra2Deg, dec2Deg)];
    }

    /**
     * Return the cumulative stellar density for the given sky position and magnitude
     * bin. Cumulative in the sense that number of stars with apparent magnitude
     * between 4.5 and cumulativeMag is provided.
     * @param raDeg right ascension, in degrees
     * @param decDeg declination, in degrees
     * @param cumulativeMag cumulative magnitude
     * @return cumulative stellar density
     * @throws GaiaException if there is a problem
     */
    public double getCumulDensity(double raDeg, double decDeg, double cumulativeMag) throws GaiaException {
        checkMagValid(cumulativeMag);
        return densitiesCumul[getMagBinIdx(cumulativeMag)][getHtmPixIdx(raDeg, decDeg)];
    }

    /**
     * Return the cumulative stellar density for the given HTM pixel vector position
     * and magnitude bin. Cumulative in the sense that number of stars with apparent
     * magnitude between 4.5 and cumulativeMag is provided.
     * @param pointing HTM pixel vector position
     * @param cumulativeMag cumulative magnitude
     * @return cumulative stellar density
     * @throws GaiaException if there is a problem
     */
    public double getCumulDensity(Vector3d pointing, double cumulativeMag) throws GaiaException {
        checkMagValid(cumulativeMag);
        return densitiesCumul[getMagBinIdx(cumulativeMag)][getHtmPixIdx(pointing)];
    }

    /**
     * This method provides the cumulative stellar density at a given sky fraction.
     * Cumulative in the sense that number of stars with apparent magnitude between
     * 4.5 and cumulativeMag is provided. This method works the other way around as
     * getSkyFraction.
     * @param skyFraction parameter value between [0.0 .. 1.0]
     * @param cumulativeMag cumulative magnitude
     * @return cumulative stellar density
     * @throws GaiaException if there is a problem
     */
    public double getCumulDensity(double skyFraction, double cumulativeMag) throws GaiaException {
        // Unlike the positional lookups, this one requires cumulativeMag to lie exactly on the bin
        // grid, because the sorted table is built for whole bins only.
        checkMagBinEndValid(cumulativeMag);
        checkSkyFractionValid(skyFraction);

        double stellarDensity;
        int location;

        int magBinIdx = getMagBinIdx(cumulativeMag);

        // generate data for functions (first time only)
        if (sortedCumDensCumArea[magBinIdx] == null) {
            generateCumulData(magBinIdx);
        }
        // Fractions 0 and 1 are read straight from the ends of the sorted row, so no search runs
        // at a key of exactly the full area or zero.
        if (skyFraction == 0) {
            stellarDensity = sortedCumDensCumArea[magBinIdx][0][nrFields - 1]; // greatest density
        } else if (skyFraction == 1) {
            stellarDensity = sortedCumDensCumArea[magBinIdx][0][0]; // least density
        } else {
            // do binary search to find parameter density
            location = Arrays.binarySearch(sortedCumDensCumArea[magBinIdx][1], (1 - skyFraction) * totalHtmArea);
            if (location >= 0) {
                // found a key in the array equal to the query parameter
                stellarDensity = sortedCumDensCumArea[magBinIdx][0][location];
            } else {
                // On a miss binarySearch returns -(insertion point) - 1. This recovers the
                // insertion point, the first index whose cumulative area exceeds the key.
                location = -location - 1;
                // insertion point may lie outside the array: clamp to least/greatest density
                if (location == 0) {
                    stellarDensity = sortedCumDensCumArea[magBinIdx][0][0];
                } else if (location >= nrFields) {
                    stellarDensity = sortedCumDensCumArea[magBinIdx][0][nrFields - 1];
                } else {
                    // Interpolates linearly between the two neighbouring cumulative areas. Indices
                    // location - 1 and location are in range because both ends were handled above.
                    stellarDensity = LinearInterpolator.getValue(sortedCumDensCumArea[magBinIdx][1][location - 1],
                            sortedCumDensCumArea[magBinIdx][1][location], sortedCumDensCumArea[magBinIdx][0][location - 1],
                            sortedCumDensCumArea[magBinIdx][0][location], (1 - skyFraction) * totalHtmArea);
                }
            }
        }
        return stellarDensity;
    }

    /**
     * Return the maximum cumulative stellar density for the given magnitude bin.
     * Cumulative in the sense that number of stars with apparent magnitude between
     * 4.5 and cumulativeMag is provided.
     * @param cumulativeMag cumulative magnitude
     * @return cumulative stellar density
     * @throws GaiaException if there is a problem
     */
    public double getCumulDensityMax(double cumulativeMag) throws GaiaException {
        checkMagValid(cumulativeMag);
        return getMax(densitiesCumul[getMagBinIdx(cumulativeMag)]);
    }

    /**
     * Return minimum cumulative stellar density for the given magnitude bin.
     * Cumulative in the sense that number of stars with apparent magnitude between
     * 4.5 and cumulativeMag is provided.
     * @param cumulativeMag cumulative magnitude
     * @return cumulative stellar density
     * @throws GaiaException if there is a problem
     */
    public double getCumulDensityMin(double cumulativeMag) throws GaiaException {
        checkMagValid(cumulativeMag);
        return getMin(densitiesCumul[getMagBinIdx(cumulativeMag)]);
    }

    /**
     * Cumulative density fit using a Householder spline.
     * @param raDeg right ascension, in degrees
     * @param decDeg declination, in degrees
     * @param magBeg lower boundary of magnitude range
     * @param magEnd end magnitude of magnitude range
     * @return Householder spline object
     * @throws GaiaException if there is a problem
     */
    public HouseholderSpline getCumulDensityFit(double raDeg, double decDeg, double magBeg, double magEnd)
            throws GaiaException {
        return getCumulDensityFit(getHtmPixIdx(raDeg, decDeg), magBeg, magEnd);
    }

    /**
     * Cumulative density fit using a Householder spline.
     * @param htmPixIdx HTM pixel index
     * @param magBeg lower boundary of magnitude range
     * @param magEnd end magnitude of magnitude range
     * @return Householder spline object
     */
    public HouseholderSpline getCumulDensityFit(int htmPixIdx, double magBeg, double magEnd) {

        // get bin
        float magBinWidth = magnitudes.getBinSize();
        // get begin magnitude of first relevant bin
        double fitMagBeg = (magBeg % magBinWidth == 0) ? magBeg : magBinWidth * ((int) (magBeg / magBinWidth));
        // get end magnitude of last relevant bin
        double fitMagEnd = (magEnd % magBinWidth == 0) ? magEnd : magBinWidth * ((int) (magEnd / magBinWidth) + 1);

        // fitMagBeg is rounded down and fitMagEnd up to the bin grid, so the samples cover the
        // whole requested range. Example with width 0.5: magBeg 12.3 gives 12.0, magEnd 15.2 gives
        // 15.5, and numMags = 3.5 / 0.5 + 1 = 8.
        int numMags = (int) ((fitMagEnd - fitMagBeg) / magBinWidth) + 1;
        double[] mags = new double[numMags];
        double[] vals = new double[numMags];

        for (int magIdx = 0; magIdx < numMags; magIdx++) {
            mags[magIdx] = fitMagBeg + (magIdx * magBinWidth);
            // No magnitude check is done on this path. Both ends must stay inside the map's range,
            // or getMagBinIdx yields an index outside densitiesCumul and the array access throws.
            vals[magIdx] = densitiesCumul[getMagBinIdx(mags[magIdx])][htmPixIdx];
        }

        // Sample points are the bin ends and the values are this pixel's cumulative densities at
        // them; mags and vals must keep the same length.
        HouseholderSpline cumulFit = new HouseholderSpline(numMags, mags, 3);
        cumulFit.setSample(new GVectorNd(mags), new GVectorNd(vals));
        cumulFit.extractSolution();

        return cumulFit;
    }

    /**
     * Return the cumulative stellar density for the given the sum stellar density
     * for both given FoV positions and the given cumulative magnitude. Cumulative in
     * the sense that number of stars with apparent magnitude between 4.5 and
     * cumulativeMag is provided.
     * @param fov1Pointing first HTM pixel vector position
     * @param fov2Pointing second HTM pixel vector position
     * @param cumulativeMag cumulative magnitude
     * @return cumulative stellar density
     * @throws GaiaException if there is a problem
     */
    public double getCumulDensity2Fov(Vector3d fov1Pointing, Vector3d fov2Pointing, double cumulativeMag)
            throws GaiaException {
        checkMagValid(cumulativeMag);
        int magBinIdx = getMagBinIdx(cumulativeMag);
        return densitiesCumul[magBinIdx][getHtmPixIdx(fov1Pointing)]
                + densitiesCumul[magBinIdx][getHtmPixIdx(fov2Pointing)];
    }

    /**
     * Return the cumulative stellar density for the given the sum stellar density
     * for two given sky positions and the given cumulative magnitude. Cumulative in
     * the sense that number of stars with apparent magnitude between 4.5 and
     * cumulativeMag is provided.
     * @param ra1Deg first sky right ascension, in degrees
     * @param dec1Deg first sky declination, in degrees
     * @param ra2Deg second sky right ascension, in degrees
     * @param dec2Deg second sky declination, in degrees
     * @param cumulativeMag cumulative magnitude
     * @return cumulative stellar density
     * @throws GaiaException if there is a problem
     */
    public double getCumulDensity2Fov(double ra1Deg, double dec1Deg, double ra2Deg, double dec2Deg,
            double cumulativeMag) throws GaiaException {
        checkMagValid(cumulativeMag);
        int magBinIdx = getMagBinIdx(cumulativeMag);
        return densitiesCumul[magBinIdx][getHtmPixIdx(ra1Deg, dec1Deg)]
                + densitiesCumul[magBinIdx][getHtmPixIdx(ra2Deg, dec2Deg)];
    }

    /**
     * Returns HTM pixel index for a given sky position. Used to retrieve value from
     * the densities or densitiesCumul arrays. Uses 'htmTree', which maps HTM ID to
     * index. Throws an unchecked 'NullPointerException' if the HTM ID is unknown!
     * @param raDeg right ascension, in degrees
     * @param decDeg declination, in degrees
     * @return HTM index
     * @throws GaiaException if there is a problem
     */
    public int getHtmPixIdx(double raDeg, double decDeg) throws GaiaException {
        String htmId;
        try {
            htmId = htmIndex.lookup(raDeg, decDeg);
        } catch (HTMException e) {
            throw new GaiaException("! Error when looking up htm pixel! " + e);
        }
        return htmTree.get(htmId);
    }

    /**
     * Return HTM pixel index for a given sky position. Used to retrieve value from
     * the densities or densitiesCumul arrays. Uses 'htmTree', which maps HTM ID to
     * index. Throws an unchecked 'NullPointerException' if the HTM ID is unknown!
     * @param pointing HTM pixel vector position
     * @return HTM pixel index
     * @throws GaiaException if there is a problem
     */
    public int getHtmPixIdx(Vector3d pointing) throws GaiaException {
        String htmId;
        try {
            htmId = htmIndex.lookup(pointing);
        } catch (HTMException e) {
            throw new GaiaException("! Error when looking up htm pixel! " + e);
        }
        return htmTree.get(htmId);
    }

    /**
     * Return the sky fraction with given density and magnitude range. Range is from
     * 4.5 to the given magnitude.
     * @param skyDensity parameter sky density
     * @param cumulativeMag cumulative magnitude to compute skyDensity for
     * @return sky fraction
     * @throws GaiaException if there is a problem
     */
    public double getSkyFraction(double skyDensity, double cumulativeMag) throws GaiaException {

        checkMagBinEndValid(cumulativeMag);
        int magBinIdx = getMagBinIdx(cumulativeMag);
        // The density bounds are per bin, so this check must come after the bin index is known.
        checkDensityValid(skyDensity, magBinIdx);
        double invSkyFraction;

        // generate data for functions
        // data are cached per magnitude bin to be reused in successive calls
        if (sortedCumDensCumArea[magBinIdx] == null) {
            generateCumulData(magBinIdx);
        }
        // The cumulative area at a density counts the pixels at or below it, so 1 minus its share
        // of totalHtmArea is the sky fraction above that density. At the maximum density the area
        // is the whole sky and the result is 0, up to rounding.
        if (skyDensity == minDensCumul[magBinIdx]) {
            invSkyFraction = sortedCumDensCumArea[magBinIdx][1][0]; // lowest density
        } else if (skyDensity == maxDensCumul[magBinIdx]) {
            // get greatest density
            invSkyFraction = sortedCumDensCumArea[magBinIdx][1][nrFields - 1];
        } else {
            // do binary search to find inverse sky fraction
            int location;

            // checkDensityValid and the two equality branches keep skyDensity strictly between the
            // first and last sorted densities. So a miss has its insertion point in 1..nrFields -
            // 1, and location - 1 and location stay in range.
            location = Arrays.binarySearch(sortedCumDensCumArea[magBinIdx][0], skyDensity);

            if (location >= 0) {
                // found a key in the array equal to the query parameter
                invSkyFraction = sortedCumDensCumArea[magBinIdx][1][location];
            } else {
                location = -location - 1;
                invSkyFraction = LinearInterpolator.getValue(sortedCumDensCumArea[magBinIdx][0][location - 1],
                        sortedCumDensCumArea[magBinIdx][0][location], sortedCumDensCumArea[magBinIdx][1][location - 1],
                        sortedCumDensCumArea[magBinIdx][1][location], skyDensity);
            }
        }

        // inverse of complementary sky fraction
        return 1.0 - (invSkyFraction / totalHtmArea);
    }

    /**
     * Return the number of stars in the map with given magnitude bin.
     * @param magBinEnd magnitude bin to compute number of stars for
     * @return number of stars
     * @throws GaiaException if there is a problem
     */
    public int getNumStars(double magBinEnd) throws GaiaException {
        checkMagValid(magBinEnd);
        int magBinIdx = getMagBinIdx(magBinEnd);
        double nStars = 0;
        // total number of stars for all sky
        for (int f = 0; f < nrFields; f++) {
            // Density times pixel area, summed over all fields. A density of 100 on a pixel of
            // area 2 adds 200 stars.
            nStars += densities[magBinIdx][f] * htmAreas[f];
        }
        // return the rounded value
        return (int) Math.round(nStars);
    }

    /**
     * Return the number of HTM fields.
     * @return number of HTM fields
     */
    public int getNumHtmFields() {
        return nrFields;
    }

    /**
     * Return the HTM pixel area for given index.
     * @param htmPixIdx HTM pixel index
     * @return HTM pixel area
     */
    public double getHtmPixArea(int htmPixIdx) {
        return htmAreas[htmPixIdx];
    }

    /**
     * Return magnitude object.
     * @return magnitude object
     */
    public StarDensityMagnitudes getMagnitudes() {
        return magnitudes;
    }

    /**
     * Return bin index for a given magnitude bin.
     * @param magBinEnd magnitude bin
     * @return bin index
     */
    private int getMagBinIdx(double magBinEnd) {
        // A fixed mapping, independent of the grid in StarDensityMagnitudes: magnitude / 0.5 - 9,
        // rounded. 4.5 gives 0, 5.0 gives 1 and 21.0 gives 33, matching the 0:33 range of the
        // arrays. Off-grid values go to the nearest bin end: 12.3 gives round(15.6) = 16, the same
        // bin as 12.5.
        return (int) Math.round((magBinEnd / 0.5) - 9);
    }

    /**
     * Return maximum value of float array.
     * @param arr float array
     * @return maximum value
     */
    private float getMax(float[] arr) {
        // Needs a non-empty array, since arr[0] seeds the result; the same holds for the other
        // min/max helpers.
        float maximum = arr[0];
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] > maximum) {
                maximum = arr[i];
            }
        }
        return maximum;
    }

    /**
     * Return maximum value of double array.
     * @param arr double array
     * @return maximum value
     */
    private double getMax(double[] arr) {
        double maximum = arr[0];
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] > maximum) {
                maximum = arr[i];
            }
        }
        return maximum;
    }

    /**
     * Return minimum value of float array.
     * @param arr float array
     * @return minimum value
     */
    private float getMin(float[] arr) {
        float minimum = arr[0];
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] < minimum) {
                minimum = arr[i];
            }
        }
        return minimum;
    }

    /**
     * Return total value of double array.
     * @param arr double array
     * @return total value
     */
    private double getTotal(double[] arr) {
        double sum = 0;
        for (int i = 0; i < arr.length; i++) {
            sum += arr[i];
        }
        return sum;
    }

    /**
     * Return minimum value of double array.
     * @param arr double array
     * @return minimum value
     */
    private double getMin(double[] arr) {
        double minimum = arr[0];
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] < minimum) {
                minimum = arr[i];
            }
        }
        return minimum;
    }

    /**
     * Sorts the cumulative densities of the given magnitude bin together with the
     * pixel areas and accumulates the areas.
     * @param magBinIdx magnitude bin index
     */
    private void generateCumulData(int magBinIdx) {
        // use col1 and col2 to sort (Col 2 virtual to col 1)
        GVectorNd cumDensVec = GVectorNd.constructWithCopy(densitiesCumul[magBinIdx]);
        // Sorting works on vectors built from densitiesCumul and htmAreas. Those arrays must keep
        // field order, because the indices from getHtmPixIdx point into them.
        GVectorNd cumAreasVec = GVectorNd.constructWithCopy(htmAreas);

        // Callers read index 0 as the least density and nrFields - 1 as the greatest. So this sort
        // must be ascending and must move each area together with its density.
        Sorter sorter = new HeapSort(true);

        sorter.doSorting(cumDensVec, cumAreasVec);

        // Running sum: afterwards entry i holds the total area of pixels ranked at or below i. For
        // example, sorted areas 1, 2, 3 become 1, 3, 6.
        for (int i = 1; i < nrFields; i++) {
            cumAreasVec.set(i, cumAreasVec.get(i) + cumAreasVec.get(i - 1));
        }
        // store in one array
        sortedCumDensCumArea[magBinIdx] = new double[2][nrFields];
        // Row 0 holds the sorted cumulative densities and row 1 the running areas, paired by
        // index. A non-null entry marks this bin as already built, so later calls reuse it.
        sortedCumDensCumArea[magBinIdx][0] = cumDensVec.getArrayRef();
        sortedCumDensCumArea[magBinIdx][1] = cumAreasVec.getArrayRef();
    }

    private void loadStarDensityData() throws GaiaException {
        Fits file;

        // Load the gaiatools properties
        PropertyLoader.load("gaiatools.properties", true);

        // Connexion to the Gaia Public Data Base and reading SKY_OBJECTDENSITY file
        GpdbMultiDimReader r = new GpdbMultiDimReaderJarImpl();
        try {
            URL url = r.getFileUrl(BasicParam.Nature.SKY_OBJECTDENSITY);
            // Any failure locating or opening the file surfaces as a GaiaException.
            file = new Fits(url);
        } catch (Exception e) {
            throw new GaiaException("Problem loading multidim from gpdb", e);
        }

        // Open FITS file; try-with-resources closes it and its stream on every path
        try (file) {
            // HDU 1 holds the magnitude grid. HDU 2 holds the per-pixel columns: HTM ID (0), area
            // (1), alpha (2), delta (3) and densities (6).
            BinaryTableHDU myTable = (BinaryTableHDU) file.getHDU(1);

            // Get magnitude data
            // =======================================================================================
            magnitudes = new StarDensityMagnitudes(myTable);

            // Get area data and densities
            // =======================================================================================
            myTable = (BinaryTableHDU) file.getHDU(2);
            htmIds = (String[]) myTable.getColumn(0);
            nrFields = htmIds.length;
            htmTree = new TreeMap<>();
            for (int f = 0; f < nrFields; f++) {
                // htmTree maps each HTM ID to its row, so lookup results index densities and
                // htmAreas. A duplicate ID keeps only its last row.
                htmTree.put(htmIds[f], f);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("HTMID column is: {}", myTable.findColumn("HTMID"));
                logger.debug("HTMID contents [0:39]: ");
                // Debug output reads the first 40 rows here and below, and the first 1000 in the
                // lookup check, so enabling debug logging requires at least that many fields.
                for (int i = 0; i < 40; i++) {
                    logger.debug(htmIds[i]);
                }

                logger.debug("===== HEADER OF HDU(2): =====");
                Header metadata = myTable.getHeader();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(byteArrayOutputStream);
                metadata.dumpHeader(ps);
                logger.debug(new String(byteArrayOutputStream.toByteArray()));

                float[] alpha = (float[]) myTable.getColumn(2);
                float[] delta = (float[]) myTable.getColumn(3);
                // Test HTM <-> lon & lat
                for (int i = 0; i < 1000; i++) {
                    // Alpha is scaled at 15 degrees per hour, e.g. 2.0 becomes 30.0.
                    double ra = 15.0 * alpha[i];
                    double dc = delta[i];
                    Vector3d cxyz = new Vector3d(ra, dc);
                    // Confirms that htmIndex reproduces the file's IDs from their positions; any
                    // mismatch aborts loading.
                    if (!htmIds[i].equals(htmIndex.lookup(cxyz))) {
                        throw new GaiaException(
                                "Fits htmId was: " + htmIds[i] + " but lookup (position) id was: "
                                        + htmIndex.lookup(cxyz));
                    }
                }
            }

            // Read Htm area data (is in degree)
            float[] tempHtmAreas = (float[]) myTable.getColumn(1);
            // Areas must align one to one with htmIds.
            if (tempHtmAreas.length != nrFields) {
                throw new GaiaException("tempHtmAreas.length != nrFields: " + tempHtmAreas.length + " != " + nrFields);
            }
            htmAreas = new double[nrFields];
            for (int f = 0; f < nrFields; f++) {
                htmAreas[f] = tempHtmAreas[f];
            }
            if (logger.isDebugEnabled()) {
                logger.debug("AREAS contents [0:39]: ");
                for (int j = 0; j < 40; j++) {
                    logger.debug("{}", htmAreas[j]);
                }
            }

            // Column 6 is indexed [field][magnitude]. It is transposed below so each magnitude row
            // is one contiguous array for the min/max, sum and sort helpers.
            float[][] readDensities = (float[][]) myTable.getColumn(6);
            int nrMags = magnitudes.getNumberOfBins();
            // check for consistency in data
            if (readDensities.length != nrFields) {
                throw new GaiaException("readDensities.length != nrFields" + readDensities.length + " != " + nrFields);
            }
            // Only the first row's length is compared; the other rows are taken to have the same
            // length.
            if (readDensities[0].length != nrMags) {
                throw new GaiaException("readDensities[0].length != nrMags" + readDensities[0].length + " != " + nrMags);
            }
            // turn array around
            densities = new float[nrMags][nrFields];
            for (int f = 0; f < nrFields; f++) {
                for (int m = 0; m < nrMags; m++) {
                    densities[m][f] = readDensities[f][m];
                }
            }
            readDensities = null;

            if (logger.isDebugEnabled()) {
                logger.debug("ALPHA DELTA for fields [0:39]:");
                float[] alpha = (float[]) myTable.getColumn(2);
                float[] delta = (float[]) myTable.getColumn(3);

                logger.debug(String.format("%nra:  "));
                for (int f = 0; f < 40; f++) {
                    double ra = 15.0 * alpha[f];
                    logger.debug(String.format("%f ", ra));
                }
                logger.debug(String.format("%ndec:  "));
                for (int f = 0; f < 40; f++) {
                    double dc = delta[f];
                    logger.debug(String.format("%f ", dc));
                }

                for (int m = 0; m < nrMags; m++) {
                    logger.debug("DENSITIES for mag row {} [0:39]: ", m);
                    logger.debug(String.format("magBeg %f: ", magnitudes.getLowerBound(m)));
                    for (int f = 0; f < 40; f++) {
                        logger.debug(String.format("%.6f ", densities[m][f]));
                    }
                    logger.debug("");
                }
            }
        } catch (Exception e) {
            // Every failure in the reads above, including the debug lookup check, reaches the
            // caller wrapped here.
            throw new GaiaException("! Error loading GaiaParam.Nature.SKY_OBJECTDENSITY ! ", e);
        }

        // Calculate cumulative densities, minimum and maximum values to speed-up access
        // ==============================================================================

        int nrMags = magnitudes.getNumberOfBins();

        // prepare
        minDensCumul = new double[nrMags];
        maxDensCumul = new double[nrMags];
        densitiesCumul = new double[nrMags][nrFields];

        // init first mag bin
        for (int f = 0; f < nrFields; f++) {
            densitiesCumul[0][f] = densities[0][f];
        }

        // calculate cumulative densities
        for (int m = 1; m < nrMags; m++) {
            for (int f = 0; f < nrFields; f++) {
                // Row m holds the sum of bins 0..m for each field. For example, bin densities 2,
                // 3, 5 give cumulative 2, 5, 10, accumulated in double.
                densitiesCumul[m][f] = densitiesCumul[m - 1][f] + densities[m][f];
            }
        }

        // calculate min and max values for each mag bin
        for (int m = 0; m < nrMags; m++) {
            // These per-bin extremes bound checkDensityValid and let getSkyFraction match the ends
            // by equality.
            int f = 0;
            minDensCumul[m] = densitiesCumul[m][f];
            maxDensCumul[m] = densitiesCumul[m][f];
            for (f = 1; f < nrFields; f++) {
                minDensCumul[m] = Math.min(densitiesCumul[m][f], minDensCumul[m]);
                maxDensCumul[m] = Math.max(densitiesCumul[m][f], maxDensCumul[m]);
            }
        }

        // This total is the divisor of getSkyFraction and scales the search key in
        // getCumulDensity.
        totalHtmArea = getTotal(htmAreas);

        if (logger.isDebugEnabled()) {
            for (int m = 0; m < nrMags; m++) {
                logger.debug("CUMULATIVE DENSITIES for mag row {} [0:39]: ", m);
                for (int f = 0; f < 40; f++) {
                    logger.debug(String.format("%f ", densitiesCumul[m][f]));
                }
                logger.debug("");
            }
            logger.debug("Total HTM area [deg^2]: {}", totalHtmArea);
        }
        // prepare/init densities array for getSkyFraction and getCumulDensity method to add
        // the possibility to reuse last computation data
        sortedCumDensCumArea = new double[nrMags][][];
    }

    /**
     * Checks for validity of a given magnitude bin.
     * @param magBinEnd magnitude bin
     */
    private void checkMagBinEndValid(double magBinEnd) {
        checkMagValid(magBinEnd);
        float magBinWidth = magnitudes.getBinSize();
        // Float remainder test: with width 0.5, 12.5 passes and 12.3 fails.
        if (magBinEnd % magBinWidth != 0) {
            throw new IllegalArgumentException("! Provided magnitude " + magBinEnd
                    + " is not one of the allowed 34 values: [4.5, 5.0, .., 20.5, 21.0] !");
        }
    }

    /**
     * Checks for validity of a given magnitude bin.
     * @param mag magnitude bin
     */
    private void checkMagValid(double mag) {
        // Both bounds are inclusive: the lowest lower bound and the highest upper bound of the
        // grid.
        if (mag < magnitudes.getMinimum() || mag > magnitudes.getMaximum()) {
            float min = magnitudes.getMinimum();
            float max = magnitudes.getMaximum();
            throw new IllegalArgumentException(
                    "! Provided magnitude " + mag + " is not in the allowed range of: " + min + " to " + max + "!");
        }
    }

    /**
     * Checks for validity of a given sky fraction.
     * @param skyFraction given sky fraction
     */
    private void checkSkyFractionValid(double skyFraction) {
        if (skyFraction < 0 || skyFraction > 1) {
            throw new IllegalArgumentException("! SkyFraction must be >= 0 and <= 1 !");
        }
    }

    /**
     * Checks for validity of a given density.
     * @param skyDensity given density
     * @param magBinIdx given magnitude bin index
     */
    private void checkDensityValid(double skyDensity, int magBinIdx) {
        // Inclusive range of the cumulative densities of this bin across all fields.
        if (skyDensity < minDensCumul[magBinIdx] || skyDensity > maxDensCumul[magBinIdx]) {
            throw new IllegalArgumentException(
                    "! SkyDensity must be >= " + minDensCumul[magBinIdx] + " and <= " + maxDensCumul[magBinIdx] + " !");
        }
    }
}
