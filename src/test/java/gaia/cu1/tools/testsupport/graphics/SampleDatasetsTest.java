/*
 * Checks the sample plotting datasets. SampleXYDataset and SampleCoordDataset must return the
 * requested number of series and points, with every point inside its range, and their default
 * constructors give 4 series of 40 points. SimpleLinear must return its argument.
 */
package gaia.cu1.tools.testsupport.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.dataset.XYDataItem;
import gaia.cu1.tools.graphics.datasetimpl.XYDatasetImpl;

import java.awt.Color;
import java.util.List;

import org.junit.Test;

public class SampleDatasetsTest {

    /** Checks the counts and that every point lies in [xMin, xMax) x [yMin, yMax). */
    private static void assertSeries(List<GaiaDataset<?>> list, int series, int items, double xMin, double xMax,
            double yMin, double yMax) {
        assertEquals(series, list.size());
        for (GaiaDataset<?> ds : list) {
            assertEquals(items, ds.size());
            // The cast assumes each series is an XYDatasetImpl, and each must have a shape set.
            assertNotNull(((XYDatasetImpl) ds).getShape());
            for (int i = 0; i < items; i++) {
                XYDataItem p = (XYDataItem) ds.get(i);
                // Lower bounds are inclusive and upper bounds exclusive.
                assertTrue(p.getX() >= xMin && p.getX() < xMax);
                assertTrue(p.getY() >= yMin && p.getY() < yMax);
            }
        }
    }

    @Test
    public void xyDatasetGivesTheRequestedSeries() {
        List<GaiaDataset<?>> list = new SampleXYDataset(5, 30).getListOfSeries();
        assertSeries(list, 5, 30, 0, 2, 0, 20);
        for (GaiaDataset<?> ds : list) {
            for (int i = 0; i < ds.size(); i++) {
                XYDataItem p = (XYDataItem) ds.get(i);
                // Beyond the box, each XY point lies between the lines y = 4x and y = 10x.
                assertTrue(p.getY() >= 4 * p.getX() && p.getY() <= 10 * p.getX());
            }
        }
        // colours cycle every four series
        assertEquals(Color.BLUE, ((XYDatasetImpl) list.get(4)).getColor());
        assertSeries(new SampleXYDataset().getListOfSeries(), 4, 40, 0, 2, 0, 20);
    }

    @Test
    public void coordDatasetGivesRadiansOnTheSphere() {
        SampleCoordDataset sample = new SampleCoordDataset(3, 50);
        // Coordinates are in radians: longitude in [0, 2 pi), latitude in [-pi/2, pi/2).
        assertSeries(sample.getListOfSeries(), 3, 50, 0, 2 * Math.PI, -Math.PI / 2, Math.PI / 2);
        // add appends one more series to the list that getListOfSeries returns, taking 3 to 4.
        sample.add(new XYDatasetImpl("extra"));
        assertEquals(4, sample.getListOfSeries().size());
        assertSeries(new SampleCoordDataset().getListOfSeries(), 4, 40, 0, 2 * Math.PI, -Math.PI / 2, Math.PI / 2);
    }

    @Test
    public void simpleLinearIsTheIdentity() {
        assertEquals(2.5, new SimpleLinear().valueAt(2.5), 0);
    }
}
