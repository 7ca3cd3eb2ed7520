/*
 * Identity function: valueAt returns its argument unchanged, so 2.5 gives 2.5.
 */
package gaia.cu1.tools.testsupport.graphics;

import gaia.cu1.tools.numeric.function.Function1d;

public class SimpleLinear implements Function1d {

    @Override
    public double valueAt(double x) {
        return x;
    }

}
