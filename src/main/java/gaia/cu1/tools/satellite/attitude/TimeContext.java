package gaia.cu1.tools.satellite.attitude;

/**
 * The time scales in which attitude times are given.
 */
public enum TimeContext {
	/** On-board mission time. */
	OBMT,
	/** Barycentric coordinate time. */
	TCB
}
