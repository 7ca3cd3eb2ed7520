package gaia.cu1.tools.satellite.attitude.impl;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import gaia.cu1.mdb.cu3.agis.dm.Hit;
import gaia.cu1.mdb.cu3.agis.dmimpl.HitImpl;
import gaia.cu1.tools.exception.GaiaException;

public class HitCorrectionTest {

	private static final long S = 1000000000L;

	private static Hit hit(long tNs, double x, double y, double z) {
		Hit h = new HitImpl();
		h.setTime(tNs);
		h.setSizeX(x);
		h.setSizeY(y);
		h.setSizeZ(z);
		return h;
	}

	@Test
	public void oneHitProfileAtItsTimeAndBeyondCutoff() throws GaiaException {
		HitCorrection hc = new HitCorrection(new Hit[] { hit(100 * S, 1.0, 2.0, -1.0) }, 0, 200 * S);
		// At the hit time, gate 12 (tauG = 2.85012 s, u = 44.226 s): -3u/16 + tauG/8.
		double h = -7.93611;
		assertArrayEquals(new double[] { h, 2 * h, -h }, hc.compute(100 * S, 12), 1e-9);
		// More than u = 10 exposure times away the hit gives nothing.
		assertArrayEquals(new double[3], hc.compute(145 * S, 0), 0.0);
		assertArrayEquals(new double[3], hc.compute(55 * S, 0), 0.0);
	}

	@Test
	public void twoHitsSumPerAxis() throws GaiaException {
		Hit[] hits = { hit(0, 1.0, 2.0, 3.0), hit(30 * S, -1.0, 0.5, 4.0) };
		HitCorrection hc = new HitCorrection(hits, 0, 30 * S);
		// At 10 s, gate 0: the first hit is 10 s past (rising side), the second 20 s ahead (falling side).
		double a = -4.133067361843073;
		double b = -1.5684426144789858;
		assertArrayEquals(new double[] { a - b, 2 * a + 0.5 * b, 3 * a + 4 * b }, hc.compute(10 * S, 0), 1e-9);
	}

	@Test(expected = GaiaException.class)
	public void nullHitsRefused() throws GaiaException {
		new HitCorrection(null, 0, S);
	}
}
