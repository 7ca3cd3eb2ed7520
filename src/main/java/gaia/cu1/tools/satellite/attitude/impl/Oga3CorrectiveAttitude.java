/*
 * Builds a small-rotation attitude correction from a CorrectiveOga3 record by summing up to four
 * contributions per axis: clank jumps, hit jumps, a medium-frequency spline and a curvature term,
 * each switchable by a system property read once at class load. The constructor wraps the spline,
 * then sizes the clank and hit correction intervals from the spline's knot span and the clank
 * count. getQuaternion sums the enabled terms in milliarcseconds and turns them into a normalized
 * quaternion. getQuaternionDot does the same for rates, and cut produces a time-limited record
 * whose spline window follows the clank cut.
 */
package gaia.cu1.tools.satellite.attitude.impl;

import gaia.cu1.mdb.cu3.agis.dm.BSplineData;
import gaia.cu1.mdb.cu3.agis.dm.CorrectiveOga3;
import gaia.cu1.mdb.cu3.agis.dmimpl.CorrectiveOga3Impl;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.GMath;
import gaia.cu1.tools.numeric.algebra.Quaternion;
import gaia.cu1.tools.satellite.attitude.CorrectiveAttitude;
import gaia.cu1.tools.satellite.attitude.clanks.ClankCorrection;
import gaia.cu1.tools.satellite.attitude.clanks.ClankCut;
import gaia.cu1.tools.satellite.attitude.fitting.SplineLittle;
import gaia.cu1.tools.time.NanoSecs;
import gaia.cu1.tools.util.props.GaiaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3-axis implementation of corrective attitude.
 * This is a live object. 
 */
public class Oga3CorrectiveAttitude implements CorrectiveAttitude {
	
	static Logger logger = LoggerFactory.getLogger(Oga3CorrectiveAttitude.class);
	
	private SplineLittle mediumFrequency = null;
	private ClankCorrection clankCorr;
	private HitCorrection hitCorr;
	
	/**
	 * A component stays enabled when the system property is absent; only when it is set does
	 * GaiaProperties supply the boolean, so the flag cannot change after class load.
	 */
	private static boolean clanksEnabled = System.getProperty("gaia.cu1.tools.satellite.attitude.CorrectiveOga3.clanksEnabled") == null ? true
			: GaiaProperties.INSTANCE.getPropertyAsBoolean("gaia.cu1.tools.satellite.attitude.CorrectiveOga3.clanksEnabled");

	private static boolean hitsEnabled = System.getProperty("gaia.cu1.tools.satellite.attitude.CorrectiveOga3.hitsEnabled") == null ? true
			: GaiaProperties.INSTANCE.getPropertyAsBoolean("gaia.cu1.tools.satellite.attitude.CorrectiveOga3.hitsEnabled");
	
	private static boolean medFreqEnabled = System.getProperty("gaia.cu1.tools.satellite.attitude.CorrectiveOga3.medFreqEnabled") == null ? true
			: GaiaProperties.INSTANCE.getPropertyAsBoolean("gaia.cu1.tools.satellite.attitude.CorrectiveOga3.medFreqEnabled");

	private static boolean curveEnabled = System.getProperty("gaia.cu1.tools.satellite.attitude.CorrectiveOga3.curveEnabled") == null ? true
			: GaiaProperties.INSTANCE.getPropertyAsBoolean("gaia.cu1.tools.satellite.attitude.CorrectiveOga3.curveEnabled");
	
	/**
	 * nVec is the number of rotation axes, and every per-component array is indexed 0..nVec-1.
	 */
	private int nVec =3;

	private double [] zerocurv = new double[nVec];

	public static final String keyInterval = "gaia.cu1.tools.satellite.attitude.impl.Oga3CorrectiveAttitude."+ //
	"ClankCorrection.averageNumberOfClanksPerInterval";
	
	/**
	 * Construct a corrective attitude taking input live object. 
	 * @param data
	 * @throws GaiaException 
	 */
	public Oga3CorrectiveAttitude(CorrectiveOga3 data) throws GaiaException {
		this.mediumFrequency = new SplineLittle(data.getIntegratedRate());
		
		// Example: 100 clanks give N = 5, so interval is one fifth of the spline span. A property
		// value replaces the divisor 20; a non-numeric value throws NumberFormatException and a
		// zero throws ArithmeticException.
		int N = data.getClankList().length / 20; //one interval every 20 clanks by default
		if (GaiaProperties.INSTANCE.getProperty(keyInterval) != null)
			N = data.getClankList().length / Integer.parseInt(GaiaProperties.INSTANCE.getProperty(keyInterval));
		
		// With fewer clanks than the divisor N would be 0; clamping to 1 makes one interval
		// covering the whole span and avoids dividing by zero below.
		if (N < 1) N = 1;
		long interval = (this.mediumFrequency.getKnotSequence().getEndTime() - this.mediumFrequency.getKnotSequence().getStartTime()) / N;
		this.clankCorr = new ClankCorrection(data.getClankList(), this.mediumFrequency.getKnotSequence().getStartTime(), this.mediumFrequency.getKnotSequence().getEndTime(), interval); 
		// Clank and hit corrections share the same start, end and interval, so their interval
		// boundaries line up.
		this.hitCorr = new HitCorrection(data.getHitList(), this.mediumFrequency.getKnotSequence().getStartTime(), this.mediumFrequency.getKnotSequence().getEndTime(), interval);
	}
	
	/**
	 * Cut the live object in time
	 * @param t0
	 * @param t1
	 * @return a cut live object
	 * @throws GaiaException 
	 */
	public CorrectiveOga3 cut(long t0, long t1) throws GaiaException {
		CorrectiveOga3 res = new CorrectiveOga3Impl();
		
		// The clank cut may move the boundaries away from t0 and t1; its own start and end times,
		// not the requested ones, drive the spline cut so both pieces cover the same window.
		ClankCut cutC = this.clankCorr.cut(t0, t1);
		res.setClankList(cutC.getClanks());
		
		logger.info("cut input {},{} after clank cut {},{}",t0,t1,cutC.getStartingTime(),cutC.getEndingTime());
	
		BSplineData cutM = this.mediumFrequency.cut(cutC.getStartingTime(),cutC.getEndingTime(),cutC.getOffsets());
		res.setIntegratedRate(cutM);
		
		// The hit list is copied as a whole from hitCorr and is not limited to the cut window.
		res.setHitList(this.hitCorr.getHits());
		return res;
	}
	
	@Override
	public Quaternion getQuaternion(long tNs, short gateNum) {
		double ts = (new NanoSecs(tNs)).asSecs();
		
		double [] thetaG = new double[nVec];

		double[] clanksG = this.clankCorr.compute(tNs, gateNum);
		double[] hitsG = this.hitCorr.compute(tNs, gateNum);
		double[] medFreqK = this.mediumFrequency.value(tNs);
		double[] curveG = this.curvature(ts);
		
		for (int i = 0; i < nVec; i++) {
			// Each disabled component adds exactly 0.0, so the sum in milliarcseconds holds only
			// the enabled terms.
			thetaG[i] = (clanksEnabled ? clanksG[i] : 0.0)
					+ (hitsEnabled ? hitsG[i] : 0.0)
					+ (medFreqEnabled ?  medFreqK[i] : 0.0)
					+ (curveEnabled ? curveG[i] : 0.0)
					;
		}
		
		// Small-angle quaternion: the vector part is half of each angle in radians, the scalar
		// part is 1, and normalize turns this into a unit quaternion.
		Quaternion qG = new Quaternion(0.5 * GMath.masToRad(thetaG[0]),
				0.5 * GMath.masToRad(thetaG[1]), 0.5 * GMath.masToRad(thetaG[2]),
				1.0);
		return qG.normalize();
		
	} 

	/**
	 * place holder until to perform a global fit to all clanks. 
	 * */
	private double[] curvature(double t) {
		return zerocurv;
	}
	
	@Override
	public Quaternion getQuaternionDot(long tNs, short g)
			throws GaiaException {
		double[][] medFreqK = mediumFrequency.valueDerivative(tNs);
		
		double[][] clanksG = this.clankCorr.computeWithDerivative(tNs, g);
		
		double[] thetaDotG = new double[nVec];

		for (int i = 0; i < nVec; i++) {
			// Only the derivative row [1] of the spline and clank results is used, scaled by
			// DAY_SECOND*1e9 to rescale the nanosecond-based rate; hits and curvature add nothing
			// to the rate.
			thetaDotG[i] = medFreqEnabled ? medFreqK[1][i] * BasicParam.Nature.DAY_SECOND * 1e9 : 0.0;
			thetaDotG[i] += clanksEnabled ? clanksG[1][i] * BasicParam.Nature.DAY_SECOND * 1e9 : 0.0;
		}
		
		// Scalar part is 0 because this is the derivative of the small-rotation quaternion built
		// in getQuaternion, left unnormalized.
		return new Quaternion(0.5 * GMath.masToRad(thetaDotG[0]),
				0.5 * GMath.masToRad(thetaDotG[1]), 0.5 * GMath.masToRad(thetaDotG[2]),
				0.0);
	}
}
