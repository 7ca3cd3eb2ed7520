package gaia.cu1.tools.satellite.attitude;

import gaia.cu1.tools.numeric.algebra.Quaternion;

/**
 * The orientation of the spacecraft at one time, with its rate.
 */
public interface Attitude {

	/**
	 * @return the time of this attitude [ns]
	 */
	long getTime();

	/**
	 * @return the time scale of {@link #getTime()}
	 */
	TimeContext getTimeContext();

	/**
	 * @return the attitude quaternion
	 */
	Quaternion getQuaternion();

	/**
	 * @return the time derivative of the attitude quaternion, or null when it is not known
	 */
	Quaternion getQuaternionDot();
}
