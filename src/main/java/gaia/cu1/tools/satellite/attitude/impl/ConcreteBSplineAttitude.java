/*
 * Holds one attitude sample (time, time context, quaternion and optionally its rate) and adds the
 * B-spline evaluation data behind it: the left knot index and the non-zero B-spline values and
 * derivatives. Constructors fill only the attitude part, so callers must use the setters to attach
 * the spline data afterwards.
 */
package gaia.cu1.tools.satellite.attitude.impl;

import gaia.cu1.tools.numeric.algebra.Quaternion;
import gaia.cu1.tools.satellite.attitude.BSplineAttitude;
import gaia.cu1.tools.satellite.attitude.TimeContext;

/**
 * Attitude bean that also carries the B-spline evaluation data
 * (left knot index and the non-zero B-splines and their derivatives).
 *
 */
public class ConcreteBSplineAttitude extends ConcreteAttitude implements BSplineAttitude {
    /**
     * Stays 0 until setLeftIndex is called, since no constructor sets it.
     */
    int leftIndex;

    /**
     * Null until setNonZeroBSpline is called; the getter returns the stored array itself.
     */
    double[] nonZeroBSpline;

    double[] nonZeroBSplineDot;

    /**
     * Create from properties.
     */
    public ConcreteBSplineAttitude(long t, TimeContext timeContext, Quaternion q) {
        super(t, timeContext, q, false);
    }

    /**
     * Create from properties.
     */
    public ConcreteBSplineAttitude(long t, TimeContext timeContext, Quaternion q, Quaternion qDot) {
        super(t, timeContext, q, qDot, false);
    }

    /*
     * (non-Javadoc)
     * @see gaia.cu1.tools.satellite.attitude.BSplineAttitude#getLeftIndex()
     */
    @Override
    public int getLeftIndex() {
        return leftIndex;
    }

    public void setLeftIndex(int leftIndex) {
        this.leftIndex = leftIndex;
    }

    @Override
    public double[] getNonZeroBSpline() {
        return nonZeroBSpline;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through
     * getNonZeroBSplineDot.
     */
    public void setNonZeroBSplineDot(double[] nonZeroBSplineDot) {
        this.nonZeroBSplineDot = nonZeroBSplineDot;
    }

    @Override
    public double[] getNonZeroBSplineDot() {
        return nonZeroBSplineDot;
    }

    public void setNonZeroBSpline(double[] nonZeroBSpline) {
        this.nonZeroBSpline = nonZeroBSpline;
    }
}
