package gaia.cu1.tools.testsupport.graphics;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.datasetimpl.XYDataItemImpl;
import gaia.cu1.tools.graphics.datasetimpl.XYDatasetImpl;
import gaia.cu1.tools.graphics.util.DatasetShape;

import java.awt.Color;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

/**
 * Sample (random) coordinate XYSeriesCollection set of series.
 */
public class SampleCoordDataset {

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
     * Default x-axis range is [0,360).
     */
    private static final double DEFAULT_X_RANGE = 360;

    /**
     * Default y-axis range is [-90,90].
     */
    private static final double DEFAULT_Y_RANGE = 180;

    /**
     * Default minimum value in the x-domain.
     */
    private static final double DEFAULT_X_MIN = 0;

    /**
     * Default minimum value in the y-domain.
     */
    private static final double DEFAULT_Y_MIN = -90;

    /**
     * The internal list of samples
     */
    private List<GaiaDataset<?>> internalListOfSeries = null;

    /**
     * Default constructor. Uses {@link #DEFAULT_SERIES_COUNT} and {@link #DEFAULT_ITEM_COUNT}
     * to instantiate the internal series and fill them with random sample samples.
     */
    public SampleCoordDataset() {
        this(DEFAULT_SERIES_COUNT, DEFAULT_ITEM_COUNT);
    }

    /**
     * Builds seriesCount series of itemCount random points. Points are spread uniformly over
     * longitude [0, 360) and latitude [-90, 90) degrees and stored in radians. A count of zero
     * gives an empty list or empty series.
     */
    public SampleCoordDataset(int seriesCount, int itemCount) {
        internalListOfSeries = new ArrayList<GaiaDataset<?>>(seriesCount);
        for (int iSeries = 0; iSeries < seriesCount; iSeries++) {
            XYDatasetImpl series = new XYDatasetImpl("Sample " + iSeries);
            Color[] colors = new Color[] { Color.BLUE, Color.CYAN, Color.GREEN, Color.ORANGE };
            Shape[] shapes = new Shape[] { DatasetShape.star(), DatasetShape.circle(),
                    DatasetShape.square(), DatasetShape.triangle() };
            for (int item = 0; item < itemCount; item++) {
                double x = (Math.random() * DEFAULT_X_RANGE + DEFAULT_X_MIN);
                double y = (Math.random() * DEFAULT_Y_RANGE + DEFAULT_Y_MIN);
                // Degrees converted to radians; e.g. x = 180 becomes pi.
                series.add(new XYDataItemImpl(x * BasicParam.Nature.DEGREE_RADIAN,
                        y * BasicParam.Nature.DEGREE_RADIAN));
            }
            // Shapes and colours cycle every four series, so series 4 looks like series 0.
            series.setShape(shapes[iSeries % shapes.length]);
            series.setColor(colors[iSeries % colors.length]);
            internalListOfSeries.add(series);
        }
    }

    /**
     * Adds a series to the list of series.
     * 
     * @param series The series to be added.
     */
    public void add(XYDatasetImpl series) {
        internalListOfSeries.add(series);
    }

    /**
     * Returns the internal list itself, so later calls to add show up in it.
     */
    public List<GaiaDataset<?>> getListOfSeries() {
        return internalListOfSeries;
    }
}
