/*
 * Builds a single HEALPix test map: a helper made for the given depth and numbering scheme
 * supplies the pixel count and each pixel's angles, and one auto-sorted dataset receives an item
 * per pixel whose value is its index over the pixel count. Creation and filling are timed
 * separately and logged only at debug level, and the getter returns the one-element list.
 */
package gaia.cu1.tools.testsupport.graphics;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.datasetimpl.HealpixDataItemImpl;
import gaia.cu1.tools.graphics.datasetimpl.HealpixDatasetImpl;
import gaia.cu1.tools.graphics.datasetimpl.HealpixHelper;
import gaia.cu1.tools.graphics.datasetimpl.HealpixHelperBuilder;
import gaia.cu1.tools.util.HealpixNumberingScheme;
import gaia.cu1.tools.util.Timer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleHealpixDataset {

    /** This class logger. */
    private static final Logger log = LoggerFactory.getLogger(SampleHealpixDataset.class);

    /**
     * The internal list of samples
     */
    private List<GaiaDataset<?>> internalListOfSeries = null;

    /**
     * Helper to transform HEALPix numbers into angular coordinates
     */
    private HealpixHelper healpixHelper;

    public SampleHealpixDataset(int nSideIndex, HealpixNumberingScheme scheme) {

        internalListOfSeries = new ArrayList<GaiaDataset<?>>();
        HealpixDatasetImpl dataset;
        int nPixel = 0;

        log.info("Creating a new healpix map with depth {}", nSideIndex);

        try {
            // The helper must exist first, since the pixel count and the angles both come from it;
            // a failure here stops construction unchecked.
            healpixHelper = new HealpixHelperBuilder().buildHelper((short) nSideIndex, scheme);
        } catch (GaiaException e) {
            throw new RuntimeException(
                    "Exception thrown when instantiating the HealpixIndex. ", e);
        }

        // If the count cannot be read, nPixel stays 0, so the loop adds nothing and the list holds
        // one empty dataset.
        try {
            nPixel = (int) healpixHelper.getNpix();
        } catch (Exception e) {
            e.printStackTrace();
        }

        log.debug("Creating Healpix map with {} pixels.", nPixel);
        Timer t = new Timer();
        t.start();

        dataset = new HealpixDatasetImpl("Test series", (short) nSideIndex, scheme);
        dataset.enableAutoSort();

        t.stop();
        boolean debugEnabled = log.isDebugEnabled();
        if (debugEnabled) {
            log.debug("Dataset instantiation: {}", t.stats());
        }

        t.reset();
        t.start();

        // The index advances only after an item is added; any failure is rethrown unchecked rather
        // than skipped.
        for (int iPixel = 0; iPixel < nPixel;) {
            try {
                double[] ang = healpixHelper.healpixToAngle(iPixel);

                // Casting before dividing keeps the fraction: with 12 pixels, pixel 3 gets 3.0 /
                // 12 = 0.25, so values span 0 to just under 1.
                HealpixDataItemImpl item = new HealpixDataItemImpl(ang, iPixel, (double) iPixel
                        / nPixel);
                dataset.add(item);
                iPixel++;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        t.stop();
        if (debugEnabled) {
            log.debug("Dataset setup: {}", t.stats());
        }

        internalListOfSeries.add(dataset);
    }

    public List<GaiaDataset<?>> getListOfSeries() {
        return internalListOfSeries;
    }
}
