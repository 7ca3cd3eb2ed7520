package gaia.cu1.tools.testsupport.graphics;

import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.datasetimpl.XYDataItemImpl;
import gaia.cu1.tools.graphics.datasetimpl.XYDatasetImpl;
import gaia.cu1.tools.graphics.util.DatasetShape;

import java.awt.Color;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

/**
 * Sample (random) XY set of series.
 */
public class SampleXYDataset {

    private static final long serialVersionUID = 1L;

    /**
     * Default number of series = 4.
     */
    private static final int DEFAULT_SERIES_COUNT = 4;

    /**
     * Default number of items per series = 40.
     */
    private static final int DEFAULT_ITEM_COUNT = 40;

    /**
     * Default axes range.
     */
    private static final double DEFAULT_RANGE = 2.0;

    /**
     * The internal list of samples
     */
    private List<GaiaDataset<?>> internalListOfSeries = null;

    /**
     * Default constructor. Uses {@link #DEFAULT_SERIES_COUNT} and {@link #DEFAULT_ITEM_COUNT}
     * to instantiate the internal series and fill them with random sample samples.
     */
    public SampleXYDataset() {
        this(DEFAULT_SERIES_COUNT, DEFAULT_ITEM_COUNT);
    }

    /**
     * Each of seriesCount series gets itemCount points with x in [0, 2) and y between 4x and 10x.
     */
    public SampleXYDataset(int seriesCount, int itemCount) {

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        internalListOfSeries = new ArrayList<GaiaDataset<?>>(seriesCount);
        for (int iSeries = 0; iSeries < seriesCount; iSeries++) {
            XYDatasetImpl series = new XYDatasetImpl("Sample " + iSeries);
            Color[] colors = new Color[] { Color.BLUE, Color.CYAN, Color.GREEN, Color.ORANGE };
            Shape[] shapes = new Shape[] { DatasetShape.square(), DatasetShape.circle(),
                    DatasetShape.star(), DatasetShape.triangle() };
            for (int item = 0; item < itemCount; item++) {

                // creates a random x within default range
                double x = (Math.random() * DEFAULT_RANGE);

                // creates a random deviation from y = x
                double y = x + ((Math.random() + .5) * 6 * x);

                series.add(new XYDataItemImpl(x, y));

                if (x < minX) {
                    minX = x;
                }
                if (x > maxX) {
                    maxX = x;
                }
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
            }
            // Shapes and colours cycle every four series, so series 4 looks like series 0.
            series.setShape(shapes[iSeries % shapes.length]);
            series.setColor(colors[iSeries % colors.length]);
            internalListOfSeries.add(series);
        }
    }

    public List<GaiaDataset<?>> getListOfSeries() {
        return internalListOfSeries;
    }
}
