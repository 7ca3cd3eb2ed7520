package gaia.cu1.tools.graphics.dataset;

/**
 * An (x, y, z) data item.
 */
public interface XYZDataItem extends XYDataItem {

	double getZ();
}
