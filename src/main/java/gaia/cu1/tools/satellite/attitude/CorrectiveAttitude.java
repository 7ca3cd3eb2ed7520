package gaia.cu1.tools.satellite.attitude;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.algebra.Quaternion;

/**
 * A small correction to an attitude, per time and gate.
 */
public interface CorrectiveAttitude {

	/**
	 * @param tNs the time [ns]
	 * @param gate the gate number
	 * @return the correction quaternion at that time for that gate
	 */
	Quaternion getQuaternion(long tNs, short gate) throws GaiaException;

	/**
	 * @param tNs the time [ns]
	 * @param gate the gate number
	 * @return the time derivative of the correction quaternion
	 */
	Quaternion getQuaternionDot(long tNs, short gate) throws GaiaException;
}
