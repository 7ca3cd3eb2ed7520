/*
 * Checks that IdentityCorrectiveAttitude gives the identity quaternion and a zero rate for an
 * arbitrary time and short argument.
 */
package gaia.cu1.tools.satellite.attitude.impl;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import gaia.cu1.tools.numeric.algebra.Quaternion;

public class IdentityCorrectiveAttitudeTest {

	/**
	 * Components come in x, y, z, w order, so the identity reads 0, 0, 0, 1.
	 */
	private static double[] xyzw(Quaternion q) {
		return new double[] { q.getX(), q.getY(), q.getZ(), q.getW() };
	}

	@Test
	public void identityRotationWithZeroRate() {
		IdentityCorrectiveAttitude a = new IdentityCorrectiveAttitude();
		assertArrayEquals(new double[] { 0, 0, 0, 1 }, xyzw(a.getQuaternion(123456789L, (short) 3)), 0.0);
		assertArrayEquals(new double[4], xyzw(a.getQuaternionDot(123456789L, (short) 3)), 0.0);
	}
}
