package gaia.cu1.tools.satellite.attitude.impl;

import gaia.cu1.tools.numeric.algebra.Quaternion;
import gaia.cu1.tools.satellite.attitude.Attitude;
import gaia.cu1.tools.satellite.attitude.TimeContext;

/**
 * Attitude bean: a time in its time context, the quaternion and, when given, its rate.
 */
public class ConcreteAttitude implements Attitude {

    private final long time;

    private final TimeContext timeContext;

    private final Quaternion q;

    private final Quaternion qDot;

    /**
     * True when the attitude comes from an analytical model rather than from fitted data.
     */
    private final boolean analytical;

    /**
     * Create without a rate.
     */
    public ConcreteAttitude(long t, TimeContext timeContext, Quaternion q, boolean analytical) {
        this(t, timeContext, q, null, analytical);
    }

    /**
     * Create from properties.
     */
    public ConcreteAttitude(long t, TimeContext timeContext, Quaternion q, Quaternion qDot, boolean analytical) {
        this.time = t;
        this.timeContext = timeContext;
        this.q = q;
        this.qDot = qDot;
        this.analytical = analytical;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public TimeContext getTimeContext() {
        return timeContext;
    }

    @Override
    public Quaternion getQuaternion() {
        return q;
    }

    @Override
    public Quaternion getQuaternionDot() {
        return qDot;
    }
}
