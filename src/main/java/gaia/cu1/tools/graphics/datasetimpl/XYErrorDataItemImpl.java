/*
 * Point with a separate error per axis, building on XYDataItemImpl for the coordinates.
 */
package gaia.cu1.tools.graphics.datasetimpl;

import gaia.cu1.tools.graphics.dataset.XYErrorDataItem;

/**
 * Immutable (x, y) data item with x- and y-errors.
 */
public class XYErrorDataItemImpl extends XYDataItemImpl implements XYErrorDataItem {

	private final double xError;

	private final double yError;

	/**
	 * Arguments are x, y, xError, yError in that order: (1, 2, 0.1, 0.2) gives getXError() 0.1.
	 */
	public XYErrorDataItemImpl(double x, double y, double xError, double yError) {
		super(x, y);
		this.xError = xError;
		this.yError = yError;
	}

	@Override
	public double getXError() {
		return xError;
	}

	@Override
	public double getYError() {
		return yError;
	}
}
