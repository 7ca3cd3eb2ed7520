/*
 * Checks the reflective lookup of function classes by name and the closeness test on doubles,
 * covering relative, absolute and zero-reference tolerances.
 */
package gaia.cu1.tools.coreselect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

    private static final String REGIONS = "gaia.cu1.tools.coreselect.RegionFunc$";

    @Test
    public void getObjectBuildsKnownFunctionsOnly() {
        // The lookup ignores case, and a name without a matching class gives null rather than an
        // exception.
        assertTrue(Util.getObject(REGIONS, "cIRCLE") instanceof RegionFunc.Circle);
        assertNull(Util.getObject(REGIONS, "hexagon"));
    }

    @Test
    public void isCloseRelativeAbsoluteAndZeroReference() {
        // A positive tolerance is relative: a difference of 2 from 100 is 2 percent and passes,
        // while 3 is 3 percent and fails.
        assertTrue(Util.isClose(100, 102, 0.02));
        assertFalse(Util.isClose(100, 103, 0.02));
        // A negative tolerance acts as an absolute bound: a difference of 0.3 passes, and a
        // difference of exactly 0.5 already fails.
        assertTrue(Util.isClose(1.3, 1.0, -0.5));
        assertFalse(Util.isClose(1.0, 1.5, -0.5));
        // v1 = 0: |v2| / (0.1 * tol) within tol
        assertTrue(Util.isClose(0, 0, 0.1));
        // Here 0.0005 / (0.1 * 0.1) = 0.05, which is within 0.1, while 0.01 / 0.01 = 1 is not.
        assertTrue(Util.isClose(0, -0.0005, 0.1));
        assertFalse(Util.isClose(0, 0.01, 0.1));
        // With a zero tolerance the ratio becomes 0 / 0, which is NaN, and that compares as not
        // close.
        assertFalse(Util.isClose(0, 0, 0));
    }
}
