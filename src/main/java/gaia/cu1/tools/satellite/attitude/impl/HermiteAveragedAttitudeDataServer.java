package gaia.cu1.tools.satellite.attitude.impl;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.algebra.Quaternion;
import gaia.cu1.tools.satellite.attitude.Attitude;
import gaia.cu1.tools.satellite.attitude.GatedAttitudeDataServer;
import gaia.cu1.tools.satellite.attitude.TimeContext;
import gaia.cu1.tools.satellite.attitude.utils.AttitudeUtils;
import gaia.cu1.tools.satellite.attitude.utils.Interpolator;
import gaia.cu1.tools.time.Duration;
import gaia.cu1.tools.time.GaiaTime;
import gaia.cu1.tools.time.Secs;
import gaia.cu1.tools.time.TimeFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attitude data server that interpolates tabulated quaternions and rates
 * with Hermite polynomials, averaged over the exposure time of the requested gate.
 *
 */

public abstract class HermiteAveragedAttitudeDataServer extends BaseAttitudeDataServer<Attitude> implements GatedAttitudeDataServer {

	protected final Logger logger = LoggerFactory.getLogger(HermiteAveragedAttitudeDataServer.class);

	/**
	 * time context for the simulation - always OBMT, for now
	 */
	protected TimeContext timeContext = TimeContext.OBMT;

	/**
	 *  number of time points and rotations
	 */
	protected int nT;

	/**
	 * quaternion components and time points for simulator (data structure)
	 */
	protected long tNs[];
	protected double qX[]; protected double qY[]; protected double qZ[]; protected double qW[];
	protected double rateX[]; protected double rateY[]; protected double rateZ[];

	/**
	 * begin and end times
	 */
	protected GaiaTime tBeg;
	protected GaiaTime tEnd;

	/**
	 * instrument specs
	 *
	 * TODO: move these objects to some meaningful class
	 *
	 */
	protected int[] exposureTime = {4494, 2, 4, 8, 16, 32, 64,  128,  256,  512, 1024, 2048, 2900, 4494};
	/**
	 * The TDI period in nanoseconds; the constant is divided by 1000 before it is read as seconds.
	 */
	protected long tdi = new Secs(BasicParam.Satellite.CCD_TDIPERIOD/1000.0).asNanoSecs();

	public HermiteAveragedAttitudeDataServer(){
		super();
		nativeTimeContext = TimeContext.TCB;
		// Only this constructor sets the native and requested contexts, both to TCB.
		setTimeContext(nativeTimeContext);
		initialized = false;
	}

	public HermiteAveragedAttitudeDataServer(GaiaTime tBeg, Duration tLength){
		super();
		this.tBeg = tBeg.clone();
		tEnd = tBeg.plusNew(tLength);
		initialized = false;
	}

	public abstract void initialize() throws GaiaException;


	/**
	 * Retrieve an attitude estimate for a given time <strong>t</strong>.
	 * The attitude will be interpolated from a range of known
	 * attitudes.
	 *
	 * @param time
	 * @param gate
	 * @return generated attitude averaged over gate width
	 * @throws GaiaException
	 */
	@Override
	public Attitude getAttitude(GaiaTime time, int gate) throws GaiaException {
		return getAttitude(timeMediator.get().convert(time), gate);
	}

	@Override
	public Attitude getAttitude(long t, int gate)
			throws GaiaException {
		if(!initialized)
			throw new GaiaException("NumericalAttitudeDataServer must be initialized before it is used!");

		long tau;
		long t0, ta, tb;
		t0 = t;
		ta = t0; tb = t0; // default

		// Gate 1 keeps ta = tb = t, a point evaluation. Other gates average over a window of
		// exposureTime[gate] TDI periods centred on t.
		if (gate==0 || gate > 1) {
			tau = exposureTime[gate] * tdi;
			ta = t0 - tau/2;
			tb = t0 + tau/2;
			// Near either end the window shrinks but stays centred on t. With t = tNs[0] + 1 s and
			// tau 4 s, it becomes [tNs[0], tNs[0] + 2 s].
			if (ta < tNs[0]) {
				ta = tNs[0];
				tb = ta+2* (t0-ta);
				logger.warn("t = {} very close to tBeg = {} - reducing tau from requested {} s to {} s", t, tBeg.asIsoDate(), tau/1.0E9, (tb-ta)/1.0E9);
			}
			else if (tb > tNs[tNs.length-1]) {
				tb = tNs[tNs.length-1];
				ta = tb-2* (tb-t0);
				logger.warn("t = {} very close to tEnd = {} - reducing tau from requested {} s to {} s", t, tEnd.asIsoDate(), tau/1.0E9, (tb-ta)/1.0E9);
			}
		}
		// find the tabulated points between which to interpolate;
		// fail if the requested interval lies outside the mapped range
		int lefta, leftb, leftp;
		lefta = AttitudeUtils.findLeftIndexVar(ta, tNs, 4);
		leftb = AttitudeUtils.findLeftIndexVar(tb, tNs, 4);
		// The table span runs one point past tb's interval, so it brackets tb.
		leftp = leftb + 1;
		if(lefta < 0 || leftp > (nT-1)) {
			GaiaTime time = TimeFactory.newGaiaTimeFromNsTcb(t);
			String msg = "t = + "+ time + " is too close to tBeg = " + tBeg + " or tEnd = " + tEnd;
			throw new GaiaException(msg);
		}
		
		Quaternion qInt[] = null;

		/*
		 * Hermite interpolation averaged over [xa, xb]
		 */
		double timeUnit = 86400.0E9;
		// Times are in days since tNs[lefta] (86400e9 ns per day), so xa >= 0 and td[0] = 0.
		double xa = (ta-tNs[lefta])/timeUnit; // transform to 'days since tNs[lefta]'
		double xb = (tb-tNs[lefta])/timeUnit;
		double td[] = new double[leftp - lefta + 1];
		Quaternion qq[] = new Quaternion[leftp - lefta + 1];
		Quaternion qqDot[] = new Quaternion[leftp - lefta + 1];
		for (int i = 0; i < leftp - lefta + 1; i ++) {
			td[i] = (tNs[lefta + i]-tNs[lefta])/timeUnit;
			qq[i] = new Quaternion(qX[lefta + i], qY[lefta + i], qZ[lefta + i], qW[lefta + i]);
			qqDot[i] = qDer(qq[i], rateX[lefta + i], rateY[lefta + i], rateZ[lefta + i]);
		}
		qInt = Interpolator.qHermiteAverage(xa, xb, td, 0, qq, qqDot);


		// Averaging leaves a non-unit quaternion; it is renormalised, and its rate is scaled by
		// the same factor.
		double fact = 1.0/Math.sqrt(qInt[0].normSquared());
		return new ConcreteAttitude(t, TimeContext.TCB, qInt[0].scale(fact), qInt[1].scale(fact), false);
	}

	@Override
	public Attitude getAttitudeNative(long time, short gate) throws GaiaException {
		return getAttitude(time, (int) gate);
	}

	@Override
	public GaiaTime getStartTime() {
		return tBeg;
	}

	@Override
	public GaiaTime getStopTime() {
		return tEnd;
	}

	protected Quaternion qDer(Quaternion q, double rx, double ry, double rz) {
		double quatX, quatY, quatZ, quatW;
		double qx1, qy1, qz1, qw1;
		quatX = q.getX(); quatY = q.getY(); quatZ = q.getZ(); quatW = q.getW();
		// q times the pure quaternion (rx, ry, rz, 0), halved: the quaternion time derivative for
		// rates on the right-hand side. The result has the time unit of the rates.
		qx1 = 0.5*( quatY * rz - quatZ * ry + quatW * rx);
		qy1 = 0.5*(-quatX * rz + quatZ * rx + quatW * ry);
        qz1 = 0.5*( quatX * ry - quatY * rx + quatW * rz);
        qw1 = 0.5*(-quatX * rx - quatY * ry - quatZ * rz);

        return new Quaternion(qx1, qy1, qz1, qw1);
	}

}
