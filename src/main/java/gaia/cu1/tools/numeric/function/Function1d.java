package gaia.cu1.tools.numeric.function;

/**
 * A real function of one real variable.
 */
public interface Function1d {

	/**
	 * @param x the argument
	 * @return the value of the function at x
	 */
	double valueAt(double x);
}
