package gaia.cu1.tools.testsupport.graphics;

import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.datasetimpl.HistogramDatasetImpl;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SampleHistogramDataset {

    private static final long serialVersionUID = 1L;

    /**
     * Default number of series = 3.
     */
    private static final int DEFAULT_SERIES_COUNT = 3;

    /**
     * Default number of bins.
     */
    private static final int[] DEFAULT_BIN_COUNT = { 400, 100, 600 };

    private static final double DEFAULT_RANGE = 100.0;

    private static final double DEFAULT_BIN_WIDTH = 0.3;

    private static final int DEFAULT_NSAMPLES = 10000;

    private static final double PERCENTAGE_OF_OUTLIERS = 0.3;

    private static final long RND_SEED = 42L;

    /**
     * The internal list of samples
     */
    private List<GaiaDataset<?>> internalListOfSeries = null;

    private final Color[] colors = new Color[] { Color.green, Color.orange, Color.magenta,
            Color.yellow, Color.blue, Color.cyan, Color.pink, Color.red };

    /**
     * Default constructor. Uses {@link #DEFAULT_SERIES_COUNT} and {@link #DEFAULT_BIN_COUNT}
     * to instantiate the internal series and fill them with random sample samples.
     */
    public SampleHistogramDataset() {
        this(DEFAULT_SERIES_COUNT, DEFAULT_BIN_COUNT, false, false);
    }

    public SampleHistogramDataset(boolean allZeroes, boolean withOutliers) {
        this(DEFAULT_SERIES_COUNT, DEFAULT_BIN_COUNT, allZeroes, withOutliers);
    }

    /**
     * binCounts needs at least seriesCount entries, and the colour array allows at most eight
     * series.
     */
    public SampleHistogramDataset(int seriesCount, int[] binCounts, boolean allZeroes,
            boolean withOutliers) {

        int coefficient;
        // allZeroes makes both bounds zero, which sends every series to the constant branch below.
        if (allZeroes) {
            coefficient = 0;
        } else {
            coefficient = 1;
        }

        internalListOfSeries = new ArrayList<GaiaDataset<?>>();

        for (int i = 0; i < seriesCount; i++) {

            // fixed seed: every series gets the same pseudo random range
            Random rg = new Random();

            // The same seed for every series gives every series the same start and end; only the
            // bin count differs.
            rg.setSeed(RND_SEED);

            double start = rg.nextDouble() * DEFAULT_RANGE * coefficient * -1.0;
            double end = rg.nextDouble() * DEFAULT_RANGE * coefficient;

            // Thirty percent of the smaller bound magnitude; e.g. start -40 and end 60 give a
            // width of 12.
            double width = Math.min(Math.abs(start), Math.abs(end)) * PERCENTAGE_OF_OUTLIERS;

            if (start > end) {
                double tmp = start;
                start = end;
                end = tmp;
            }

            // E.g. a span of 100 split into 400 bins gives 0.25.
            double binWidth = (end - start) / binCounts[i];

            HistogramDatasetImpl series = null;

            // A zero product means a bound is zero, as in allZeroes mode, and falls back to a
            // constant series at 0.
            if (start * end != 0) {
                series = gauss(0.0, width, binWidth, start, end);
            } else {
                series = constant(DEFAULT_BIN_WIDTH, 0.0);
            }

            if (withOutliers) {
                Random rnd = new Random();
                // Adds 3000 extra values (30% of 10000) spread over [0, Double.MAX_VALUE).
                for (int j = 0; j < DEFAULT_NSAMPLES * PERCENTAGE_OF_OUTLIERS; j++) {
                    series.add(rnd.nextDouble() * Double.MAX_VALUE);
                }
            }

            series.setColor(colors[i]);

            series.setVisibleInLegend(true);
            series.updateKey();

            internalListOfSeries.add(series);
        }

    }

    /**
     * Creates a Histogram series from a Gaussian probability function.
     *
     * @param mean Mean (center) of the Gaussian
     * @param width Deviation (width, radius $\sigma$) of the Gaussian.
     * @param binWidth Width, in units, of each one of the resulting bins.
     * @param start Starting point of the series.
     * @param end End point of the series.
     * @return A new histogram series.
     */
    public static HistogramDatasetImpl gauss(double mean, double width, double binWidth,
            double start, double end) {
        // The further pair of limits is twice start and end; e.g. -40..60 gives -80..120.
        HistogramDatasetImpl out = new HistogramDatasetImpl(String.format(
                "Gaussian m = %.3f s = %.3f", mean, width), binWidth, start, end,
                2.0 * start, 2.0 * end);
        Random rnd = new Random();
        // The fixed seed makes every call with the same mean and width produce the same samples.
        rnd.setSeed(RND_SEED);
        for (int i = 0; i < DEFAULT_NSAMPLES; i++) {
            out.add(mean + width * rnd.nextGaussian());
        }

        return out;
    }

    /**
     * Creates a Histogram series with a single constant value
     *
     * @param binWidth Width, in units, of each one of the resulting bins.
     * @param constant Value of the constant series.
     * @return A new histogram series.
     */
    public static HistogramDatasetImpl constant(double binWidth, double constant) {

        // Bins span constant ± binWidth, with a further pair at ± 2 binWidth. E.g. a bin width of
        // 0.3 around 0 gives [-0.3, 0.3] and [-0.6, 0.6].
        HistogramDatasetImpl out = new HistogramDatasetImpl(String.format("All zeroes ct = %.3f",
                constant), binWidth, constant - binWidth, constant + binWidth, constant - 2.0
                * binWidth, constant + 2.0 * binWidth);

        for (int i = 0; i < DEFAULT_NSAMPLES; i++) {
            out.add(constant);
        }

        return out;
    }

    public List<GaiaDataset<?>> getListOfSeries() {
        return internalListOfSeries;
    }
}
