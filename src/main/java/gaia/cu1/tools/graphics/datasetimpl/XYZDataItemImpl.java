/*
 * Three-coordinate point: XYDataItemImpl keeps x and y, and this class only adds the final z read
 * by getZ.
 */
package gaia.cu1.tools.graphics.datasetimpl;

import gaia.cu1.tools.graphics.dataset.XYZDataItem;

/**
 * Immutable (x, y, z) data item.
 */
public class XYZDataItemImpl extends XYDataItemImpl implements XYZDataItem {

	private final double z;

	public XYZDataItemImpl(double x, double y, double z) {
		super(x, y);
		this.z = z;
	}

	@Override
	public double getZ() {
		return z;
	}
}
