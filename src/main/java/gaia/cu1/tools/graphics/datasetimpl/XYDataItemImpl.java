/*
 * Point of an XY series whose two coordinates are final, set by the constructor and read through
 * the XYDataItem getters; the error and z items extend it.
 */
package gaia.cu1.tools.graphics.datasetimpl;

import gaia.cu1.tools.graphics.dataset.XYDataItem;

/**
 * Immutable (x, y) data item.
 */
public class XYDataItemImpl implements XYDataItem {

	private final double x;

	private final double y;

	public XYDataItemImpl(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}
}
