package gaia.cu1.tools.satellite.attitude;

/**
 * An attitude evaluated from a B-spline, carrying the evaluation data.
 */
public interface BSplineAttitude extends Attitude {

	/**
	 * @return the index of the left knot of the interval holding the time
	 */
	int getLeftIndex();

	/**
	 * @return the values of the B-splines that are non-zero at the time
	 */
	double[] getNonZeroBSpline();

	/**
	 * @return the time derivatives of those B-splines
	 */
	double[] getNonZeroBSplineDot();
}
