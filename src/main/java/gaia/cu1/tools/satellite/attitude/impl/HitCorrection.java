package gaia.cu1.tools.satellite.attitude.impl;

import gaia.cu1.mdb.cu3.agis.dm.Hit;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.time.NanoSecs;

import java.util.Objects;

/**
 * Class providing the correction due to the hit disturbance.
 *
 */

public class HitCorrection {
	/**
	 * Gate exposure time in seconds, set from the gate number on each request
	 */
	private double tauG = 0.0;
	private double u = 0.0;
	/**
	 * The profile is zero beyond ±u, so a larger factor sums more of each hit's tail.
	 */
	private static final double factor = 10.0; // this determines u -> bigger = more precise but also slows down code
	private Hit hits[];
	private long tBeg;
	private long tEnd;
	private long duration;
	private int N;
	MuUtils muUtils = null;


	public HitCorrection(Hit[] hits, long t0, long t1) throws GaiaException {
		this(hits, t0, t1, t1 - t0);
	}

	public HitCorrection(Hit[] hits, long t0, long t1, long duration) throws GaiaException {
		muUtils = new MuUtils();
		u = factor * BasicParam.Satellite.CCD_EXPOSURETIME;
		this.hits = hits;
		// hits is assigned before the null check, but a null array still throws.
		if(hits == null)
			throw new GaiaException("the first and last interval are not empty");
	}


	public double[] compute (long tNs, int gateNum){
		double t = new NanoSecs(tNs).asSecs();
		// tauG is written on each call, and the profile uses this stored value.
		tauG = new NanoSecs(muUtils.getTauG(gateNum)).asSecs();
		return computeMicroHits(t);
	}

	/*
	 * Sums the hit profiles of all hits at time t, per axis
	 */
	private double[] computeMicroHits(double t) {
		Objects.requireNonNull(muUtils);
		double tHit;
		double sum[] = new double[3];
		double hG;
		for(int j = 0; j < hits.length; j ++) {
			tHit = new NanoSecs(hits[j].getTime()).asSecs();
			hG = computeHitProfile(t - tHit);
			sum[0] += hits[j].getSizeX()*hG;
			sum[1] += hits[j].getSizeY()*hG;
			sum[2] += hits[j].getSizeZ()*hG;
		}
		return sum;
	}

	private double computeHitProfile(double t) {
		double hG = 0.0;
		double f;
		double twoTtau;

		// Hits more than u from t contribute nothing.
		if (Math.abs(t) > u) {
			return 0;
		}
		// Hit profile is composed by:
		// 1) exposure function (triangular shape) and
		// 2) a zero-mean distributed pattern of hits described by a square profile
		//

		f = computeQuarticPolynomial(t, u);

		// The three pieces join continuously. At t = -tauG/2 the square term is 0, and at t =
		// tauG/2 it is (2 tauG)^2 / (8 tauG) = tauG/2 = t.
		if (t >= -u && t <= -0.5 * tauG) {
			hG = -f;
		}
		else if (Math.abs(t) < 0.5*tauG) {
			twoTtau = 2*t + tauG;
			hG = -f + twoTtau * twoTtau / (8.0 * tauG);
		}
		else if (t >= 0.5*tauG && t < u) {
			hG = -f + t;
		}
		return hG;
	}

	private double computeQuarticPolynomial(double t, double u) {
		// Equals 0 at t = -u and (2u)^4 / (16u^3) = u at t = u, so -f + t falls to 0 at both
		// cutoffs.
		return (3 * u - t) * (u + t) * (u + t) * (u + t) / (16 * u * u * u);
	}

	Hit[] getHits() {
		return hits;
	}

}
