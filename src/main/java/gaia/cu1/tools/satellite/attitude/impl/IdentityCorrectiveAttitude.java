package gaia.cu1.tools.satellite.attitude.impl;

import gaia.cu1.tools.numeric.algebra.Quaternion;
import gaia.cu1.tools.satellite.attitude.CorrectiveAttitude;

/**
 * Extremely simple and non-realistic implementation of the CorrectiveAttitude
 * interface.
 * 
 */
public class IdentityCorrectiveAttitude implements CorrectiveAttitude {

	private Quaternion identity;
	private Quaternion zero;

	public IdentityCorrectiveAttitude() {
		// Components are (x, y, z, w), so w = 1 is the rotation by zero angle.
		identity = new Quaternion(0.0, 0.0, 0.0, 1.0);
		zero = new Quaternion(0.0, 0.0, 0.0, 0.0);
	}

	/**
	 * @return gives the identity quaternion - good enough for tests
	 */
	@Override
	public Quaternion getQuaternion(long tNs, short f) {
		// The same instance is returned on every call.
		return identity;
	}

	/**
	 * @return gives the zero quaternion - good enough for tests
	 */
	@Override
	public Quaternion getQuaternionDot(long tNs, short f) {
		// A zero derivative: the attitude is constant in time.
		return zero;
	}

}
