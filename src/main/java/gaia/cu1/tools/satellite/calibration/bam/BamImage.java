package gaia.cu1.tools.satellite.calibration.bam;

import gaia.cu1.mdb.cdb.optics.dm.BamVariableNames;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.stats.Statistics;
import gaia.cu1.tools.util.Image;

import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math3.distribution.PoissonDistribution;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Calculate quantities needed to create a 2D BAM image.
 */
public class BamImage {

    /**
     * Private constructor to prevent instantiation. This class only has
     * static methods.
     */
    private BamImage() {}


    /**
     * Calculate the counts image for the BAM system.
     *
     * @param interference The interference pattern image, in electrons.
     * @param background The non-interference contribution, in electrons.
     * @param prnu The PRNU modulation factors.
     * @param readNoise The read noise, in electrons.
     * @param gain The CCD gain, in ADU/electron.
     * @param bias The CCD offset, in ADU. The bias is supposed to be
     *     identical for all pixels.
     * @param addPrnu Whether to include the PRNU in the counts image.
     * @param addNoise Whether to add noise to the counts image.
     * @return The counts image, in ADU.
     */
    public static double[][] getBamCounts(double[][] interference,
                                          double[][] background,
                                          double[][] prnu,
                                          double readNoise,
                                          double gain,
                                          double bias,
                                          boolean addPrnu,
                                          boolean addNoise) {
        double[][] biasArray = new double[interference.length][];
        for(int i = 0; i < interference.length; i++) {
            // Each row gets its own length, so a ragged interference array still gets a matching
            // bias array.
            biasArray[i] = new double[interference[i].length];
            Arrays.fill(biasArray[i], bias);
        }
        return getBamCounts(interference, background, prnu, readNoise, gain,
                            biasArray, addPrnu, addNoise);
    }


    /**
     * Calculate the counts image for the BAM system.
     *
     * @param interference The interference pattern image, in electrons.
     * @param background The non-interference contribution, in electrons.
     * @param prnu The PRNU modulation factors.
     * @param readNoise The read noise, in electrons.
     * @param gain The CCD gain, in ADU/electron.
     * @param bias The CCD bias, in ADU. The bias is allowed to be
     *     different from pixel to pixel.
     * @param addPrnu Whether to include the PRNU in the counts image.
     * @param addNoise Whether to add noise to the counts image.
     * @return The counts image, in ADU.
     */
    public static double[][] getBamCounts(double[][] interference,
                                          double[][] background,
                                          double[][] prnu,
                                          double readNoise,
                                          double gain,
                                          double[][] bias,
                                          boolean addPrnu,
                                          boolean addNoise) {
        Random random = new Random();
        // The output size comes from interference and its first row, so every row must be at least
        // that long, and background, prnu and bias must cover the same indices. The Random is
        // unseeded, so noisy output differs from call to call.
        double[][] bamCounts = new double[interference.length][interference[0].length];
        for(int i = 0; i < bamCounts.length; i++) {
            for(int j = 0; j < bamCounts[0].length; j++) {
                // Interference
                bamCounts[i][j] += interference[i][j];

                // PRNU
                if(addPrnu) {
                    // PRNU scales only the interference term, because background is added after
                    // this step and is never modulated. prnu is read only on this branch.
                    bamCounts[i][j] *= prnu[i][j];
                }

                // Background
                bamCounts[i][j] += background[i][j];

                // Noise
                if(addNoise) {
                    // The noisy value replaces the mean, so it holds whole electrons from here on.
                    // The mean is rounded to an int first, so it must fit in an int. A mean of
                    // zero or below gives 0.
                    bamCounts[i][j] = getPoisson((int) Math.round(bamCounts[i][j]));
                    // Read noise is added after the Poisson draw, so it can make the electron
                    // value negative or non-integer before conversion to ADU.
                    bamCounts[i][j] += readNoise * random.nextGaussian();
                }

                // Conversion to ADU
                bamCounts[i][j] = getCounts(bamCounts[i][j], gain, bias[i][j]);

                // Rounding to integer
                bamCounts[i][j] = Math.round(bamCounts[i][j]);
            }
        }
        return bamCounts;
    }


    /**
     * Calculate the PRNU.
     *
     * @param parameters The BAM parameters.
     * @param prnuAverage The PRNU sigma to apply
     *             to the modulation factors [dimensionless].
     * @param useSeed Whether to use the seed passed as a parameter, or
     *                a random seed.
     * @param seed A seed to use for the random PRNU values generation,
     *             if useSeed = true.
     * @return The PRNU modulation factors.
     */
    public static double[][] getPrnu(BamParameters parameters,
                                     double prnuAverage,
                                     boolean useSeed,
                                     long seed) {
        Random gauss = new Random();
        // With useSeed the same seed always gives the same PRNU map. Otherwise each call differs.
        if(useSeed) {
            gauss = new Random(seed);
        }
        double[][] prnu = new double[parameters.getxSamples()][parameters.getySamples()];
        for(int i = 0; i < prnu.length; i++) {
            for(int j = 0; j < prnu[0].length; j++) {
                // Factors are centred on 1.0 with standard deviation prnuAverage. For example,
                // 0.01 gives values mostly within 1 ± 0.03.
                prnu[i][j] = 1.0 + prnuAverage * gauss.nextGaussian();
            }
        }
        return prnu;
    }


    /**
     * Correct a given input image from the PRNU effect.
     *
     * @param inputImage The given input image.
     * @param background The non-interference contribution, in electrons.
     * @param prnu The PRNU modulation factors.
     * @param gain The CCD gain, in ADU/electron.
     * @param bias The CCD bias, in ADU.
     * @return The corrected image, in ADU.
     */
    public static Image correctPrnu(Image inputImage,
                                    double[][] background,
                                    double[][] prnu,
                                    double gain,
                                    double bias) {
        double[][] inputCounts = inputImage.getData();
        // Bias and gain are scalars here, so the conversion assumes one bias for all pixels.
        double[][] inputElectrons = getElectronsArray(inputCounts, gain, bias);
        double[][] outputElectrons = new double[inputElectrons.length][inputElectrons[0].length];
        for(int i = 0; i < outputElectrons.length; i++) {
            for(int j = 0; j < outputElectrons[0].length; j++) {
                // This undoes the model in getBamCounts: electrons minus background, divided by
                // PRNU, then background added back. For example, 210 e- with 10 e- background and
                // PRNU 1.02 gives 200 / 1.02 + 10 ≈ 206.08 e-. A zero PRNU factor gives an
                // infinite or NaN pixel and no exception.
                outputElectrons[i][j] =
                        (inputElectrons[i][j] - background[i][j]) /
                                prnu[i][j] + background[i][j];
            }

        }
        double[][] outputCounts = getCountsArray(outputElectrons, gain, bias);
        return new Image(outputCounts);
    }


    /**
     * Convert an array of ADU counts to electrons.
     *
     * @param counts Counts values [ADU].
     * @param gain Gain value [ADU/e-].
     * @param bias CCD bias [ADU].
     * @return The corresponding array of values in electrons [e-].
     */
    public static double[][] getElectronsArray(final int[][] counts,
                                               final double gain,
                                               final double bias) {
        double[][] electrons = new double[counts.length][counts[0].length];
        for(int i = 0; i < counts.length; i++) {
            for(int j = 0; j < counts[0].length; j++) {
                electrons[i][j] = getElectrons(counts[i][j], gain, bias);
            }
        }
        return electrons;
    }


    /**
     * Convert an array of ADU counts to electrons.
     *
     * @param counts Counts values [ADU].
     * @param gain Gain value [ADU/e-].
     * @param bias CCD bias [ADU].
     * @return The corresponding array of values in electrons [e-].
     */
    public static double[][] getElectronsArray(final double[][] counts,
                                               final double gain,
                                               final double bias) {
        double[][] electrons = new double[counts.length][counts[0].length];
        for(int i = 0; i < counts.length; i++) {
            for(int j = 0; j < counts[0].length; j++) {
                electrons[i][j] = getElectrons(counts[i][j], gain, bias);
            }
        }
        return electrons;
    }

    /**
     * Convert a counts value in ADU to electrons.
     *
     * @param counts Counts value [ADU].
     * @param gain Gain value [ADU/e-].
     * @param bias CCD bias [ADU].
     * @return The corresponding value in electrons [e-].
     */
    public static double getElectrons(final double counts,
                                      final double gain,
                                      final double bias) {
        // Inverse of getCounts. For example, 1100 ADU with gain 0.5 and bias 1000 gives 200 e-. A
        // zero gain gives an infinite or NaN value and no exception.
        return (counts - bias) / gain;
    }


    /**
     * Convert an array of transducer electrons to ADU counts.
     *
     * @param electrons Electrons values [e-].
     * @param gain Gain value [ADU/e-].
     * @param bias CCD bias [ADU].
     * @return The corresponding array of values in ADU [ADU].
     */
    public static double[][] getCountsArray(final double[][] electrons,
                                            final double gain,
                                            final double bias) {
        double[][] counts = new double[electrons.length][electrons[0].length];
        for(int i = 0; i < counts.length; i++) {
            for(int j = 0; j < counts[0].length; j++) {
                counts[i][j] = getCounts(electrons[i][j], gain, bias);
            }
        }
        return counts;
    }


    /**
     * Convert one value of transducer electrons to ADU counts.
     *
     * @param electrons Electrons value [e-].
     * @param gain Gain value [ADU/e-].
     * @param bias CCD bias [ADU].
     * @return The corresponding ADU value [ADU].
     */
    public static double getCounts(final double electrons,
                                   final double gain,
                                   final double bias) {
        // For example, 200 e- with gain 0.5 and bias 1000 gives 1100 ADU.
        return electrons * gain + bias;
    }


    /**
     * Calculate the interference pattern.
     *
     * @param parameters The BAM parameters.
     * @param simulation The BAM simulation information.
     * @return The interference pattern image, in electrons.
     */
    public static double[][] getInterferencePattern(BamParameters parameters,
                                                    BamSimulation simulation) {
        BamFunction bamFunction;
        // A second waist entry in the variable map selects BamFunction. Otherwise the single-waist
        // variant is used, and any exception from its constructor is rethrown as
        // IllegalArgumentException.
        if(simulation.getVariableMap().get(BamVariableNames.WAIST_2) != null) {
            bamFunction = new BamFunction(parameters, simulation, false);
        } else {
            try {
                bamFunction = new BamFunctionSingleWaist(parameters, simulation, false);
            } catch(Exception e) {
                throw new IllegalArgumentException("Impossible to initialise single waist BAM function", e);
            }
        }
        return getInterferencePattern(bamFunction);
    }


    /**
     * Calculate the interference pattern.
     *
     * @param bamFunction The BAM functional.
     * @return The interference pattern image, in electrons.
     */
    public static double[][] getInterferencePattern(final BamFunction bamFunction) {
        double[][] interference = new double[bamFunction.getParameters().getxSamples()]
                                            [bamFunction.getParameters().getySamples()];

        // Only sampled pixels are written; every other pixel keeps the default 0.0. If two samples
        // share coordinates, the later one wins.
        for(int i = 0; i < bamFunction.getnSamples(); i++) {
            interference[bamFunction.getxSample()[i]][bamFunction.getySample()[i]] =
                    bamFunction.getInterferenceElectronsAndDerivatives(i, false, null);
        }
        return interference;
    }


    /**
     * Calculate the non-interference contribution.
     *
     * @param parameters The BAM parameters.
     * @param simulation The BAM simulation information.
     * @return The background image, in electrons.
     */
    public static double[][] getBackgroundElectrons(BamParameters parameters,
                                                    BamSimulation simulation) {
        BamFunction bamFunction;
        if(simulation.getVariableMap().get(BamVariableNames.WAIST_2) != null) {
            bamFunction = new BamFunction(parameters, simulation, true);
        } else {
            try {
                bamFunction = new BamFunctionSingleWaist(parameters, simulation, true);
            } catch(Exception e) {
                throw new IllegalArgumentException("Impossible to initialise single waist BAM function", e);
            }
        }
        return getBackgroundElectrons(bamFunction);
    }


    /**
     * Calculate the non-interference contribution.
     *
     * @param bamFunction The BAM functional.
     * @return The background image, in electrons.
     */
    public static double[][] getBackgroundElectrons(final BamFunction bamFunction) {
        double[][] background = new double[bamFunction.getParameters().getxSamples()]
                                          [bamFunction.getParameters().getySamples()];

        // As in getInterferencePattern, unsampled pixels stay 0.0 and a repeated coordinate is
        // overwritten by the later sample.
        for(int i = 0; i < bamFunction.getnSamples(); i++) {
            background[bamFunction.getxSample()[i]][bamFunction.getySample()[i]] =
                    bamFunction.getBackgroundElectronsAndDerivatives(i, false, null);
        }
        return background;
    }


    /**
     * Calculate the phase.
     *
     * @param baseline The baseline [m].
     * @param distance The distance from the fringe central position [m].
     * @param wavelength The wavelength [m].
     * @param focalLength The focal length [m].
     * @return The phase [rad].
     */
    public static double getPhase(double baseline, double distance, double wavelength, double focalLength) {
        // Same formula as getFringePeriod. For example, wavelength 1e-6 m, focal length 10 m and
        // baseline 1 m give a period of 1e-5 m.
        double period = wavelength * focalLength / baseline;
        return getPhase(period, distance);
    }


    /**
     * Calculate the phase.
     *
     * @param period The fringe period [m].
     * @param distance The distance from the fringe central position [m].
     * @return The phase [rad].
     */
    public static double getPhase(double period, double distance) {
        // For example, a distance of 2.5e-6 m with period 1e-5 m gives π/2. The sign of distance
        // carries through to the phase.
        return 2 * Math.PI * distance / period;
    }


    /**
     * Calculate the fringe period.
     *
     * @param baseline The baseline [m].
     * @param wavelength The wavelength [m].
     * @param focalLength The focal length [m].
     * @return The period [m].
     */
    public static double getFringePeriod(double baseline, double wavelength, double focalLength) {
        return wavelength * focalLength / baseline;
    }


    /**
     * Calculate a distance between a point and a line.
     *
     * @param xPoint The X position of the point [m].
     * @param yPoint The Y position of the point [m].
     * @param xLine The X position of the line [m].
     * @param yLine The Y position of the line [m].
     * @param sine The sine of the line tilt [dimensionless].
     * @param cosine The cosine of the line tilt [dimensionless].
     * @return The distance [m].
     */
    public static double distancePointLine(double xPoint, double yPoint,
                                           double xLine, double yLine,
                                           double sine, double cosine) {
        // The result is signed: the offset projected onto the unit vector (cosine, sine). The sign
        // shows which side of the line the point lies on. Sine and cosine must be of the same
        // angle for this to be a distance.
        return cosine * (xPoint - xLine) + sine * (yPoint - yLine);
    }


    /**
     * Calculate a distance between a point and a line.
     *
     * @param xPoint The X position of the point [m].
     * @param yPoint The Y position of the point [m].
     * @param xLine The X position of the line [m].
     * @param yLine The Y position of the line [m].
     * @param angleLine The tilt of the line [rad].
     * @return The distance [m].
     */
    public static double distancePointLine(double xPoint, double yPoint,
                                           double xLine, double yLine,
                                           double angleLine) {
        return Math.cos(angleLine) * (xPoint - xLine) + Math.sin(angleLine) * (yPoint - yLine);
    }


    /**
     * Calculate the irradiance of a non-interferometric Gaussian beam.
     *
     * @param peakIrradiance The peak irradiance [W/m/m].
     * @param waist The beam waist [m].
     * @param x The X position [m].
     * @param y The Y position [m].
     * @return The irradiance [W/m/m].
     */
    public static double gaussIrradiance(double peakIrradiance, double waist,
                                         double x, double y) {
        // At a radius equal to the waist, the factor is exp(-2) ≈ 0.135 of the peak.
        return peakIrradiance * Math.exp(-2 * (x * x + y * y) / waist / waist);
    }


    /**
     * Calculate the peak irradiance for a Gaussian beam from the peak
     * transducer electron value.
     *
     * @param electronsPeak The peak value [e-].
     * @param energyPhoton The energy of a photon [J].
     * @param timeBam The BAM time [s].
     * @param quantumEfficiency The quantum efficiency (QE) of the BAM
     *     system.
     * @param sampleSizeAl The along-scan sampling interval, as projected
     *     on the sky [rad].
     * @param sampleSizeAc The across-scan sampling interval, as projected on
     *     the sky.
     * @return The peak irradiance [W/m/m].
     */
    public static double gaussPeakIrradiance(double electronsPeak, double energyPhoton,
                                             double timeBam, double quantumEfficiency,
                                             double sampleSizeAl, double sampleSizeAc) {
        // Electrons divided by QE give photons; times photon energy gives energy; divided by time
        // gives power; divided by the two sample sizes gives irradiance. Any zero divisor gives an
        // infinite result.
        return electronsPeak * energyPhoton / timeBam / quantumEfficiency /
               sampleSizeAl / sampleSizeAc;
    }


    /**
     * Calculate the intensity when two beams interfere. This function does
     * not take the polarisation into account.
     *
     * @param intensityBeam1 The intensity of the first beam.
     * @param intensityBeam2 The intensity of the second beam.
     * @param phase The phase of the second beam.
     * @return The interference sum intensity.
     */
    public static double interferenceBeams(double intensityBeam1, double intensityBeam2,
                                           double phase) {
        return intensityBeam1 + intensityBeam2 +
               2 * Math.sqrt(intensityBeam1 * intensityBeam2) * Math.cos(phase);
    }


    /**
     * Calculate the energy of a photon.
     *
     * @param wavelength The wavelength of the light [m].
     * @return the energy of the photon [J].
     */
    public static double getEnergyPhoton(double wavelength) {
        // E = h c / λ, with both constants in SI units.
        return BasicParam.Nature.PLANCK_CONSTANT *
               BasicParam.Nature.VELOCITYOFLIGHT_CONSTANT_VACUUM / wavelength;
    }


    /**
     * Smooth a given image by applying a median filter.
     *
     * @param inputImage The given input image.
     * @param radiusX The number of pixels to include in the X direction.
     * @param radiusY The number of pixels to include in the Y direction.
     * @return The median-filtered image.
     */
    public static Image filterMedian(Image inputImage, int radiusX, int radiusY) {
        // The output is a full-size copy of the input and is then zeroed, so each window reads
        // only original input values and never values already filtered.
        Image outputImage = inputImage.extractSubImage(inputImage.getSizeX(), inputImage.getSizeY(), 0, 0);
        outputImage.setAllValues(0.);
        for(int i = 0; i < inputImage.getSizeX(); i++) {
            for(int j = 0; j < inputImage.getSizeY(); j++) {
                // The window is clamped at the edges, so border pixels use fewer neighbours. With
                // radius 1, a corner uses a 2x2 window.
                int minX = Math.max(i - radiusX, 0);
                int maxX = Math.min(i + radiusX, inputImage.getSizeX() - 1);
                int minY = Math.max(j - radiusY, 0);
                int maxY = Math.min(j + radiusY, inputImage.getSizeY() - 1);
                Image subImage = inputImage.extractSubImage((maxX - minX + 1), (maxY - minY + 1), minX, minY);
                double median = StatUtils.percentile(BamImage.arrayUnpack(subImage.getData()), 50.0);
                outputImage.addValueSpecial(i, j, median);
            }
        }
        return outputImage;
    }


    /**
     * Smooth a given image by applying a simple boxcar averaging filter.
     *
     * @param inputImage The given input image.
     * @param radiusX The number of pixels to include in the X direction.
     * @param radiusY The number of pixels to include in the Y direction.
     * @return The smoothed image.
     */
    public static Image filterSmooth(Image inputImage, int radiusX, int radiusY) {
        // As in filterMedian, the output is a separate zeroed copy, so windows read only
        // unfiltered input.
        Image outputImage = inputImage.extractSubImage(inputImage.getSizeX(), inputImage.getSizeY(), 0, 0);
        outputImage.setAllValues(0.);
        for(int i = 0; i < inputImage.getSizeX(); i++) {
            for(int j = 0; j < inputImage.getSizeY(); j++) {
                // The window is clamped at the edges; border pixels average fewer values.
                int minX = Math.max(i - radiusX, 0);
                int maxX = Math.min(i + radiusX, inputImage.getSizeX() - 1);
                int minY = Math.max(j - radiusY, 0);
                int maxY = Math.min(j + radiusY, inputImage.getSizeY() - 1);
                Image subImage = inputImage.extractSubImage(
                        (maxX - minX + 1), (maxY - minY + 1), minX, minY);
                double average = Statistics.getMean(
                        new GVectorNd(BamImage.arrayUnpack(subImage.getData())));
                outputImage.addValueSpecial(i, j, average);
            }
        }
        return outputImage;
    }


    /**
     * Convert an integer 2D array to a double 2D array.
     *
     * @param intArray The integer-type 2D array.
     * @return The double-type 2D array.
     */
    public static double[][] getDoubleArray(int[][] intArray) {
        double[][] doubleArray = new double[intArray.length][];
        for(int i = 0; i < doubleArray.length; i++) {
            // Rows are sized one by one, so ragged input is kept ragged.
            doubleArray[i] = new double[intArray[i].length];
            for(int j = 0; j < doubleArray[i].length; j++) {
                doubleArray[i][j] = intArray[i][j];
            }
        } // i
        return doubleArray;
    }


    /**
     * Convert a double 2D array to an integer 2D array.
     *
     * @param doubleArray The double-type 2D array.
     * @return The integer-type 2D array.
     */
    public static int[][] getIntArray(double[][] doubleArray) {
        int[][] intArray = new int[doubleArray.length][];
        for(int i = 0; i < intArray.length; i++) {
            intArray[i] = new int[doubleArray[i].length];
            for(int j = 0; j < intArray[i].length; j++) {
                // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2. Values beyond the
                // int range saturate, and NaN gives 0.
                intArray[i][j] = (int) doubleArray[i][j];
            }
        } // i
        return intArray;
    }


    /**
     * Transpose an input image.
     *
     * @param inputImage The input image.
     * @return The transposed image.
     */
    public static Image getTransposedImage(Image inputImage) {
        Image transpose = new Image(inputImage.getSizeY(), inputImage.getSizeX());
        for(int i = 0; i < inputImage.getSizeY(); i++) {
            for(int j = 0; j < inputImage.getSizeX(); j++) {
                // The input value at (j, i) goes to (i, j) in the output.
                transpose.addValueSpecial(i, j, inputImage.getValueSpecial(j, i));
            }
        }
        return transpose;
    }


    /**
     * Get an unpacked version of a 2D double array.
     *
     * @param packedArray The packed 2D array.
     * @return An array of unpacked values.
     */
    public static double[] arrayUnpack(double[][] packedArray) {
        final int xSize = packedArray.length;
        final int ySize = packedArray[0].length;
        // Sizes come from the first row, so the input must be rectangular. A shorter later row
        // throws ArrayIndexOutOfBoundsException.
        final int unpackedSize = xSize * ySize;
        double[] unpackedArray = new double[unpackedSize];
        for(int i = 0; i < unpackedSize; i++) {
            // Index i maps with x varying fastest: i = j + k * xSize. With xSize 3, i = 4 gives j
            // = 1, k = 1. arrayRepack uses the same mapping, so the two are inverses.
            int j = i % xSize;
            int k = i / xSize;
            unpackedArray[i] = packedArray[j][k];
        }
        return unpackedArray;
    }


    /**
     * Get an unpacked version of a 2D integer array.
     *
     * @param packedArray The packed 2D array.
     * @return An array of unpacked values.
     */
    public static int[] arrayUnpack(int[][] packedArray) {
        final int xSize = packedArray.length;
        final int ySize = packedArray[0].length;
        final int unpackedSize = xSize * ySize;
        int[] unpackedArray = new int[unpackedSize];
        for(int i = 0; i < unpackedSize; i++) {
            // Same x-fastest mapping as the double overload: i = j + k * xSize.
            int j = i % xSize;
            int k = i / xSize;
            unpackedArray[i] = packedArray[j][k];
        }
        return unpackedArray;
    }


    /**
     * Get a packed version of a 1D double array.
     *
     * @param unpackedArray The unpacked 1D array.
     * @param xSize The X size of the desired packed array.
     * @return The 2D array of packed values.
     */
    public static double[][] arrayRepack(double[] unpackedArray, int xSize) {
        final int unpackedSize = unpackedArray.length;
        // Integer division: the input length must be a multiple of xSize. A length of 7 with xSize
        // 3 gives ySize 2, and i = 6 then indexes k = 2 out of bounds. An xSize of 0 throws
        // ArithmeticException.
        final int ySize = unpackedSize / xSize;
        double[][] packedArray = new double[xSize][ySize];
        for(int i = 0; i < unpackedSize; i++) {
            int j = i % xSize;
            int k = i / xSize;
            packedArray[j][k] = unpackedArray[i];
        }
        return packedArray;
    }


    /**
     * Get a packed version of a 1D integer array.
     *
     * @param unpackedArray The unpacked 1D array.
     * @param xSize The X size of the desired packed array.
     * @return The 2D array of packed values.
     */
    public static int[][] arrayRepack(int[] unpackedArray, int xSize) {
        final int unpackedSize = unpackedArray.length;
        // As in the double overload, the length must be a multiple of xSize, and xSize must not be
        // 0.
        final int ySize = unpackedSize / xSize;
        int[][] packedArray = new int[xSize][ySize];
        for(int i = 0; i < unpackedSize; i++) {
            int j = i % xSize;
            int k = i / xSize;
            packedArray[j][k] = unpackedArray[i];
        }
        return packedArray;
    }


    /**
     * Get a Poisson-noisy integer number around a given mean value.
     *
     * @param mean The mean value.
     * @return The Poisson-noise number
     */
    public static int getPoisson(int mean) {
        final int threshold = 10;
        // A fresh unseeded Random is made on every call, so results cannot be reproduced from a
        // seed.
        Random random = new Random();
        int poisson;

        // Direct method for low numbers
        if(mean > 0 && mean <= threshold) {
            // The direct distribution is used only for means from 1 to 10 inclusive.
            PoissonDistribution poissonDist = new PoissonDistribution(mean);
            poisson = (int) Math.round(poissonDist.inverseCumulativeProbability(random.nextDouble()));
        } else if(mean > 0) {
            // for a high value of the mean, approximate by Gaussian
            poisson = (int) Math.floor(mean + Math.sqrt(mean) * random.nextGaussian() + 0.5);
            // The Gaussian tail can go below zero, so the result is clamped to keep the count
            // non-negative.
            if(poisson < 0) {
                poisson = 0;
            }
        } else {
            poisson = 0;
        }
        return poisson;
    }
}
